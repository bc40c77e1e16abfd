/*
 * Sends one liveness check as a signed multipart POST and reports the parsed reply to a
 * LivenessCallback. These overrides are the hooks of ApiServiceAsyncTask: getUrl picks the
 * endpoint for the configured environment, getParam builds the form parts from the LivenessRequest
 * given to the constructor, and processResultObject turns the JSON reply into a success or failure
 * notification. Whether a face image was supplied decides both the extra form fields and which
 * success callback is used.
 */
package com.belleria.faceu.sdk.common.api;

import android.content.Context;

import com.android.internal.http.multipart.ByteArrayPartSource;
import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.belleria.faceu.sdk.common.ZQLog;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class LivenessAsyncTask extends ApiServiceAsyncTask {

    private static final String LIVENESS_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_liveness";
    public static final String PRE_LIVENESS_URL = "https://api-pre.vendor.example" + LIVENESS_URL_CONTEXT;
    public static final String PRO_LIVENESS_URL = "https://api.vendor.example" + LIVENESS_URL_CONTEXT;
    public static final String TEST_LIVENESS_URL = "http://203.0.113.10:8095" + LIVENESS_URL_CONTEXT;


    /**
     * Read by all three overrides; when null, getParam returns null and processResultObject does
     * nothing.
     */
    LivenessRequest mLivenessRequest = null;

    LivenessCallback mCallback = null;

    /**
     * The request is logged through toString here, so livenessRequest must not be null.
     */
    public LivenessAsyncTask(Context context, int apiEnv, String appKey, String secretKey, LivenessRequest livenessRequest, LivenessCallback callback) {
        super();
        this.mContext = context;
        this.mApiEnv = apiEnv;
        this.mAppKey = appKey;
        this.mSecretKey = secretKey;
        this.mLivenessRequest = livenessRequest;
        ZQLog.d("LivenessAsyncTask", this.mLivenessRequest.toString());
        this.mCallback = callback;
    }

    @Override
    String getUrl() {
        String path = PRO_LIVENESS_URL;
        if (mApiEnv == 1) {
            path = TEST_LIVENESS_URL;
        } else if (mApiEnv == 2) {
            path = PRE_LIVENESS_URL;
        }
        return String.format(path, mAppKey);
    }

    @Override
    Part[] getParam() {
        try {
            if (mLivenessRequest != null) {
                JSONObject para = new JSONObject();
                para.put("signature_nonce", getSignatureNonce());
                para.put("order_id", mLivenessRequest.orderId);
                para.put("command", mLivenessRequest.commands);
                // The flag travels as "1" or "0" both in the signed data and in the form.
                para.put("is_last_step", mLivenessRequest.isLastStep ? "1" : "0");
                //有底图
                if (mLivenessRequest.faceImage != null) {
                    // face_image_type goes into the signed data as an int but into the form as its
                    // decimal string.
                    para.put("face_image_type", mLivenessRequest.faceImageType);
                    String signature = HmacSHA1Signer.signString(
                            HmacSHA1Signer.composeStringToSign(para, "POST"),
                            mSecretKey);
                    Part[] result = new Part[]{
                            new StringPart("order_id", mLivenessRequest.orderId),
                            new StringPart("signature", signature),
                            new StringPart("signature_nonce", para.getString("signature_nonce")),
                            new StringPart("command", mLivenessRequest.commands),
                            new StringPart("is_last_step", mLivenessRequest.isLastStep ? "1" : "0"),
                            new StringPart("face_image_type", String.valueOf(mLivenessRequest.faceImageType)),
                            new FilePart("live_image",
                                    new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage))),
                            new FilePart("face_image",
                                    new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.faceImage)))
                    };
                    return result;
                } else {
                    String signature = HmacSHA1Signer.signString(
                            HmacSHA1Signer.composeStringToSign(para, "POST"),
                            mSecretKey);
                    // Add parts
                    Part[] result = new Part[]{
                            new StringPart("order_id", mLivenessRequest.orderId),
                            new StringPart("signature", signature),
                            new StringPart("signature_nonce", para.getString("signature_nonce")),
                            new StringPart("command", mLivenessRequest.commands),
                            new StringPart("is_last_step", mLivenessRequest.isLastStep ? "1" : "0"),
                            new FilePart("live_image",
                                    new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage)))
                    };
                    return result;
                }
            }
        } catch (JSONException e) {
            ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
        }

        return null;
    }

    @Override
    void processResultObject(JSONObject resultObject) {
        ZQLog.e("LivenessAsyncTask", resultObject.toString());
        if (mLivenessRequest != null && mCallback != null) {
            try {
                if (resultObject.getBoolean("success")) {
                    //无底图
                    if (mLivenessRequest.faceImage == null)
                        mCallback.notifyLivenessSuccess(mLivenessRequest.orderId, resultObject.getJSONObject("data").getString("liveness_score"));
                    else //有底图
                        mCallback.notifyLivenessSuccess(mLivenessRequest.orderId, resultObject.getJSONObject("data").getString("liveness_score"), resultObject.getJSONObject("data").getString("similarity"));
                } else {
                    mCallback.notifyLivenessFail(mLivenessRequest.orderId, resultObject.getString("error_code"), resultObject.getString("message"));
                }
            } catch (JSONException e) {
                ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
            }
        }
    }
}
