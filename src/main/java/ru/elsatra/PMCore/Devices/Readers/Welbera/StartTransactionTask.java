/*
 * Carries a reader, a transaction amount and its buffers to a thread. On run it passes all of them
 * to the reader's static RunTransactionTask, so the transaction runs on that thread rather than
 * the caller's.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera;

public final class StartTransactionTask implements Runnable {
   private final WelberaReader_Generic reader;
   private final byte[][] data;
   private final String[] icc;
   private final String[] serial;
   private final long amount;
   private final String[] panIV;

   public StartTransactionTask(WelberaReader_Generic reader, byte[][] data, String[] icc, String[] serial, long amount, String[] panIV) {
      this.reader = reader;
      this.data = data;
      this.icc = icc;
      this.serial = serial;
      this.amount = amount;
      this.panIV = panIV;
   }

   public final void run() {
      WelberaReader_Generic.RunTransactionTask(this.reader, this.data, this.icc, this.serial, this.amount, this.panIV);
   }
}
