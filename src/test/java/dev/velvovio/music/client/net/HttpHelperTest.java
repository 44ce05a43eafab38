/*
 * Runs a JDK HttpServer on a loopback port that echoes the request URI as its body and answers 404
 * only for /missing, then points HttpHelper's redirect property at it. The echoed text shows which
 * path and query reached the server after the rewrite and encoding.
 */
package dev.velvovio.music.client.net;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HttpHelperTest {
    @Test
    void redirectKeepsPathAndQueryEncodesValuesAndRejectsErrors() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String before = System.getProperty("velvovio.http.redirect");
        // The trailing slash checks that redirect strips it before appending the path.
        System.setProperty("velvovio.http.redirect", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            String echoed = HttpHelper.getText("https://www.youtube.com/results",
                    Map.of("sp", "EgIQAQ%3D%3D", "search_query", "c++ & 100%"), Map.of());
            assertTrue(echoed.startsWith("/results?"), echoed);
            assertTrue(echoed.contains("sp=EgIQAQ%3D%3D"), echoed);
            assertTrue(echoed.contains("search_query=c%2B%2B+%26+100%25"), echoed);
            // The 404 from /missing must surface as an IOException.
            assertThrows(IOException.class, () -> HttpHelper.getText("https://lrclib.net/missing", null, null));
        } finally {
            // An unset property is restored as an empty string, which HttpHelper treats as no
            // redirect because it checks isBlank.
            System.setProperty("velvovio.http.redirect", before == null ? "" : before);
            server.stop(0);
        }
    }
}
