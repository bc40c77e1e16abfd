package com.belleria.faceu.sdk.common.ui;

import android.content.Context;
import android.text.TextUtils;

import com.belleria.faceu.sdk.common.api.ApiErrorCode;
import com.belleria.faceu.sdk.common.api.BusinessCloseAsyncTask;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;
import com.belleria.faceu.sdk.common.model.SpecifyParms;

/**
 * What the scan and liveness screens share with ZQCardInfoActivity's pattern: the liveness
 * event, the close report and the commands of the auth liveness step.
 */
class FlowTracking {

    /**
     * Status 1 is success and 0 is failure, with the error message as in ZQCardInfoActivity.
     */
    static void livenessDetect(String orderId, String startLivenessTime, boolean isSuccess, String errorCode) {
        TrackEventBean livenessDetectTrackEvent = TrackEventList.getInstance(orderId).getTrackEventBean();
        livenessDetectTrackEvent.setEvent_name("liveness_detect");
        livenessDetectTrackEvent.setEvent_start_time(startLivenessTime + "");
        livenessDetectTrackEvent.setEvent_end_time(System.currentTimeMillis() + "");
        if (isSuccess) {
            livenessDetectTrackEvent.setEvent_status("1");
        } else {
            livenessDetectTrackEvent.setEvent_status("0");
            if (errorCode.equals(ApiErrorCode.NET_ERROR.getCode())
                    || errorCode.equals(ApiErrorCode.SERVER_EXCEPTION.getCode())) {
                livenessDetectTrackEvent.setEvent_error_message("网络异常");
            } else if (errorCode.equals(ApiErrorCode.EXPIRED_ORDER_ID.getCode())) {
                livenessDetectTrackEvent.setEvent_error_message("订单超时");
            } else {
                livenessDetectTrackEvent.setEvent_error_message("图片找不到人脸");
            }
        }
    }

    /**
     * Adds the sdk_close event and sends the order's events as the close report.
     */
    static void sendClose(Context context, SpecifyParms parms, int closeSdkType, String closeErrorCode) {
        String orderId = parms.getZqOrderId();
        TrackEventBean closeSdkTrackEvent = TrackEventList.getInstance(orderId).getTrackEventBean();
        closeSdkTrackEvent.setEvent_name("sdk_close");
        closeSdkTrackEvent.setEvent_start_time(System.currentTimeMillis() + "");
        closeSdkTrackEvent.setEvent_status(closeSdkType + "");
        if (!TextUtils.isEmpty(closeErrorCode)) {
            closeSdkTrackEvent.setEvent_error_code(closeErrorCode);
        }
        BusinessCloseAsyncTask businessCloseAsyncTask = new BusinessCloseAsyncTask(context,
                CommonEngine.getRunEnv(), parms.getAppKey(), parms.getSecretKey(),
                orderId, TrackEventList.getInstance(orderId).getServiceCode(),
                TrackEventList.getInstance(orderId).getTrackEventBeansList());
        businessCloseAsyncTask.execute();
    }

    /**
     * As ZQCardInfoActivity chooses them: with real_auth and face compare all four commands, with
     * real_auth alone no face_compare, without real_auth no real_auth.
     */
    static String authLivenessCommands(SpecifyParms parms) {
        if (parms.isRealAuth()) {
            if (parms.isNeedFaceCompare()) {
                return "liveness,liveness_detect,face_compare,real_auth";
            }
            return "liveness,liveness_detect,real_auth";
        }
        return "liveness,liveness_detect,face_compare";
    }
}
