/*
 * Form request body that makes one serialization routine serve both contentLength and writeTo.
 * Because the routine and its loop are shared, the length OkHttp reports always equals the bytes
 * that are sent. Bodies are built only through FormBodyBuilder, which collects the pairs in order.
 */
package com.obmevio.android.api.services;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;

/**
 * 重新封裝的 FormBody
 * <p>
 * names, values 以 list 保存，寫出時以 UTF-8 進行 URL 編碼
 */
class FormBody2 extends RequestBody {
    private final List<String> names;
    private final List<String> values;

    @Override
    public long contentLength() {
        // Encodes the whole form once just to count bytes; names a, b with values 1, "x y" give
        // a=1&b=x+y, which is 9 bytes.
        return writeParams(null, true);
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/x-www-form-urlencoded");
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        writeParams(sink, false);
    }

    /**
     * Serializes form parameters into {@code sink}, or into a scratch buffer when {@code countBytes}
     * is true; returns the byte count in that case, otherwise 0.
     */
    private long writeParams(BufferedSink sink, boolean countBytes) {
        long byteCount = 0L;

        Buffer buffer;
        if (countBytes) {
            buffer = new Buffer();
        } else {
            // Writes straight into the sink's buffer, which the sink's owner flushes afterwards.
            buffer = sink.buffer();
        }

        try {
            for (int i = 0, size = names.size(); i < size; i++) {
                // The separator goes before every pair except the first, so there is never a
                // leading or trailing '&'.
                if (i > 0) buffer.writeByte('&');
                buffer.writeUtf8(URLEncoder.encode(names.get(i), "UTF-8"));
                buffer.writeByte('=');
                buffer.writeUtf8(URLEncoder.encode(values.get(i), "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (countBytes) {
            byteCount = buffer.size();
            // The scratch buffer is emptied as soon as its size has been read.
            buffer.clear();
        }

        return byteCount;
    }

    /**
     * Copies both lists and wraps the copies as unmodifiable, so later addParam calls on the
     * builder do not change a body already built.
     */
    private FormBody2(List<String> encodedNames, List<String> encodedValues) {
        this.names = Collections.unmodifiableList(new ArrayList<>(encodedNames));
        this.values = Collections.unmodifiableList(new ArrayList<>(encodedValues));
    }

    public static final class FormBodyBuilder {
        private final List<String> names;
        private final List<String> values;

        public FormBodyBuilder() {
            names = new ArrayList<>();
            values = new ArrayList<>();
        }

        /**
         * Each name and its value sit at the same index, so pairs keep insertion order and a
         * repeated name produces a repeated pair.
         */
        public FormBodyBuilder addParam(String name, String value) {
            names.add(name);
            values.add(value);
            return this;
        }

        public FormBody2 build() {
            return new FormBody2(names, values);
        }
    }
}
