package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the stand-in servers (ApiServer, LpsServer) share: a JDK HttpServer on 127.0.0.1 that
 * records every request it receives and hands it to the server's own answer.
 */
public abstract class HttpStandin {
    /** One request as it arrived: method, path, and the query and form fields, URL-decoded. */
    public static class Request {
        public final String method, path;
        public final Map<String, String> query, form;

        Request(String method, String path, Map<String, String> query, Map<String, String> form) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.form = form;
        }

        /** A form field, else the query parameter of that name, else null. */
        public String get(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query + " " + form;
        }
    }

    /** Every request received, oldest first. */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ExecutorService pool;

    /** Answers one request: sets the status, headers and body on the exchange. */
    protected abstract void answer(Request request, HttpExchange exchange) throws Exception;

    void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // one thread per request, so a slow answer does not hold up the others
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            try {
                Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        fields(exchange.getRequestURI().getRawQuery()),
                        fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                requests.add(request);
                answer(request, exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Closes the port: requests then fail as with no network. */
    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", the value for the host setting that points the app here. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** The latest request whose path ends with the given text, or null. */
    public Request last(String pathEnd) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.endsWith(pathEnd)) return requests.get(i);
        }
        return null;
    }

    static Map<String, String> fields(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
