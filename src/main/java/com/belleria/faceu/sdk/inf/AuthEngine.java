/*
 * Starts the face-liveness flow, optionally combined with ID-card OCR, in two variants: startAuth
 * and startRealAuth. Each variant checks the engine parameters, the card mode and the liveness
 * options, then stores the caller's callback in the static CommonEngine field. It serializes every
 * option to JSON for checkSdkAuth under its own service code. When auth succeeds, the callback
 * logs an sdk_init tracking event, fills a SpecifyParms with the same options plus the order id,
 * and opens ZQOcrActivity when isOcrFirst is true or ZQFaceLivenessActivity otherwise. When auth
 * fails, the callback goes through doSdkAuthFailed. startRealAuth differs only in its service
 * code, the face-compare flag and the real-auth marker.
 */
package com.belleria.faceu.sdk.inf;

import android.content.Intent;
import android.os.Bundle;

import com.belleria.faceu.sdk.common.Constant;
import com.belleria.faceu.sdk.common.api.SdkAuthCallback;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.CommonParam;
import com.belleria.faceu.sdk.common.inf.IDCardOperation;
import com.belleria.faceu.sdk.common.inf.LivenessOperation;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.common.ui.ZQFaceLivenessActivity;
import com.belleria.faceu.sdk.common.ui.ZQOcrActivity;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活体间证启动接口
 */
public class AuthEngine extends CommonEngine {
    String TAG = AuthEngine.class.getSimpleName();
    /**
     * Used by startAuth, both for the auth check and for the order's tracking.
     */
    final String SERVICE_CODE = "sdk_faceid";
    /**
     * Used by startRealAuth in the same two places, so tracking tells the two flows apart.
     */
    final String SERVICE_CODE_REAL_AUTH = "sdk_faceid_real_auth";

    static {
        // Executed once, when the class loads.
        Constant.setLibName("zqzn_faceu_auth");
    }

