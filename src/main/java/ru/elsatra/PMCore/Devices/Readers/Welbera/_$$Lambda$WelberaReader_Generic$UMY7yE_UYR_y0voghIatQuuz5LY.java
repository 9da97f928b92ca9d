package ru.elsatra.PMCore.Devices.Readers.Welbera;

public final class _$$Lambda$WelberaReader_Generic$UMY7yE_UYR_y0voghIatQuuz5LY implements Runnable {
   private final WelberaReader_Generic reader;
   private final byte[][] data;
   private final String[] firstStrings;
   private final String[] secondStrings;
   private final long amount;
   private final String[] thirdStrings;

   public _$$Lambda$WelberaReader_Generic$UMY7yE_UYR_y0voghIatQuuz5LY(WelberaReader_Generic devicesGeneric, byte[][] data, String[] icc, String[] serial, long amount, String[] panIV) {
      this.reader = devicesGeneric;
      this.data = data;
      this.firstStrings = icc;
      this.secondStrings = serial;
      this.amount = amount;
      this.thirdStrings = panIV;
   }

   public final void run() {
      WelberaReader_Generic._lambda$StartTransaction$16(this.reader, this.data, this.firstStrings, this.secondStrings, this.amount, this.thirdStrings);
   }
}
