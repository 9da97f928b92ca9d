/*
 * Downloads one file over HTTP with NTLM authentication, in the background, and reports progress
 * as a percentage. doInBackground first calls OsLocalService.Instance.GetApkVersion(). Only when
 * that returns an empty string does it download urls[0] into the local path urls[1]; any other
 * string becomes the result instead. GET never throws. It returns the file path on success, or a
 * message text on failure, so callers must tell the outcome from the returned string.
 */
package ru.dorridex.osdelivery;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.ksoap2.transport.JCIFSEngine;

public class HttpAsyncTask extends AsyncTask<String, Integer, String> {

    public Context context;

    public HttpAsyncTask(Context ctx) {
        context = ctx;
    }

    @Override
    protected String doInBackground(String... urls) {
        // urls must hold at least two entries, because the download path reads urls[0] and
        // urls[1].
        String res = OsLocalService.Instance.GetApkVersion();
        if(res.isEmpty()) {
            return GET(urls[0], urls[1]);
        } else {
            return res;
        }
    }

    /**
     * используем Engine от проекта JCifsEngine
     */
    public String GET(String url, String fileName) {
        OutputStream os = null;

        try {
            HttpClient httpclient = new DefaultHttpClient();
            ((AbstractHttpClient) httpclient).getAuthSchemes().register("ntlm", new AuthSchemeFactory() {
                public AuthScheme newInstance(final HttpParams params) {
                    return new NTLMScheme(new JCIFSEngine());
                }
            });
            // add the credentials
            NTCredentials ntc = new NTCredentials(OsLocalService.DataSources.getLogin(), OsLocalService.DataSources.getPassword(), "", "");
            ((AbstractHttpClient) httpclient).getCredentialsProvider().setCredentials(AuthScope.ANY, ntc);

            HttpGet httpGet = new HttpGet(url);
            Uri u = Uri.parse(url);
            // Uri.getPort returns -1 when the URL names no port, and HttpHost treats -1 as the
            // scheme's default port.
            HttpHost targetHost = new HttpHost(u.getHost(),u.getPort(), u.getScheme());

            // execute request with host, port and the url's scheme
            HttpResponse response = httpclient.execute(targetHost, httpGet);
            InputStream input = null;
            try {
                StatusLine statusLine = response.getStatusLine();
                // A status other than 200 ends the download with the reason phrase. A null status
                // line is allowed through.
                if (statusLine != null && statusLine.getStatusCode() != HttpStatus.SC_OK)
                    return "Сбой при скачивании. " + statusLine.getReasonPhrase();

                HttpEntity entity = response.getEntity();
                input = entity.getContent();
                response.getEntity().getContentLength();
                // This is -1 when the server sends no length, which turns off the progress reports
                // below.
                long fileLength = entity.getContentLength();

                // download the file
                os = new FileOutputStream(fileName);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                try {
                    while ((count = input.read(data)) != -1) {
                        // allow canceling
                        if (isCancelled()) {
                            input.close();
                            // Cancelling stops the download partway and returns a message. The
                            // finally block still closes the output file.
                            return "Скачивание прервано";
                        }
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                            publishProgress((int) (total * 100 / fileLength));
                        os.write(data, 0, count);
                    }
                } catch (Exception ex) {
                    // Read or write failures come back as text. The finally block below still
                    // closes both streams.
                    return "Ошибка:" + ex.toString();
                } finally {
                    try {
                        if (os != null)
                            os.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }

                }
            } catch (Exception e) {
                // Covers failures from the status check, the entity, or opening the output file.
                // Both streams are closed here because the inner finally may not have been
                // reached.
                String error = "Ошибка:" + e.toString();
                try {
                    if (os != null)
                        os.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
                return error;
            }

            // Success returns the same path the caller passed in.
            return fileName;

        } catch (Exception e) {
            // Catches failures in client setup and in execute itself.
            return "InputStream:" + e.getLocalizedMessage();
        }
    }

    private static String convertInputStreamToString(InputStream inputStream) {
        StringBuilder res = new StringBuilder();
        BufferedReader bufferedReader;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = bufferedReader.readLine()) != null)
                res.append(line);
        } catch (Exception e) {
            e.toString();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
            }
        }

        // return result
        return res.toString();
    }
}