    /**
     * 开始认证
     */
    public void startAuth(final CommonParam commonParam, boolean isOcrFirst, IDCardOperation ocrOperation, final LivenessOperation livenessOperation, final ZQEngineCallback zqEngineCallback) {
        // The three checks run in order and the first false result ends the call, so nothing later
        // runs, including the static callback assignment.
        if (!checkEngine(commonParam, zqEngineCallback)) {
            return;
        }
        if (!checkIDcardOpertion(1, ocrOperation.getMode(), zqEngineCallback)) {
            return;
        }
        if (!checkLivenessOperation(livenessOperation, zqEngineCallback)) {
            return;
        }
        // Static, so a later call on any CommonEngine subclass overwrites this callback.
        CommonEngine.zqEngineCallback = zqEngineCallback;
        final int myMode = ocrOperation.getMode();
        final boolean myDisplayText = ocrOperation.isDisplayText();
        final boolean myDisplayFaceImage = ocrOperation.isDisplayFaceImage();
        final boolean isModifyIdNo = ocrOperation.isModifyIdNo();
        // Holds the Set that getActions returned; the SpecifyParms receives this reference when
        // auth succeeds.
        final Set<Integer> mActions = livenessOperation.getActions();
        final boolean mOpenSpeaker = livenessOperation.isOpenSpeaker();
        final boolean mySaveActionImage = livenessOperation.isSaveActionImage();
        // Runs only after checkSdkAuth reports a result; isOcrFirst is captured as an effectively
        // final parameter.
        SdkAuthCallback sdkAuthCallback = new SdkAuthCallback() {
            @Override
            public void notifyAuthSuccess(String zqOrderId) {
                // Tracking is keyed by the order id that the auth check issued, so each order has
                // its own event list.
                TrackEventList.getInstance(zqOrderId).setServiceCode(SERVICE_CODE);
                TrackEventBean trackEventBean = TrackEventList.getInstance(zqOrderId).getTrackEventBean();
                trackEventBean.setEvent_name("sdk_init");
                trackEventBean.setEvent_start_time(System.currentTimeMillis()+"");
                // Must stay before the parms are filled in, because setZqOrderId below reads the
                // id back from commonParam.
                commonParam.setZqOrderId(zqOrderId);
                Bundle bundle = new Bundle();
                SpecifyParms parms = new SpecifyParms();
                parms.setAppKey(commonParam.getAppKey());
                parms.setSecretKey(commonParam.getSecretKey());
                parms.setNotifyUrl(commonParam.getNotifyUrl());
                // Auth is on here, unlike the plain OCR engine, so the OCR screen knows liveness
                // comes next or came first.
                parms.setAuth(true);
                parms.setZqOrderId(commonParam.getZqOrderId());
                parms.setOcr_first(isOcrFirst);
                parms.setNeedUserGuide(commonParam.isNeedUserGuide());
                parms.setOcr_text_display(myDisplayText);
                parms.setModifyIdNo(isModifyIdNo);
                parms.setOcr_head_display(myDisplayFaceImage);
                parms.setIdCardOperation(myMode);

                // The action count is read from livenessOperation at success time, not snapshotted
                // like the other liveness fields above.
                parms.setActionNum(livenessOperation.getActionNum());
                parms.setActions(mActions);
                parms.setMySaveActionImage(mySaveActionImage);
                parms.setOpenSpeaker(mOpenSpeaker);
                bundle.putSerializable("specify_parms", parms);
                Intent intent;
                // isOcrFirst decides the opening screen: card capture first, or liveness first.
                if (isOcrFirst) {
                    intent = new Intent(commonParam.getContext(), ZQOcrActivity.class);
                } else {
                    intent = new Intent(commonParam.getContext(), ZQFaceLivenessActivity.class);
                }
                intent.putExtras(bundle);
                commonParam.getContext().startActivity(intent);
            }

            @Override
            public void notifyAuthFail(String errorCode, String errorMsg) {
                // The failure path never starts an activity.
                doSdkAuthFailed(errorCode, errorMsg, zqEngineCallback);
            }
        };

        // These keys mirror the fields later put into SpecifyParms, so the server sees the same
        // options the screens will use.
        try {
            JSONObject sdkParms = new JSONObject();
            sdkParms.put("extension_info",commonParam.getExtensionInfo());
            sdkParms.put("notify_url",commonParam.getNotifyUrl());
            sdkParms.put("is_ocr_first",isOcrFirst);
            sdkParms.put("need_user_guide",commonParam.isNeedUserGuide());
            sdkParms.put("id_card_operation_mode", idCardMode(ocrOperation.getMode()));
            sdkParms.put("modify_idno",ocrOperation.isModifyIdNo());
            sdkParms.put("display_text",ocrOperation.isDisplayText());
            sdkParms.put("display_face_image",ocrOperation.isDisplayFaceImage());
            sdkParms.put("action_num",livenessOperation.getActionNum());
            // Elements are placed at 0, 1, 2 and so on in the Set's iteration order; for example,
            // a set iterating 3 then 5 gives [3,5].
            JSONArray jsonArray = new JSONArray();
            // Starts at -1 because the index is incremented before each put, so the first element
            // lands at 0.
            int index = -1;
            for (Integer actionCode : livenessOperation.getActions()) {
                index++;
                jsonArray.put(index,actionCode);
            }
            sdkParms.put("actions",jsonArray);
            sdkParms.put("open_speaker",livenessOperation.isOpenSpeaker());
            sdkParms.put("save_action_image",livenessOperation.isSaveActionImage());
            // startAuth always reports false for this key; startRealAuth sends true.
            sdkParms.put("isRealAuth",false);
            checkSdkAuth(commonParam, SERVICE_CODE,sdkParms.toString(), sdkAuthCallback);
        } catch (JSONException e) {
            // When the JSON build fails, only the trace is printed, checkSdkAuth is skipped and
            // the built callback is never used.
            e.printStackTrace();
        }
    }


