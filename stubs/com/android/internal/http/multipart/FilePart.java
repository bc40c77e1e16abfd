/*
 * Stand-in for Android's hidden com.android.internal.http.multipart API: a file part, encoded by
 * commons-httpclient 3.1.
 */
package com.android.internal.http.multipart;

public class FilePart extends Part {

    public FilePart(String name, ByteArrayPartSource partSource) {
        super(new org.apache.commons.httpclient.methods.multipart.FilePart(name, partSource));
    }
}
