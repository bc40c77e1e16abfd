package com.belleria.faceu.sdk.common.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.android.internal.http.multipart.Part;
import com.belleria.faceu.sdk.common.ZQLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts getParam()'s parts as multipart/form-data to getUrl() and hands the JSON answer to
 * processResultObject on the main thread. No usable answer becomes {success:false, error_code,
 * message}, so the failure branch of each task runs.
 */
public abstract class ApiServiceAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    /**
     * Java system property that replaces the scheme, host and port of every URL the SDK builds,
     * e.g. http://127.0.0.1:8080.
     */
    public static final String API_BASE_PROPERTY = "faceu.api.base";

    /**
     * Host app meta-data that holds the real app key behind the "xxx" placeholder.
     */
    static final String APP_KEY_META_DATA = "ZQ_APP_KEY";

    protected Context mContext;
    protected String mAppKey;
    protected String mSecretKey;
    protected int mApiEnv;
    protected boolean isRealAuth;

    abstract String getUrl();

    abstract Part[] getParam();

    abstract void processResultObject(JSONObject resultObject);

    /**
     * The url with its scheme, host and port replaced by the API_BASE_PROPERTY setting, if set.
     */
    public static String apiUrl(String url) {
        String base = System.getProperty(API_BASE_PROPERTY);
        if (base == null || base.isEmpty()) {
            return url;
        }
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return base + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        Part[] parts = getParam();
        if (parts == null) {
            return failure(ApiErrorCode.UNKNOWN_ERROR);
        }
        String boundary = "----ZQBoundary" + UUID.randomUUID().toString().replace("-", "");
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl(getUrl())).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = connection.getOutputStream();
            Part.sendParts(out, parts, boundary.getBytes("US-ASCII"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                ZQLog.w("ApiServiceAsyncTask", "HTTP " + connection.getResponseCode());
                return failure(ApiErrorCode.SERVER_EXCEPTION);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            body = bytes.toString("UTF-8");
        } catch (IOException e) {
            ZQLog.w("ApiServiceAsyncTask", e.getMessage(), e);
            return failure(ApiErrorCode.NET_ERROR);
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            ZQLog.w("ApiServiceAsyncTask", e.getMessage(), e);
            return failure(ApiErrorCode.UNKNOWN_ERROR);
        }
    }

    @Override
    protected void onPostExecute(JSONObject resultObject) {
        processResultObject(resultObject);
    }

    private static JSONObject failure(ApiErrorCode errorCode) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("error_code", errorCode.getCode());
            result.put("message", errorCode.getErrMessage());
        } catch (JSONException e) {
            ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
        }
        return result;
    }

    String getSignatureNonce() {
        return UUID.randomUUID().toString();
    }

    byte[] getBytesByBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        }
        return baos.toByteArray();
    }

    /**
     * The real app key from the host app's meta-data, for a caller that passed the "xxx"
     * placeholder; the given key when the app has none.
     */
    String getAppKey() {
        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString(APP_KEY_META_DATA) != null) {
                return info.metaData.getString(APP_KEY_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            ZQLog.w("ApiServiceAsyncTask", e.getMessage(), e);
        }
        return mAppKey;
    }
}
