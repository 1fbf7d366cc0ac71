/*
 * Starts a loopback HTTP server, posts to it through HttpClient and checks what the server saw.
 * The handler reads the whole body and records the method, path, three headers and body as one
 * line, then answers 200 "ok". A second post goes to an empty URL and must send nothing, so
 * exactly one line is recorded.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    @Test
    public void postSendsTheBodyWithTheDefaultHeadersAndTheCallersOnTop() throws Exception {
        Host.system();
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system pick a free port; getAddress().getPort() reads it back for the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int count;
            // Reads until -1, so a body longer than the 256-byte buffer is kept whole.
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("App-Ver") + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + exchange.getRequestHeaders().getFirst("X-Tag") + " " + body.toString("UTF-8"));
            byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "text/plain");
            headers.put("X-Tag", "t1");
            // An entry with an empty header name; the expected line shows that the other headers
            // still arrive.
            headers.put("", "skipped");
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + server.getAddress().getPort() + "/report";
            HttpClient.post(url, "{\"e\":1}".getBytes(StandardCharsets.UTF_8), headers);
            HttpClient.post("", new byte[0], headers);
        } finally {
            // Stopped in finally so the port is released even if a post throws.
            server.stop(0);
        }
        assertEquals(1, seen.size());
        // App-Ver comes from the client's defaults, while Content-Type and X-Tag come from the
        // caller's map.
        assertEquals("POST /report 1.0.0.314 text/plain t1 {\"e\":1}", seen.get(0));
    }
}
