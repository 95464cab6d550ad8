/*
 * Runs JniCurl's GET and POST against a local JDK HttpServer on a free port and checks that bodies
 * come back as UTF-8 text. The handler records each method and body, answers with "é " plus the
 * path, sends /moved as a 302 to /a?q=2 and /empty with no body. After the server stops, both
 * calls return null.
 */
package com.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class JniCurlTest {

    @Test
    public void getAndPost_returnBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> got = new CopyOnWriteArrayList<>();
        server.createContext("/", x -> {
            got.add(x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes(), UTF_8));
            String path = x.getRequestURI().toString();
            if (path.equals("/moved")) x.getResponseHeaders().set("Location", "/a?q=2");
            byte[] body = path.equals("/empty") ? new byte[0] : ("é " + path).getBytes(UTF_8);
            // A length of -1 tells HttpServer there is no body, which is how /empty gets an empty
            // response.
            x.sendResponseHeaders(path.equals("/moved") ? 302 : 200, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        JniCurl curl = new JniCurl();
        try {
            assertEquals("é /a?q=1", curl.curlget(base + "/a?q=1", null));
            assertEquals("é /b", curl.curlpost(base + "/b", "x=1&y=ü", ""));
            // The GET is recorded with an empty body, and the POST body arrives unchanged, ü
            // included.
            assertEquals(List.of("GET ", "POST x=1&y=ü"), got);
            // The redirect is followed, so the body is that of /a?q=2.
            assertEquals("é /a?q=2", curl.curlget(base + "/moved", ""));
            assertEquals("", curl.curlget(base + "/empty", null));
        } finally {
            server.stop(0);
        }
        // With the server stopped the connection fails and null comes back.
        assertNull(curl.curlget(base + "/a", null));
        assertNull(curl.curlpost(base + "/a", "x", null));
    }
}
