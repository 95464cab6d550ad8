/*
 * A local HTTP server on a free loopback port that answers every path with the same 100,000 bytes
 * and honours a Range start offset. It records each request's Range header, so tests can check
 * where a download resumed. Tests set fields between requests to change the answers: fail sends
 * that status with no body, huge claims a 2^60-byte length, and delay sleeps that many ms after
 * each 2000-byte chunk.
 */
package cc.solrelor.downloader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

/** Serves BODY with Range; can answer `fail`, claim a huge length, or wait `delay` ms per 2000 bytes. */
public class ApkServer {
    /**
     * Seeded with 1, so the bytes are the same on every run and a downloaded file can be compared
     * byte for byte.
     */
    public static final byte[] BODY = new byte[100_000];
    static { new Random(1).nextBytes(BODY); }
    /** Each request's Range header, "" for none. */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test thread sets these while the server's handler threads read them.
     */
    public volatile int fail, delay;
    public volatile boolean huge;
    public final String url;
    private final HttpServer server;

    public ApkServer() throws IOException {
        // Port 0 lets the system pick a free port, and the url below is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.apk";
    }

    private void handle(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        // The offset is the header with every non-digit removed, so "bytes=4000-" gives 4000.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        try (OutputStream out = ex.getResponseBody()) {
            if (fail > 0 || huge) {
                // huge wins over fail: it gives 200 with a 2^60 length. Otherwise fail is the
                // status, and -1 means no body; the try block closes the stream at once.
                ex.sendResponseHeaders(huge ? 200 : fail, huge ? 1L << 60 : -1);
                return;
            }
            // A ranged request gets 206 and only the rest of the body, so from 4000 it sends
            // 96,000 bytes.
            ex.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
            for (int i = from; i < BODY.length; i += 2000) {
                out.write(BODY, i, Math.min(2000, BODY.length - i));
                out.flush();
                // With delay 30 the 50 chunks take about 1.5 s, which leaves tests time to pause
                // or delete mid-download.
                LockSupport.parkNanos(delay * 1_000_000L);
            }
        }
    }

    public void stop() {
        server.stop(0);
    }
}
