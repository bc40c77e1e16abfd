package com.belleria.faceu.sdk.common.ui;

import android.app.Activity;

import com.belleria.faceu.sdk.common.inf.IDCardBackInfo;
import com.belleria.faceu.sdk.common.inf.IDCardFrontInfo;

// SKELETON: to be written
public class ZQOcrActivity extends Activity {
    public void afterIdCardServiceFront(IDCardFrontInfo info, boolean isSuccess, String code, String msg) {}
    public void afterIdCardServiceBack(IDCardBackInfo info, boolean isSuccess, String code, String msg) {}
    public void notifyUserTimeout(boolean isOcr, boolean isFront, boolean isSuccess, String errorCode) {}
    public void afterLivenessService(boolean isSuccess, String errorCode) {}
}
