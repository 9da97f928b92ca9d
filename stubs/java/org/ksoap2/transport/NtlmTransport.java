/*
 * Stand-in for ksoap2-android's NtlmTransport: posts the SOAP envelope over HTTP to the url given in
 * setCredentials and parses the reply into the envelope's bodyIn.
 */
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts the envelope's XML once over HttpURLConnection and passes the reply bytes to the
 * envelope's parser.
 */
public class NtlmTransport {
    public boolean debug;
    public String requestDump;
    public String responseDump;

    private String url;

    /**
     * Only the url is kept, so no NTLM handshake takes place, unlike ksoap2, which authenticates
     * with these values.
     */
    public void setCredentials(String url, String user, String password, String domain, String host) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        byte[] request = envelope.toXml().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(120000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream os = connection.getOutputStream()) {
            os.write(request);
        }
        int code = connection.getResponseCode();
        InputStream is = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (is != null) {
            try (InputStream in = is) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) reply.write(buf, 0, n);
            }
        }
        if (debug) {
            requestDump = new String(request, StandardCharsets.UTF_8);
            responseDump = reply.toString("UTF-8");
        }
        if (code >= 400)
            throw new IOException("HTTP request failed, HTTP status: " + code + " " + reply.toString("UTF-8"));
        try {
            envelope.parseBody(reply.toByteArray());
        } catch (Exception e) {
            throw new IOException("HTTP " + code + ": " + e.getMessage(), e);
        }
    }
}
