package standin;

import java.io.IOException;
import java.net.URI;

/**
 * The stand-in servers, each on the port of the setting that points the app at it (wg.api.host, lps.host; the pom
 * sets both), started once and kept for the whole test run. A test that stops one to play "no network" calls
 * restartLps/restartApi afterwards.
 */
public final class Servers {
    private static ApiServer api;
    private static LpsServer lps;

    private Servers() {
    }

    public static synchronized ApiServer api() {
        try {
            if (api == null) api = ApiServer.start(port("wg.api.host"));
            return api;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized LpsServer lps() {
        try {
            if (lps == null) lps = LpsServer.start(port("lps.host"));
            return lps;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the API server; the next api() starts a fresh one (no accounts, default settings). */
    public static synchronized void restartApi() {
        if (api != null) api.stop();
        api = null;
    }

    /** Stops the LPS server; the next lps() starts a fresh one (default settings). */
    public static synchronized void restartLps() {
        if (lps != null) lps.stop();
        lps = null;
    }

    private static int port(String setting) {
        return URI.create(System.getProperty(setting)).getPort();
    }
}
