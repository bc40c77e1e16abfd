/*
 * Starts ID-card OCR. It first checks the caller's parameters and card-operation mode, then builds
 * a JSON description of the requested options and passes it, with this class's service code, to
 * checkSdkAuth. When that check succeeds with an order id, the anonymous SdkAuthCallback records
 * an sdk_init tracking event, copies the keys, notify URL and OCR display flags into a
 * SpecifyParms, and launches ZQOcrActivity with it. On failure it hands the error code and message
 * to doSdkAuthFailed. The caller's ZQEngineCallback goes into the static CommonEngine field before
 * the check starts.
 */
package com.belleria.faceu.sdk.inf;

import android.content.Intent;
import android.os.Bundle;

import com.belleria.faceu.sdk.common.Constant;
import com.belleria.faceu.sdk.common.api.SdkAuthCallback;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.CommonParam;
import com.belleria.faceu.sdk.common.inf.IDCardOperation;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.common.ui.ZQOcrActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API云端OCR启动接口
 */
public class ApiCloudOcrEngine extends CommonEngine {
    String TAG = ApiCloudOcrEngine.class.getSimpleName();
    /**
     * Sent to checkSdkAuth and set on the order's TrackEventList, so tracking and the auth check
     * use the same code.
     */
    final String SERVICE_CODE = "sdk_id_card_ocr";

    static {
        // Runs once, when the class is first loaded, before any start call.
        Constant.setLibName("zqzn_faceu_auth");
    }
    /**
     * 开始认证
     */
    public void startOCR(final CommonParam commonParam, final IDCardOperation ocrOperation, final ZQEngineCallback zqEngineCallback) {
        // When either check returns false the method returns at once, so no auth request is made
        // and no activity starts.
        if (!checkEngine(commonParam, zqEngineCallback)) {
            return;
        }
        if (!checkIDcardOpertion(2, ocrOperation.getMode(), zqEngineCallback)) {
            return;
        }
        // The field is static, so each start call replaces the callback left by any earlier engine
        // call.
        CommonEngine.zqEngineCallback = zqEngineCallback;
        // These values are read now and captured by the callback, so later changes to ocrOperation
        // do not reach the launched screen.
        final int myMode = ocrOperation.getMode();
        final boolean myDisplayText = ocrOperation.isDisplayText();
        final boolean isModifyIdNo = ocrOperation.isModifyIdNo();
        final boolean myDisplayFaceImage = ocrOperation.isDisplayFaceImage();
        SdkAuthCallback sdkAuthCallback = new SdkAuthCallback() {
            @Override
            public void notifyAuthSuccess(String zqOrderId) {
                // Each order id gets its own TrackEventList, and the start time is stored as a
                // decimal string of epoch milliseconds.
                TrackEventList.getInstance(zqOrderId).setServiceCode(SERVICE_CODE);
                TrackEventBean trackEventBean = TrackEventList.getInstance(zqOrderId).getTrackEventBean();
                trackEventBean.setEvent_name("sdk_init");
                trackEventBean.setEvent_start_time(System.currentTimeMillis()+"");
                commonParam.setZqOrderId(zqOrderId);
                Intent intent = new Intent(commonParam.getContext(), ZQOcrActivity.class);
                Bundle bundle = new Bundle();
                SpecifyParms parms = new SpecifyParms();
                parms.setAppKey(commonParam.getAppKey());
                parms.setSecretKey(commonParam.getSecretKey());
                parms.setNotifyUrl(commonParam.getNotifyUrl());
                // A plain OCR run always has auth off and OCR first, so ZQOcrActivity is the only
                // screen this engine opens.
                parms.setAuth(false);
                parms.setOcr_first(true);
                parms.setZqOrderId(zqOrderId);
                parms.setNeedUserGuide(commonParam.isNeedUserGuide());
                parms.setOcr_text_display(myDisplayText);
                parms.setModifyIdNo(isModifyIdNo);
                parms.setOcr_head_display(myDisplayFaceImage);
                parms.setIdCardOperation(myMode);
                // The whole option set travels to the activity as one Serializable under the key
                // specify_parms.
                bundle.putSerializable("specify_parms", parms);
                intent.putExtras(bundle);
                commonParam.getContext().startActivity(intent);
            }

            @Override
            public void notifyAuthFail(String errorCode, String errorMsg) {
                doSdkAuthFailed(errorCode, errorMsg, zqEngineCallback);
            }
        };

        try {
            // The same options go to the auth check as a JSON string, separately from the
            // SpecifyParms built after success.
            JSONObject sdkParms = new JSONObject();
            sdkParms.put("extension_info",commonParam.getExtensionInfo());
            sdkParms.put("notify_url",commonParam.getNotifyUrl());
            sdkParms.put("id_card_operation_mode", idCardMode(ocrOperation.getMode()));
            sdkParms.put("need_user_guide",commonParam.isNeedUserGuide());
            sdkParms.put("modify_idno",ocrOperation.isModifyIdNo());
            sdkParms.put("display_text",ocrOperation.isDisplayText());
            sdkParms.put("display_face_image",ocrOperation.isDisplayFaceImage());
            checkSdkAuth(commonParam, SERVICE_CODE,sdkParms.toString(), sdkAuthCallback);
        } catch (JSONException e) {
            // On a JSONException only the stack trace is printed and checkSdkAuth is never
            // reached, so sdkAuthCallback is never used.
            e.printStackTrace();
        }
    }

    /**
     * Turns a mode constant into a comma-joined list of steps, where each recognize step follows
     * its own detect step; for example, FRONT_RECOGNIZE_BACK_DETECT gives
     * "id_card_front_detect,id_card_front_ocr,id_card_back_detect", and any other value gives "".
     */
    private String idCardMode(int mode) {
        return mode == IDCardOperation.FRONT_DETECT? "id_card_front_detect":
                mode == IDCardOperation.FRONT_RECOGNIZE? "id_card_front_detect,id_card_front_ocr":
                mode == IDCardOperation.BACK_DETECT? "id_card_back_detect":
                mode == IDCardOperation.BACK_RECOGNIZE? "id_card_back_detect,id_card_back_ocr":
                mode == IDCardOperation.FRONT_DETECT_BACK_DETECT? "id_card_front_detect,id_card_back_detect":
                mode == IDCardOperation.FRONT_RECOGNIZE_BACK_DETECT? "id_card_front_detect,id_card_front_ocr,id_card_back_detect":
                mode == IDCardOperation.FRONT_RECOGNIZE_BACK_RECOGNIZE? "id_card_front_detect,id_card_front_ocr,id_card_back_detect,id_card_back_ocr":
                "";
    }
}
