/*
 * Converts images for transfer and display: bitmaps to Base64 JPEG text for JSON, and raw NV21
 * preview frames to ARGB bitmaps.
 */
package com.belleria.faceu.sdk.common.tool;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

    /**
     * JPEG as Base64 without line breaks; null for no bitmap.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 90 of 100, and NO_WRAP keeps the text on one line for JSON fields.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * An NV21 camera frame as an ARGB bitmap, converted in Java (BT.601).
     */
    public static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            // NV21 stores width*height luma bytes, then V,U pairs at half resolution, so rows y
            // and y+1 share one chroma row and x & ~1 rounds x down to its pair; for example, x=5
            // reads bytes 4 and 5.
            int uvRow = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = Math.max((nv21[y * width + x] & 0xff) - 16, 0) * 1192;
                int v = (nv21[uvRow + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uvRow + (x & ~1) + 1] & 0xff) - 128;
                int r = clamp(luma + 1634 * v);
                int g = clamp(luma - 833 * v - 400 * u);
                int b = clamp(luma + 2066 * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        // The coefficients are scaled by 1024 and the shift by 10 undoes that: luma byte 128 with
        // no chroma gives (112*1192)>>10 = 130.
        return Math.min(Math.max(value >> 10, 0), 255);
    }
}
