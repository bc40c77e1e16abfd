package com.belleria.faceu.sdk.common.ui;

import android.app.Activity;

// SKELETON: to be written
public class ZQFaceLivenessActivity extends Activity {
    public void notifyUserTimeout(boolean isOcr, boolean isFront, boolean isSuccess, String errorCode) {}
    public void afterLivenessService(boolean isSuccess, String errorCode) {}
}
