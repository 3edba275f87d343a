package com.iap.android.container.ams.resource.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public final class FileUtil {
    /**
     * [MIME type, charset] from the Content-Type header, whatever the case of its name; an empty
     * string for what is absent.
     */
    public static String[] getMimeAndEncoding(Map<String, String> headers) {
        String[] result = {"", ""};
        if (headers == null) {
            return result;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if ("Content-Type".equalsIgnoreCase(header.getKey()) && header.getValue() != null) {
                String[] parts = header.getValue().split(";");
                result[0] = parts[0].trim();
                for (int i = 1; i < parts.length; i++) {
                    String part = parts[i].trim();
                    if (part.toLowerCase().startsWith("charset=")) {
                        result[1] = part.substring("charset=".length()).replace("\"", "").trim();
                    }
                }
            }
        }
        return result;
    }

    /** The whole stream, read to its end; the stream is closed. */
    public static byte[] readAll(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
            return data.toByteArray();
        }
    }
}
