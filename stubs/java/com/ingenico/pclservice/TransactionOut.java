/*
 * Stand-in for Ingenico's PCL TransactionOut: the terminal's own status of the call.
 */
package com.ingenico.pclservice;

public class TransactionOut {
    private String c3Error = "";

    public String getC3Error() {
        return c3Error;
    }

    void setC3Error(String c3Error) {
        this.c3Error = c3Error;
    }
}
