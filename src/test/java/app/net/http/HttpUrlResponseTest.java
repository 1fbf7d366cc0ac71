/*
 * Checks the response wrapper over HttpURLConnection against a local JDK HTTP server: a 204 counts
 * as success with no error message, while a 404 yields a message naming the URL, code and body.
 */
package app.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HttpUrlResponseTest {
    @Test
    public void successIsAny2xxAndAFailureNamesUrlCodeAndBody() throws Exception {
        Host.system();
        // Port 0 lets the system pick a free port, which getAddress reads back to build the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            byte[] body = (missing ? "no such file\nsecond line" : "data").getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, as a 204 reply needs, and the 404 reply announces its
            // two-line body's exact length.
            exchange.sendResponseHeaders(missing ? 404 : 204, missing ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (missing) {
                    out.write(body);
                }
            }
        });
        server.start();
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        try {
            HttpUrlResponse ok = new HttpUrlResponse((HttpURLConnection) new URL(base + "/empty").openConnection());
            assertTrue(ok.isSuccessful());
            assertNull(ok.getErrorMessage());
            ok.close();

            HttpUrlResponse missing = new HttpUrlResponse((HttpURLConnection) new URL(base + "/missing").openConnection());
            assertFalse(missing.isSuccessful());
            // After the first line with URL and code, each body line is kept and ends in a line
            // break, the last one included.
            assertEquals("Unable to fetch " + base + "/missing. Failed with 404\nno such file\nsecond line\n",
                    missing.getErrorMessage());
            missing.close();
        } finally {
            // A delay of 0 stops the server at once, even when an assert above failed.
            server.stop(0);
        }
    }
}
