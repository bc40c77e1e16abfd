/*
 * Stand-in for Android's hidden com.android.internal.http.multipart API: a text part, encoded by
 * commons-httpclient 3.1.
 */
package com.android.internal.http.multipart;

public class StringPart extends Part {

    public StringPart(String name, String value, String charset) {
        super(new org.apache.commons.httpclient.methods.multipart.StringPart(name, value, charset));
    }

    public StringPart(String name, String value) {
        super(new org.apache.commons.httpclient.methods.multipart.StringPart(name, value));
    }
}
