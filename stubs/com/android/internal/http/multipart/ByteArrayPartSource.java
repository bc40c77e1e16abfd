/*
 * Stand-in for Android's hidden com.android.internal.http.multipart API: file bytes under a file
 * name, as commons-httpclient 3.1 reads them.
 */
package com.android.internal.http.multipart;

public class ByteArrayPartSource extends org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource {

    public ByteArrayPartSource(String fileName, byte[] bytes) {
        super(fileName, bytes);
    }
}
