/*
 * Holds the bitmaps of each order in a static map keyed by order id, so one screen can store its
 * pictures and a later screen can read them back by the same id. getInstance finds or creates the
 * holder. The getters and setters then read and write its six bitmap slots, which stay null until
 * something sets them.
 */
package com.belleria.faceu.sdk.common;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps of one order, handed between the screens, since they can't travel in an Intent.
 */
public class BitmapInstance {

    /**
     * Shared by every caller in the process. Only getInstance touches it, and only under the class
     * lock.
     */
    private static final Map<String, BitmapInstance> instances = new HashMap<>();

    //身份证正面
    private Bitmap frontBitmap;
    //身份证反面
    private Bitmap backBitmap;
    //身份证头像
    private Bitmap faceBitmap;
    //活体照片
    private Bitmap livenessBitmap;
    //动作照片
    private Bitmap[] actionsBitmap;
    //外部传入的对比图片
    private Bitmap outFaceBitmap;

    /**
     * Lazily creates the holder, so the first call for an id returns an empty one and later calls
     * return that same object. HashMap accepts a null key, so a null order id also gets one shared
     * holder.
     */
    public static synchronized BitmapInstance getInstance(String orderId) {
        BitmapInstance instance = instances.get(orderId);
        if (instance == null) {
            instance = new BitmapInstance();
            instances.put(orderId, instance);
        }
        return instance;
    }

    public Bitmap getFrontBitmap() {
        return frontBitmap;
    }

    public void setFrontBitmap(Bitmap frontBitmap) {
        this.frontBitmap = frontBitmap;
    }

    public Bitmap getBackBitmap() {
        return backBitmap;
    }

    public void setBackBitmap(Bitmap backBitmap) {
        this.backBitmap = backBitmap;
    }

    public Bitmap getFaceBitmap() {
        return faceBitmap;
    }

    public void setFaceBitmap(Bitmap faceBitmap) {
        this.faceBitmap = faceBitmap;
    }

    public Bitmap getLivenessBitmap() {
        return livenessBitmap;
    }

    public void setLivenessBitmap(Bitmap livenessBitmap) {
        this.livenessBitmap = livenessBitmap;
    }

    public Bitmap[] getActionsBitmap() {
        return actionsBitmap;
    }

    /**
     * Stores the caller's array reference itself, so later changes to that array show through this
     * getter.
     */
    public void setActionsBitmap(Bitmap[] actionsBitmap) {
        this.actionsBitmap = actionsBitmap;
    }

    public Bitmap getOutFaceBitmap() {
        return outFaceBitmap;
    }

    public void setOutFaceBitmap(Bitmap outFaceBitmap) {
        this.outFaceBitmap = outFaceBitmap;
    }
}
