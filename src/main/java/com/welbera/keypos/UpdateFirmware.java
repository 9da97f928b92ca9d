package com.welbera.keypos;

/** One frame of a firmware file; P1 says whether it is the first, a middle or the last one. */
public class UpdateFirmware extends Command {

    public enum PackageState {
        FirstPackage(0x01), OtherPackage(0x02), LastPackage(0x03);

        final byte code;

        PackageState(int code) {
            this.code = (byte) code;
        }
    }

    public UpdateFirmware(PackageState state, byte[] data) {
        this.cla = (byte) 0x80;
        this.ins = (byte) 0x50;
        this.p1 = state.code;
        this.p2 = 0x00;
        this.sendData = data;
        this.le = -1;
    }
}
