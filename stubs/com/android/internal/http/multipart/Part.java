/*
 * Stand-in for Android's hidden com.android.internal.http.multipart API, which apps can't compile
 * against: each part hands its encoding on to commons-httpclient 3.1's multipart classes.
 */
package com.android.internal.http.multipart;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Part {

    final org.apache.commons.httpclient.methods.multipart.Part delegate;

    Part(org.apache.commons.httpclient.methods.multipart.Part delegate) {
        this.delegate = delegate;
    }

    /**
     * Writes the parts as a multipart/form-data body with the given boundary.
     */
    public static void sendParts(OutputStream out, Part[] parts, byte[] boundary) throws IOException {
        org.apache.commons.httpclient.methods.multipart.Part[] delegates =
                new org.apache.commons.httpclient.methods.multipart.Part[parts.length];
        for (int i = 0; i < parts.length; i++) {
            delegates[i] = parts[i].delegate;
        }
        org.apache.commons.httpclient.methods.multipart.Part.sendParts(out, delegates, boundary);
    }
}
