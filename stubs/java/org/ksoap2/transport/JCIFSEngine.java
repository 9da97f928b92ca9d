/*
 * Stand-in for ksoap2-android's JCIFSEngine: Apache HttpClient's NTLMEngine done by jcifs
 * (jcifs:jcifs), as HttpClient's documentation shows for NTLM through JCIFS.
 */
package org.ksoap2.transport;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

/**
 * Builds base64 NTLM messages with jcifs: first a negotiate message, then an authenticate message
 * answering the server's challenge.
 */
public final class JCIFSEngine implements NTLMEngine {
    private static final int TYPE_1_FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_56 | NtlmFlags.NTLMSSP_NEGOTIATE_128
            | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2 | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN | NtlmFlags.NTLMSSP_REQUEST_TARGET;

    @Override
    public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
        return Base64.encode(new Type1Message(TYPE_1_FLAGS, domain, workstation).toByteArray());
    }

    @Override
    public String generateType3Msg(String username, String password, String domain, String workstation, String challenge)
            throws NTLMEngineException {
        Type2Message type2;
        try {
            type2 = new Type2Message(Base64.decode(challenge));
        } catch (IOException ex) {
            throw new NTLMEngineException("Invalid NTLM type 2 message", ex);
        }
        int flags = type2.getFlags() & ~(NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN | NtlmFlags.NTLMSSP_TARGET_TYPE_SERVER);
        return Base64.encode(new Type3Message(type2, password, domain, username, workstation, flags).toByteArray());
    }
}
