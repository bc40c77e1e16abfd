/*
 * Builds the signed close report for one order and posts it through the base task. getUrl picks
 * the host by environment, and getParam turns the event list into a JSON array string. Both are
 * then HMAC-signed together with a nonce, the order id and the service code. The server's answer
 * is only logged.
 */
package com.belleria.faceu.sdk.common.api;

import android.content.Context;

import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the close report: the order's tracked events, when its last screen closes.
 */
public class BusinessCloseAsyncTask extends ApiServiceAsyncTask {

    /**
     * The %s is filled with the app key in getUrl.
     */
    private static final String CLOSE_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_close";
    public static final String PRE_CLOSE_URL = "https://api-pre.vendor.example" + CLOSE_URL_CONTEXT;
    public static final String PRO_CLOSE_URL = "https://api.vendor.example" + CLOSE_URL_CONTEXT;
    public static final String TEST_CLOSE_URL = "http://203.0.113.10:8095" + CLOSE_URL_CONTEXT;

    private String mOrderId;
    private String mServiceCode;
    private List<TrackEventBean> mEvents;

    public BusinessCloseAsyncTask(Context context, int apiEnv, String appKey, String secretKey, String orderId, String serviceCode, List<TrackEventBean> events) {
        this.mContext = context;
        this.mApiEnv = apiEnv;
        this.mAppKey = appKey;
        this.mSecretKey = secretKey;
        this.mOrderId = orderId;
        this.mServiceCode = serviceCode;
        this.mEvents = events;
    }

    @Override
    String getUrl() {
        // mApiEnv 1 selects the test host and 2 the pre-release host; any other value, 0 included,
        // falls through to production.
        String path = PRO_CLOSE_URL;
        if (mApiEnv == 1) {
            path = TEST_CLOSE_URL;
        } else if (mApiEnv == 2) {
            path = PRE_CLOSE_URL;
        }
        // Uses mAppKey as given, not the meta-data lookup in getAppKey.
        return String.format(path, mAppKey);
    }

    @Override
    Part[] getParam() {
        try {
            JSONArray events = new JSONArray();
            // Each event becomes one JSON object in list order; an empty list gives "[]".
            for (TrackEventBean event : mEvents) {
                events.put(event.toJSONObject());
            }
            JSONObject para = new JSONObject();
            para.put("signature_nonce", getSignatureNonce());
            para.put("order_id", mOrderId);
            para.put("service_code", mServiceCode);
            // Stored as text, so the signed value is exactly the string sent in the events part
            // below.
            para.put("events", events.toString());
            // Signs the four fields above; the signature part itself is not part of the signed
            // text.
            String signature = HmacSHA1Signer.signString(
                    HmacSHA1Signer.composeStringToSign(para, "POST"),
                    mSecretKey);
            return new Part[]{
                    new StringPart("signature", signature, "utf-8"),
                    new StringPart("signature_nonce", para.getString("signature_nonce"), "utf-8"),
                    new StringPart("order_id", mOrderId, "utf-8"),
                    new StringPart("service_code", mServiceCode, "utf-8"),
                    new StringPart("events", para.getString("events"), "utf-8")
            };
        } catch (JSONException e) {
            ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
        }
        // A null result makes doInBackground answer with UNKNOWN_ERROR without any network call.
        return null;
    }

    @Override
    void processResultObject(JSONObject resultObject) {
        // Success and failure answers are treated alike: the close report has no caller waiting on
        // it.
        ZQLog.i("BusinessCloseAsyncTask", resultObject.toString());
    }
}
