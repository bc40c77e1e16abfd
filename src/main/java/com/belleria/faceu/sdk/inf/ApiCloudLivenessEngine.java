/*
 * Starts a liveness check. After the engine and operation checks pass, it stores the callback in
 * the shared static CommonEngine.zqEngineCallback and copies the operation settings. It then asks
 * checkSdkAuth to authorize the sdk_liveness service with a JSON summary of those settings. On
 * success the auth callback records a tracking event and opens ZQFaceLivenessActivity with the
 * settings in a SpecifyParms extra; on failure it hands the error to doSdkAuthFailed.
 */
package com.belleria.faceu.sdk.inf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.belleria.faceu.sdk.common.BitmapInstance;
import com.belleria.faceu.sdk.common.Constant;
import com.belleria.faceu.sdk.common.api.SdkAuthCallback;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.CommonParam;
import com.belleria.faceu.sdk.common.inf.LivenessOperation;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.common.ui.ZQFaceLivenessActivity;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiCloudLivenessEngine extends CommonEngine {

    final String SERVICE_CODE = "sdk_liveness";

    static {
        // The static block sets the library name in Constant once, when the class loads.
        Constant.setLibName("zqzn_faceu_auth");
    }

    String TAG = ApiCloudLivenessEngine.class.getSimpleName();

    /**
     * 发起活体检测
     *
     * @param commonParam        公共参数，包含AppKey、SecretKey、回调地址等
     * @param livenessOperation  活体检测操作参数
     * @param zqEngineCallback   SDK回调方法，可在此方法中处理SDK处理结果
     */
    public void startLiveness(final CommonParam commonParam, final LivenessOperation livenessOperation,
                              ZQEngineCallback zqEngineCallback){
        // Either check failing ends the call before the callback is stored or authorization is
        // requested.
        if (!checkEngine(commonParam, zqEngineCallback)) {
            return;
        }
        if(!checkLivenessOperation(livenessOperation, zqEngineCallback)){
            return;
        }
        // The callback goes into a static field, so a later start replaces it for everything that
        // reads CommonEngine.zqEngineCallback.
        CommonEngine.zqEngineCallback = zqEngineCallback;

        // The settings are copied into final locals so the auth callback, which runs later, uses
        // the values as they were at this call.
        final int actionNum = livenessOperation.getActionNum();

        final Set<Integer> mActions = livenessOperation.getActions();

        final boolean mOpenSpeaker = livenessOperation.isOpenSpeaker();

        final boolean mySaveActionImage = livenessOperation.isSaveActionImage();

        final boolean mIsCompare = livenessOperation.isCompare();

        final Bitmap mCompareImage = livenessOperation.getCompareImage();

        final int mCompareImageType = livenessOperation.getCompareImageType();

        //sdk授权回调
        SdkAuthCallback sdkAuthCallback = new SdkAuthCallback() {
            @Override
            public void notifyAuthSuccess(String orderId) {
                // Tracking data and the CommonParam order id are both keyed by the order id that
                // authorization returned.
                TrackEventList.getInstance(orderId).setServiceCode(SERVICE_CODE);
                TrackEventBean trackEventBean = TrackEventList.getInstance(orderId).getTrackEventBean();
                trackEventBean.setEvent_name("sdk_init");
                trackEventBean.setEvent_start_time(System.currentTimeMillis() + "");
                commonParam.setZqOrderId(orderId);
                Intent intent = new Intent(commonParam.getContext(), ZQFaceLivenessActivity.class);
                Bundle bundle = new Bundle();
                SpecifyParms specifyParms = new SpecifyParms();
                specifyParms.setAppKey(commonParam.getAppKey());
                specifyParms.setSecretKey(commonParam.getSecretKey());
                specifyParms.setNotifyUrl(commonParam.getNotifyUrl());
                // Auth and OCR-first are both turned off, which marks this as a liveness-only run.
                specifyParms.setAuth(false);
                specifyParms.setOcr_first(false);
                specifyParms.setZqOrderId(orderId);
                specifyParms.setNeedUserGuide(commonParam.isNeedUserGuide());
                specifyParms.setActionNum(actionNum);
                specifyParms.setActions(mActions);
                specifyParms.setMySaveActionImage(mySaveActionImage);
                specifyParms.setOpenSpeaker(mOpenSpeaker);
                // The compare image is not put into the serializable SpecifyParms; instead it is
                // stored in BitmapInstance under the order id.
                BitmapInstance.getInstance(orderId).setOutFaceBitmap(mCompareImage);
                specifyParms.setCompare(mIsCompare);
                specifyParms.setCompareImageType(mCompareImageType);
                bundle.putSerializable("specify_parms", specifyParms);
                intent.putExtras(bundle);
                commonParam.getContext().startActivity(intent);
            }

            @Override
            public void notifyAuthFail(String errorCode, String message) {
                doSdkAuthFailed(errorCode, message, zqEngineCallback);
            }
        };
        try {
            //sdk授权
            JSONObject sdkParms = new JSONObject();
            sdkParms.put("extension_info", commonParam.getExtensionInfo());
            sdkParms.put("notify_url",commonParam.getNotifyUrl());
            sdkParms.put("action_num", livenessOperation.getActionNum());
            JSONArray jsonArray = new JSONArray();
            // i starts at -1 and is raised before each put, so the actions land at indexes 0, 1, 2
            // and so on; a set {1, 3} gives [1, 3] in the set's iteration order.
            int i = -1;
            for (Integer action : livenessOperation.getActions()
            ) {
                i++;
                jsonArray.put(i, action);
            }
            sdkParms.put("actions", jsonArray);
            sdkParms.put("need_user_guide", commonParam.isNeedUserGuide());
            sdkParms.put("open_speaker", livenessOperation.isOpenSpeaker());
            sdkParms.put("save_action_image", livenessOperation.isSaveActionImage());
            sdkParms.put("is_compare", livenessOperation.isCompare());
            // Authorization receives this JSON summary; the compare image itself is not included,
            // only the is_compare flag.
            checkSdkAuth(commonParam, SERVICE_CODE, sdkParms.toString(), sdkAuthCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
