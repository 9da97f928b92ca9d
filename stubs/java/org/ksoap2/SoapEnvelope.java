/*
 * Stand-in for ksoap2-android's SoapEnvelope (ksoap2 is served by no registry here):
 * only the members this app calls.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    public final int version;
    public Object bodyIn;
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
