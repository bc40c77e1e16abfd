/*
 * Requests authorization for a service code and trace id as a signed multipart POST and reports
 * the returned order id, or an error, to an SdkAuthCallback. The constructor stores the settings,
 * may replace the notify URL, and shows a progress dialog on the UI thread. getUrl and getParam
 * then build the request, and processResultObject dismisses that dialog before notifying the
 * callback. These three overrides are the hooks of ApiServiceAsyncTask.
 */
package com.belleria.faceu.sdk.common.api;

import android.app.Activity;
import android.content.Context;

import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.dialog.DialogUtils;
import com.belleria.faceu.sdk.common.tool.AppUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkAuthAsyncTask extends ApiServiceAsyncTask {
    private static final String AUTH_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_auth";
    public static final String PRE_AUTH_URL = "https://api-pre.vendor.example" + AUTH_URL_CONTEXT;
    public static final String PRO_AUTH_URL = "https://api.vendor.example" + AUTH_URL_CONTEXT;
    public static final String TEST_AUTH_URL = "http://203.0.113.10:8095" + AUTH_URL_CONTEXT;

    private static final String NOTIFY_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_notify";
    public static final String PRE_NOTIFYURL = "https://api-pre.vendor.example" + NOTIFY_URL_CONTEXT;
    public static final String PRO_NOTIFYURL = "https://api.vendor.example" + NOTIFY_URL_CONTEXT;
    public static final String TEST_NOTIFYURL = "http://203.0.113.10:8095" + NOTIFY_URL_CONTEXT;


    protected String mServiceCode;

    protected String mTraceId;

    /**
     * Sent and signed only when non-null and non-empty; may be overwritten in the constructor.
     */
    protected String mNotifyUrl = null;

    protected String mSdkParams;

    protected SdkAuthCallback mCallback = null;


    public SdkAuthAsyncTask(Context context, int apiEnv, String appKey, String secretKey, String serviceCode, String traceId, String notifyUrl, String sdkParams, SdkAuthCallback callback) {
        super();
        this.mContext = context;
        this.mApiEnv = apiEnv;
        this.mAppKey = appKey;
        this.mSecretKey = secretKey;
        this.mServiceCode = serviceCode;
        this.mTraceId = traceId;
        this.mNotifyUrl = notifyUrl;
        this.mSdkParams = sdkParams;
        this.mCallback = callback;
        String packageName = AppUtils.getPackageName(context);
        // When the host app's package starts with the SDK's own prefix, any caller-supplied notify
        // URL is replaced by the notify endpoint of the selected environment. The same rule as
        // getUrl applies: 1 test, 2 pre-release, otherwise production. If mAppKey equals the
        // literal "xxx", the key from getAppKey() fills the path instead.
        if (packageName.startsWith("com.belleria.faceu")) {
            String appKeyTemp = mAppKey;
            if ("xxx".equals(mAppKey)) {
                appKeyTemp = getAppKey();
            }
            if (mApiEnv == 1) {
                this.mNotifyUrl = String.format(TEST_NOTIFYURL, appKeyTemp);
            } else if (mApiEnv == 2) {
                this.mNotifyUrl = String.format(PRE_NOTIFYURL, appKeyTemp);
            } else {
                this.mNotifyUrl = String.format(PRO_NOTIFYURL, appKeyTemp);
            }
        }
        // The cast fails for a non-Activity context; the exception is caught and printed, so the
        // task is still built but no dialog appears.
        try {
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dialogs are shown from the UI thread; this uses mContext, which the
                    // constructor has already set above.
                    DialogUtils.show(mContext, "鉴权中...");

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    String getUrl() {
        String path = PRO_AUTH_URL;
        if (mApiEnv == 1) {
            path = TEST_AUTH_URL;
        } else if (mApiEnv == 2) {
            path = PRE_AUTH_URL;
        }
        return String.format(path, mAppKey);
    }

    @Override
    Part[] getParam() {
        try {
            JSONObject para = new JSONObject();
            para.put("signature_nonce", getSignatureNonce());
            para.put("service_code", mServiceCode);
            para.put("trace_id", mTraceId);
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("app_id", AppUtils.getPackageName(mContext));
            deviceInfo.put("app_name", AppUtils.getAppName(mContext));
            deviceInfo.put("platform", 1);
            deviceInfo.put("manufacturer", android.os.Build.MANUFACTURER);
            deviceInfo.put("os_version", android.os.Build.VERSION.RELEASE);
            deviceInfo.put("device_name", android.os.Build.MODEL);
            deviceInfo.put("sdk_version", "v3.2-20190228.001");
            para.put("device_info", deviceInfo);
            para.put("sdk_params", mSdkParams);
            if (mNotifyUrl != null && !mNotifyUrl.isEmpty()) {
                para.put("notify_url", mNotifyUrl);

                String signature = HmacSHA1Signer.signString(
                        HmacSHA1Signer.composeStringToSign(para, "POST"),
                        mSecretKey);

                Part[] result = new Part[]{
                        new StringPart("signature", signature, "utf-8"),
                        new StringPart("signature_nonce", para.getString("signature_nonce"), "utf-8"),
                        new StringPart("service_code", mServiceCode, "utf-8"),
                        new StringPart("trace_id", mTraceId, "utf-8"),
                        new StringPart("device_info", deviceInfo.toString(), "utf-8"),
                        new StringPart("sdk_params", mSdkParams, "utf-8"),
                        new StringPart("notify_url", mNotifyUrl, "utf-8")
                };
                return result;
            } else {
                String signature = HmacSHA1Signer.signString(
                        HmacSHA1Signer.composeStringToSign(para, "POST"),
                        mSecretKey);
                Part[] result = new Part[]{
                        new StringPart("signature", signature, "utf-8"),
                        new StringPart("signature_nonce", para.getString("signature_nonce"), "utf-8"),
                        new StringPart("service_code", mServiceCode, "utf-8"),
                        new StringPart("device_info", deviceInfo.toString(), "utf-8"),
                        new StringPart("sdk_params", mSdkParams, "utf-8"),
                        new StringPart("trace_id", mTraceId, "utf-8")
                };
                return result;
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
        ZQLog.i("SdkAuthAsyncTask", resultObject.toString());
        DialogUtils.dismiss();
        try {
            if (mCallback != null) {
                if (resultObject.getBoolean("success")) {
                    mCallback.notifyAuthSuccess(resultObject.getJSONObject("data").getString("order_id"));
                } else {
                    if (resultObject.has("error_code") && resultObject.has("message")) {
                        mCallback.notifyAuthFail(resultObject.getString("error_code"), resultObject.getString("message"));
                    } else {
                        mCallback.notifyAuthFail(ApiErrorCode.UNKNOWN_ERROR.getCode(), ApiErrorCode.UNKNOWN_ERROR.getErrMessage());
                    }
                }
            }
        } catch (JSONException e) {
            ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
        }
    }

}
