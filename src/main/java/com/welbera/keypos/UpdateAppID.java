package com.welbera.keypos;

import com.welbera.main_sdk.SetAppParameters;

/** Adds, deletes or clears the reader's AIDs (P1 00) or CA public keys (P1 01): SetAppParameters by another name. */
public class UpdateAppID extends SetAppParameters {
    public UpdateAppID(byte p1, byte operation, byte[] data) {
        super(p1, operation, data);
    }
}
