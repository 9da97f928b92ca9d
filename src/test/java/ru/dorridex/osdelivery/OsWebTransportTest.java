/*
 * Checks osWebTransport's DoQuery against a local HttpServer on a free loopback port: one path
 * answers with a SOAP envelope whose rows are XML-escaped inside an xml element and whose field
 * names are joined by "%", the other answers with status 500. OsLocalService is created first, and
 * its static DataSources and Transport are then used with the login "courier" and a URL set per
 * test.
 */
package ru.dorridex.osdelivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OsWebTransportTest {
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String received;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildService(OsLocalService.class).create();
        // Port 0 lets the system pick a free port; url reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The rows are sent escaped, and the test expects DoQuery to return each Table
            // element's col0 and col1 as one String array, in document order.
            String rows = "&lt;NewDataSet&gt;&lt;Table col0=\"1\" col1=\"Хлеб\"/&gt;&lt;Table col0=\"2\" col1=\"Молоко\"/&gt;&lt;/NewDataSet&gt;";
            reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soap:Body><Select2Response xmlns=\"http://www.soap-service.example/\"><Select2Result></Select2Result>"
                    + "<xml>" + rows + "</xml><fields>Код%Наименование</fields></Select2Response></soap:Body></soap:Envelope>");
        });
        server.createContext("/fail", exchange -> reply(exchange, 500, "down"));
        server.start();
        OsLocalService.DataSources.setLogin("courier");
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void soapReplyBecomesRowsAndFields() {
        OsLocalService.DataSources.setUrl(url("/ok"));
        // The query carries the @@device_id@@ placeholder; the body the server receives must hold
        // the expanded exec text with that placeholder replaced.
        osWebTransport.Result res = OsLocalService.Transport.DoQuery(OsLocalService.ExecProc + "GetCauses '@@device_id@@'");
        assertEquals("", res.Error);
        assertEquals(Arrays.asList("Код", "Наименование"), res.Fields);
        assertEquals(2, res.SelectionResult.length);
        assertArrayEquals(new String[]{"2", "Молоко"}, (String[]) res.SelectionResult[1]);
        assertTrue(received.contains("<query>exec dba.GetCauses '"));
        assertTrue(!received.contains("@@device_id@@"));
    }

    @Test
    public void failingServerOrEmptyUrlGiveErrorText() {
        // A 500 reply must give error text naming the status and an empty, not null, row array; an
        // empty URL must give error text as well.
        OsLocalService.DataSources.setUrl(url("/fail"));
        osWebTransport.Result res = OsLocalService.Transport.DoQuery("exec dba.GetCauses");
        assertTrue(res.Error, res.Error.contains("500"));
        assertEquals(0, res.SelectionResult.length);

        OsLocalService.DataSources.setUrl("");
        assertTrue(!OsLocalService.Transport.DoQuery("exec dba.GetCauses").Error.isEmpty());
    }
}