    /**
     * 开始认证
     */
    public void startRealAuth(final CommonParam commonParam, boolean isOcrFirst, boolean isNeedFaceCompare, IDCardOperation ocrOperation, final LivenessOperation livenessOperation, final ZQEngineCallback zqEngineCallback) {
        // Runs the same validation and capture as startAuth, but adds the face-compare option and
        // uses the real-auth service code.
        if (!checkEngine(commonParam, zqEngineCallback)) {
            return;
        }
        if (!checkIDcardOpertion(1, ocrOperation.getMode(), zqEngineCallback)) {
            return;
        }
        if (!checkLivenessOperation(livenessOperation, zqEngineCallback)) {
            return;
        }
        CommonEngine.zqEngineCallback = zqEngineCallback;
        final int myMode = ocrOperation.getMode();
        final boolean myDisplayText = ocrOperation.isDisplayText();
        final boolean myDisplayFaceImage = ocrOperation.isDisplayFaceImage();
        final boolean isModifyIdNo = ocrOperation.isModifyIdNo();
        final Set<Integer> mActions = livenessOperation.getActions();
        final boolean mOpenSpeaker = livenessOperation.isOpenSpeaker();
        final boolean mySaveActionImage = livenessOperation.isSaveActionImage();
        SdkAuthCallback sdkAuthCallback = new SdkAuthCallback() {
            @Override
            public void notifyAuthSuccess(String zqOrderId) {
                // The real-auth service code tags this order's tracking, matching the code passed
                // to checkSdkAuth below.
                TrackEventList.getInstance(zqOrderId).setServiceCode(SERVICE_CODE_REAL_AUTH);
                TrackEventBean trackEventBean = TrackEventList.getInstance(zqOrderId).getTrackEventBean();
                trackEventBean.setEvent_name("sdk_init");
                trackEventBean.setEvent_start_time(System.currentTimeMillis()+"");
                // Must stay before the parms are filled in, because setZqOrderId below reads the
                // id back from commonParam.
                commonParam.setZqOrderId(zqOrderId);
                Bundle bundle = new Bundle();
                SpecifyParms parms = new SpecifyParms();
                parms.setAppKey(commonParam.getAppKey());
                parms.setSecretKey(commonParam.getSecretKey());
                parms.setNotifyUrl(commonParam.getNotifyUrl());
                parms.setAuth(true);
                parms.setZqOrderId(commonParam.getZqOrderId());
                parms.setOcr_first(isOcrFirst);
                parms.setNeedUserGuide(commonParam.isNeedUserGuide());
                parms.setOcr_text_display(myDisplayText);
                parms.setModifyIdNo(isModifyIdNo);
                parms.setOcr_head_display(myDisplayFaceImage);
                parms.setIdCardOperation(myMode);

                parms.setActionNum(livenessOperation.getActionNum());
                parms.setActions(mActions);
                parms.setMySaveActionImage(mySaveActionImage);
                parms.setOpenSpeaker(mOpenSpeaker);
                // Only this variant sets the face-compare flag and the real-auth marker on the
                // parms.
                parms.setNeedFaceCompare(isNeedFaceCompare);
                parms.setRealAuth(true);
                bundle.putSerializable("specify_parms", parms);
                Intent intent;
                // The same screen choice as startAuth: OCR first, or liveness first.
                if (isOcrFirst) {
                    intent = new Intent(commonParam.getContext(), ZQOcrActivity.class);
                } else {
                    intent = new Intent(commonParam.getContext(), ZQFaceLivenessActivity.class);
                }
                intent.putExtras(bundle);
                commonParam.getContext().startActivity(intent);
            }

            @Override
            public void notifyAuthFail(String errorCode, String errorMsg) {
                doSdkAuthFailed(errorCode, errorMsg, zqEngineCallback);
            }
        };

        try {
            JSONObject sdkParms = new JSONObject();
            sdkParms.put("extension_info",commonParam.getExtensionInfo());
            sdkParms.put("notify_url",commonParam.getNotifyUrl());
            sdkParms.put("is_ocr_first",isOcrFirst);
            sdkParms.put("need_user_guide",commonParam.isNeedUserGuide());
            sdkParms.put("id_card_operation_mode", idCardMode(ocrOperation.getMode()));
            sdkParms.put("modify_idno",ocrOperation.isModifyIdNo());
            sdkParms.put("display_text",ocrOperation.isDisplayText());
            sdkParms.put("display_face_image",ocrOperation.isDisplayFaceImage());
            sdkParms.put("action_num",livenessOperation.getActionNum());
            JSONArray jsonArray = new JSONArray();
            int index = -1;
            for (Integer actionCode : livenessOperation.getActions()) {
                index++;
                jsonArray.put(index,actionCode);
            }
            sdkParms.put("actions",jsonArray);
            sdkParms.put("open_speaker",livenessOperation.isOpenSpeaker());
            // Both extra flags go to the auth check, alongside the options shared with startAuth.
            sdkParms.put("isNeedFaceCompare",isNeedFaceCompare);
            sdkParms.put("isRealAuth",true);
            sdkParms.put("save_action_image",livenessOperation.isSaveActionImage());
            // The callback above runs only if this call reaches a result.
            checkSdkAuth(commonParam, SERVICE_CODE_REAL_AUTH, sdkParms.toString(), sdkAuthCallback);
        } catch (JSONException e) {
            // A JSONException ends the call without an auth request or a screen.
            e.printStackTrace();
        }
    }

    /**
     * Each mode constant maps to comma-joined step names, each recognize step listed after its
     * detect step; for example, FRONT_RECOGNIZE_BACK_RECOGNIZE gives all four steps, and an
     * unmatched mode gives "".
     */
    private String idCardMode(int mode) {
        return mode == IDCardOperation.FRONT_DETECT?"id_card_front_detect":
                mode == IDCardOperation.FRONT_RECOGNIZE?"id_card_front_detect,id_card_front_ocr":
                mode == IDCardOperation.BACK_DETECT?"id_card_back_detect":
                mode == IDCardOperation.BACK_RECOGNIZE?"id_card_back_detect,id_card_back_ocr":
                mode == IDCardOperation.FRONT_DETECT_BACK_DETECT?"id_card_front_detect,id_card_back_detect":
                mode == IDCardOperation.FRONT_RECOGNIZE_BACK_DETECT?"id_card_front_detect,id_card_front_ocr,id_card_back_detect":
                mode == IDCardOperation.FRONT_RECOGNIZE_BACK_RECOGNIZE?"id_card_front_detect,id_card_front_ocr,id_card_back_detect,id_card_back_ocr":
                "";
    }

}
