package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

/**
 * Stands in for the LPS ad server: the /lps/*.jsp pages LPS_Info reads its settings from (JSON
 * replies, values as strings), the banner and joystick frame images they point to (solid-colour
 * PNGs made here), and sendLPSPageViewLog.jsp, which takes the page-view and close logs (see
 * requests / logs()). Settings are public fields a test may change at any time.
 */
public class LpsServer extends HttpStandin {
    /** One banner the ad library rotates through: its ad id, colour (0xRRGGBB) and click URL. */
    public static class Banner {
        public final String adId;
        public final int color;
        /** The page a click opens; null gives url() + "/ad/" + adId. */
        public volatile String httpUrl;

        public Banner(String adId, int color) {
            this.adId = adId;
            this.color = color;
        }
    }

    // getLPSInfo.jsp: on (1) or off (0), shown every open_times-th start, closed after open_sec
    // (0 never), closable (x_status 1) after x_open_sec
    public volatile int openStatus = 1, openTimes = 1, openSec = 5, xStatus = 1, xOpenSec = 2;
    /** Banners in rotation order; an ad id must not hold a comma. */
    public final List<Banner> banners = new CopyOnWriteArrayList<>();
    /** Folder of the banner images; LPS_Banner picks its close button by "620" or "350" in that URL. */
    public volatile String bannerSize = "350";
    /** Served for every banner image instead of its PNG when set (a body that is no image, say). */
    public volatile byte[] bannerBody;
    /** Joystick frame colours (0xRRGGBB), one frame each, and the seconds each frame shows. */
    public volatile int[] frames = {0xff0000, 0x00ff00, 0x0000ff};
    public volatile String frameSeconds = "0.2";
    /** The page a joystick click opens, before the query LPS_Info adds; null gives url() + "/joystick". */
    public volatile String joystickUrl;
    /** getLPSUnityVersion.jsp's version. */
    public volatile String version = "1";
    /** Milliseconds every answer waits before it is sent, to run past the client's timeout. */
    public volatile long delayMillis;

    private final Gson gson = new Gson();

    public static LpsServer start(int port) throws IOException {
        LpsServer server = new LpsServer();
        server.listen(port);
        return server;
    }

    /** The log posts received: page views (log_type 2, 3) and closes (log_type 1 with x_click_sec). */
    public List<Request> logs() {
        List<Request> logs = new ArrayList<>();
        for (Request r : requests) if (r.path.endsWith("/sendLPSPageViewLog.jsp")) logs.add(r);
        return logs;
    }

    @Override
    protected void answer(Request r, HttpExchange exchange) throws Exception {
        Thread.sleep(delayMillis);
        String page = r.path.substring(r.path.lastIndexOf('/') + 1);
        Map<String, Object> reply = new LinkedHashMap<>();
        if (r.path.startsWith("/lps/img/")) {
            int width = bannerSize.matches("\\d+") ? Integer.parseInt(bannerSize) : 300;
            for (Banner b : banners) {
                if (page.equals(b.adId + ".png")) {
                    send(exchange, 200, "image/png", bannerBody != null ? bannerBody : png(width, width / 2, b.color));
                    return;
                }
            }
        } else if (r.path.startsWith("/lps/joy/") && page.matches("\\d+\\.png")) {
            int i = Integer.parseInt(page.substring(0, page.length() - 4));
            if (i >= 1 && i <= frames.length) {
                send(exchange, 200, "image/png", png(64, 64, frames[i - 1]));
                return;
            }
        }
        switch (r.path) {
            case "/lps/getLPSCountryID.jsp":
                reply.put("country_id", r.get("Country"));
                break;
            case "/lps/getLPSMobileID.jsp":
                reply.put("mobile_id", Integer.toHexString(String.valueOf(r.get("ua")).hashCode()));
                break;
            case "/lps/getLPSInfo.jsp":
                reply.put("open_sec", "" + openSec);
                reply.put("x_open_sec", "" + xOpenSec);
                reply.put("x_status", "" + xStatus);
                reply.put("open_times", "" + openTimes);
                reply.put("open_status", "" + openStatus);
                break;
            case "/lps/getLPSVersionCode.jsp":
                reply.put("ad_id", banners.isEmpty() ? "" : banners.get(0).adId);
                reply.put("joy_id", r.get("lps_id"));
                reply.put("lps_info_id", r.get("lps_id"));
                break;
            case "/lps/getLPSBanner.jsp": {
                List<Map<String, String>> list = new ArrayList<>();
                for (Banner b : banners) {
                    Map<String, String> item = new LinkedHashMap<>();
                    item.put("http_url", b.httpUrl != null ? b.httpUrl : url() + "/ad/" + b.adId);
                    item.put("img_file", b.adId + ".png");
                    item.put("ad_id", b.adId);
                    list.add(item);
                }
                reply.put("List", gson.toJson(list));
                reply.put("URL", url() + "/lps/img/" + bannerSize + "/");
                break;
            }
            case "/lps/getLPSJoystick.jsp":
                reply.put("size", "" + frames.length);
                reply.put("img_url", url() + "/lps/joy/");
                reply.put("http_url", joystickUrl != null ? joystickUrl : url() + "/joystick");
                reply.put("sec", frameSeconds);
                break;
            case "/lps/getLPSUnityVersion.jsp":
                reply.put("version", version);
                break;
            case "/lps/sendLPSPageViewLog.jsp":
                reply.put("result", "ok");
                break;
            default:
                send(exchange, 404, "text/plain", ("no page " + r.path).getBytes(StandardCharsets.UTF_8));
                return;
        }
        // no charset named: the client reads the bytes as ISO-8859-1 and decodes them again as UTF-8
        send(exchange, 200, "text/html", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
