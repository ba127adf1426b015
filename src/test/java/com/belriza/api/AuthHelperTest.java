/*
 * Checks the URL that AuthHelper.getSignedUrl builds from a keystore, a base URL, a path and a
 * parameter map: parameter order and encoding, the timestamp and token it adds, and an HMAC
 * signature that appears only when a secret key is present. keystore returns an anonymous
 * ApiKeystore with fixed values, and query keeps what follows the first '?'.
 */
package com.belriza.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class AuthHelperTest {

    private static ApiKeystore keystore(final String token, final String secretKey) {
        return new ApiKeystore() {
            @Override
            public String getToken() {
                return token;
            }

            @Override
            public String getSecretKey() {
                return secretKey;
            }
        };
    }

    private static String query(String url) {
        // With no '?', indexOf gives -1, so the substring starts at 0 and the whole URL comes
        // back.
        return url.substring(url.indexOf('?') + 1);
    }

    @Test
    public void paramsAreSortedAndEncoded() {
        // Insertion order here is the reverse of sorted order, so a sorted result proves the
        // helper sorts rather than keeping map order.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("zeta", "a b&c");
        params.put("machine", new LinkedHashMap<String, Object>() {{
            put("os", "android");
            put("model", "ü");
        }});
        params.put("datacenter", new String[] {"us-east", "eu"});
        params.put("list", Arrays.asList(1, 2));
        // A null value is expected to leave no trace in the query at all.
        params.put("absent", null);

        String url = AuthHelper.getSignedUrl(keystore("tok", null), "https://h:443", "/p", params);

        assertTrue(url.startsWith("https://h:443/p?"));
        String query = query(url);
        // The timestamp varies from run to run, so it is pulled out and checked to be within five
        // seconds of now, counted in seconds and not milliseconds.
        String timestamp = query.replaceAll(".*timestamp=(\\d+).*", "$1");
        assertTrue(Math.abs(Long.parseLong(timestamp) - System.currentTimeMillis() / 1000) < 5);
        // Keys are sorted, including the added timestamp and token. Arrays and lists repeat key[]
        // in their given order (us-east before eu). Nested keys are sorted inside their parent as
        // key[sub], and brackets, '&', spaces and non-ASCII characters are percent-encoded, spaces
        // as '+'.
        assertEquals("datacenter%5B%5D=us-east&datacenter%5B%5D=eu"
                + "&list%5B%5D=1&list%5B%5D=2"
                + "&machine%5Bmodel%5D=%C3%BC&machine%5Bos%5D=android"
                + "&timestamp=" + timestamp + "&token=tok&zeta=a+b%26c", query);
    }

    @Test
    public void signatureIsHmacOfPathAndQuery() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("a", 1);
        String url = AuthHelper.getSignedUrl(keystore("tok", "secret"), "https://h:443", "/p", params);

        String query = query(url);
        // The signature must come last: everything before "&signature=" is the part that was
        // signed.
        String unsigned = query.substring(0, query.indexOf("&signature="));
        String signature = query.substring(query.indexOf("&signature=") + "&signature=".length());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder expected = new StringBuilder();
        // The signed text is the path, '?' and the unsigned query, without scheme or host; the
        // digest is written as two lower-case hex digits per byte.
        for (byte b : mac.doFinal(("/p?" + unsigned).getBytes("UTF-8"))) {
            expected.append(String.format("%02x", b));
        }
        assertEquals(expected.toString(), signature);
    }

    @Test
    public void noSecretKeyNoSignature() {
        String url = AuthHelper.getSignedUrl(keystore("tok", null), "https://h:443", "/p",
                new HashMap<String, Object>());
        assertFalse(url.contains("signature"));
    }
}
