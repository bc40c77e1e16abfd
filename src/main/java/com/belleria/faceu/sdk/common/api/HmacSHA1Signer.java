/*
 * composeStringToSign builds the canonical text from the request fields, and signString turns it
 * into a Base64 HMAC-SHA1 with the secret. A caller needs both in that order.
 */
package com.belleria.faceu.sdk.common.api;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Signs the text fields of a request: HMAC-SHA1 with the secret over the method and the fields
 * sorted by name, each name and value percent-encoded.
 */
public class HmacSHA1Signer {

    private static final String ENCODING = "UTF-8";

    /**
     * Example: para {b:"2", a:"x y"} gives the query "a=x%20y&b=2", and the result is
     * "POST&%2F&a%3Dx%2520y%26b%3D2".
     */
    public static String composeStringToSign(JSONObject para, String method) throws UnsupportedEncodingException {
        List<String> keys = new ArrayList<>();
        Iterator<String> iterator = para.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        // Natural String order, so the order the fields were put into the JSON object doesn't
        // change the signature.
        Collections.sort(keys);
        StringBuilder query = new StringBuilder();
        for (String key : keys) {
            if (query.length() > 0) {
                query.append('&');
            }
            // Non-string values, such as booleans or numbers, are signed in their String.valueOf
            // form.
            query.append(percentEncode(key)).append('=').append(percentEncode(String.valueOf(para.opt(key))));
        }
        return method + "&" + percentEncode("/") + "&" + percentEncode(query.toString());
    }

    /**
     * NO_WRAP keeps the Base64 text on one line with no trailing newline.
     */
    public static String signString(String stringToSign, String secret) throws UnsupportedEncodingException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(ENCODING), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(stringToSign.getBytes(ENCODING)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // HmacSHA1 is a standard JCA algorithm, so this is surfaced as an unchecked exception
            // rather than declared.
            throw new IllegalStateException(e);
        }
    }

    private static String percentEncode(String value) throws UnsupportedEncodingException {
        // Adjusts form encoding to percent-encoding: space becomes %20, * becomes %2A, and ~ stays
        // literal. For example "a b*~" becomes "a%20b%2A~".
        return URLEncoder.encode(value, ENCODING).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
