package com.belriza.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds signed request URLs. Every parameter travels in the query, sorted by name, together with
 * the keystore's token and a timestamp in seconds; the signature is an HMAC-SHA256 of the path and
 * that query, keyed by the secret key.
 */
public class AuthHelper {

    public static String getSignedUrl(ApiKeystore keystore, String urlBase, String path,
            Map<String, Object> params) {
        // Sorted by name. Token and timestamp go in here too, replacing any caller value under
        // those names. Null params or a null name throw here.
        Map<String, Object> allParams = new TreeMap<String, Object>(params);
        allParams.put("token", keystore.getToken());
        allParams.put("timestamp", System.currentTimeMillis() / 1000);

        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> entry : allParams.entrySet()) {
            appendParam(query, entry.getKey(), entry.getValue());
        }
        // Without a secret key the request goes out unsigned.
        if (keystore.getSecretKey() != null) {
            // The signed data is path + "?" + the encoded query, e.g.
            // "/v1/x?a=1&timestamp=42&token=t". The signature itself is appended last, outside the
            // signed data.
            appendParam(query, "signature", sign(keystore.getSecretKey(), path + "?" + query));
        }
        return urlBase + path + "?" + query;
    }

    /**
     * A Map value becomes name[key]=value and an array or List value name[]=value per element;
     * null values are left out.
     */
    private static void appendParam(StringBuilder query, String name, Object value) {
        if (value instanceof Map) {
            // Nested keys are sorted too, so they must be mutually comparable.
            for (Map.Entry<?, ?> entry : new TreeMap<Object, Object>((Map<?, ?>) value).entrySet()) {
                appendParam(query, name + "[" + entry.getKey() + "]", entry.getValue());
            }
        } else if (value instanceof Object[] || value instanceof List) {
            // e.g. a=[1,2] gives a%5B%5D=1&a%5B%5D=2, since URLEncoder escapes the brackets.
            for (Object item : value instanceof List ? ((List<?>) value).toArray() : (Object[]) value) {
                appendParam(query, name + "[]", item);
            }
        } else if (value != null) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(name)).append('=').append(encode(value.toString()));
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String secretKey, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
                // %02x on a byte gives two digits even when the byte is negative, so 32 bytes make
                // 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
