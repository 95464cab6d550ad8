package com.obmevio.android.utility;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Patterns;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import okhttp3.Request;
import okio.Buffer;

public class StringUtils {
    /**
     * Local day, e.g. "2024-05-31". Login continue is sent at most once per value.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /**
     * Local time for file names, e.g. "20240531_235959".
     */
    public static final SimpleDateFormat FILE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
    /**
     * Formats elapsed milliseconds, e.g. 75000 gives "00:01:15". UTC keeps the zone offset out.
     */
    public static final SimpleDateFormat TIMER_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

    static {
        TIMER_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex digits.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format(Locale.ENGLISH, "%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Pairs sorted by key and joined as they are, without URL encoding, e.g. {b=2, a=1} gives
     * "a=1&b=2".
     */
    public static String queryString(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (builder.length() > 0) builder.append('&');
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }

    /**
     * The body as written on the wire, or "" when there is none.
     */
    public static String bodyToString(Request request) {
        Buffer buffer = new Buffer();
        try {
            if (request.body() != null) {
                request.body().writeTo(buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer.readUtf8();
    }

    /**
     * An account is an e-mail address.
     */
    public static boolean validAccount(String account) {
        return Patterns.EMAIL_ADDRESS.matcher(account).matches();
    }

    /**
     * A password is 6 to 20 letters or digits.
     */
    public static boolean validPassword(String password) {
        return password.matches("[A-Za-z0-9]{6,20}");
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}
