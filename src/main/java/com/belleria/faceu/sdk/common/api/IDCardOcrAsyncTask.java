/*
 * Runs one ID-card OCR step against the OCR endpoint. getUrl picks the server from the environment
 * code. getParam signs the order id, command, last-step flag and a nonce with the secret key, then
 * packs them with either the front card and face images or the back image. processResultObject
 * maps the server reply to the callback method for the step named in the request's command string.
 * There is no real-auth variant, so every environment uses the sdk_id_card_ocr path.
 */
package com.belleria.faceu.sdk.common.api;

import android.content.Context;

import com.android.internal.http.multipart.ByteArrayPartSource;
import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.inf.IDCardBackInfo;
import com.belleria.faceu.sdk.common.inf.IDCardFrontInfo;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class IDCardOcrAsyncTask extends ApiServiceAsyncTask {
	
	/**
	 * May be null; processResultObject then notifies nothing.
	 */
	protected IdCardOcrCallback mCallback = null;
	protected IdCardOcrRequest mIdCardOcrRequest = null;
	
	/**
	 * The request must be non-null, since its toString is logged immediately.
	 */
	public IDCardOcrAsyncTask(Context context, int apiEnv, String appKey, String secret, IdCardOcrRequest idCardOcrRequest, IdCardOcrCallback callback) {
		mContext = context;
		mAppKey = appKey;
		mSecretKey = secret;
		mApiEnv = apiEnv;
		this.mIdCardOcrRequest = idCardOcrRequest;
		ZQLog.d("IDCardOcrAsyncTask", mIdCardOcrRequest.toString());
		this.mCallback = callback;
	}
	
	/**
	 * The %s slot receives the app key in getUrl.
	 */
	private static final String OCR_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_id_card_ocr";
	public static final String PRE_OCR_URL =  "https://api-pre.example" + OCR_URL_CONTEXT;
    public static final String PRO_OCR_URL = "https://api-prod.example" + OCR_URL_CONTEXT;
    public static final String TEST_OCR_URL = "http://172.26.12.113:8095" + OCR_URL_CONTEXT;
    
    @Override
    String getUrl() {
    	// Any environment code other than 1 or 2 keeps the production URL.
    	String url = PRO_OCR_URL;
    	// 1 selects the test server, 2 the pre-release server
    	if(mApiEnv == 1){
    		url = TEST_OCR_URL;
    	}else if(mApiEnv == 2){
    		url = PRE_OCR_URL;
    	}
    	return String.format(url, mAppKey);
    }
    
    @Override
    Part[] getParam () {
		try {
			if (mIdCardOcrRequest != null) {
				JSONObject para = new JSONObject();
				// These four keys are both the signed set and the string parts sent, and they must
				// stay in step.
				para.put("signature_nonce", getSignatureNonce());
				para.put("order_id", mIdCardOcrRequest.orderId);
				para.put("command", mIdCardOcrRequest.commands);
				para.put("is_last_step", mIdCardOcrRequest.isLastStep?"1":"0");
				String signString = HmacSHA1Signer.signString(
						HmacSHA1Signer.composeStringToSign(para, "POST"),
						mSecretKey);
				
				// Front steps upload the card and face images; back steps upload only the back
				// image.
				if (mIdCardOcrRequest.isFront) {
					// The nonce is read back from para so that the signed and sent values are the
					// same.
					Part[] param = { new StringPart("order_id", mIdCardOcrRequest.orderId),
							new StringPart("signature", signString),
							new StringPart("signature_nonce", para.getString("signature_nonce")),
							new StringPart("command", mIdCardOcrRequest.commands),
							new StringPart("is_last_step", mIdCardOcrRequest.isLastStep?"1":"0"), 
							new FilePart(
									"front_image",
									new ByteArrayPartSource(System
											.currentTimeMillis() + ".jpg",
											getBytesByBitmap(mIdCardOcrRequest.frontImage))),
							new FilePart(
									"front_face_image",
									new ByteArrayPartSource(System
											.currentTimeMillis() + ".jpg",
											getBytesByBitmap(mIdCardOcrRequest.faceImage))) };
					return param;
				}else{
					Part[] param = { new StringPart("order_id", mIdCardOcrRequest.orderId),
							new StringPart("signature", signString),
							new StringPart("signature_nonce", para.getString("signature_nonce")),
							new StringPart("command", mIdCardOcrRequest.commands),
							new StringPart("is_last_step", mIdCardOcrRequest.isLastStep?"1":"0"), 
							new FilePart(
									"back_image",
									new ByteArrayPartSource(System
											.currentTimeMillis() + ".jpg",
											getBytesByBitmap(mIdCardOcrRequest.backImage))) };
					return param;
				}
			}
		} catch (JSONException e) {
			ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
		}
		// Null is returned when there is no request or when signing or building the parts threw.
		return null;
    }

	@Override
	void processResultObject(JSONObject resultObject) {
		ZQLog.i("IDCardOcrAsyncTask", resultObject.toString());
		try {
			if (mCallback != null && mIdCardOcrRequest != null) {
				// A command that maps to none of the four step types reaches no case, and the
				// callback is silently skipped.
				int requestType = IdCardOcrRequest
						.parseCommands(mIdCardOcrRequest.commands);
				// A missing success key throws JSONException, which is logged and no callback is
				// made.
				if (resultObject.getBoolean("success")) {	
					switch (requestType) {
					case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_FRONT_DETECT:
						mCallback
								.notifyDetectFrontSuccess(mIdCardOcrRequest.orderId);
						break;
					case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_FRONT_OCR:
						mCallback
								.notifyRecognizeFrontSuccess(
										mIdCardOcrRequest.orderId,
										IDCardFrontInfo.fromJson(resultObject
												.getJSONObject("data")));
						break;
					case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_BACK_DETECT:
						mCallback
								.notifyDetectBackSuccess(mIdCardOcrRequest.orderId);
						break;
					case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_BACK_OCR:
						mCallback
								.notifyRecognizeBackSuccess(
										mIdCardOcrRequest.orderId,
										IDCardBackInfo.fromJson(resultObject
												.getJSONObject("data")));
						break;
					}
				} else {
					// Failure callbacks need both error_code and message in the reply; if either
					// is absent, nothing is notified.
					switch (requestType) {
					case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_FRONT_DETECT:
						mCallback.notifyDetectFrontFail(
								mIdCardOcrRequest.orderId,
								resultObject.getString("error_code"),
								resultObject.getString("message"));
						break;
					case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_FRONT_OCR:
						mCallback.notifyRecognizeFrontFail(
								mIdCardOcrRequest.orderId,
								resultObject.getString("error_code"),
								resultObject.getString("message"));
						break;
					case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_BACK_DETECT:
						mCallback
								.notifyDetectBackFail(mIdCardOcrRequest.orderId,
										resultObject.getString("error_code"),
										resultObject.getString("message"));
						break;
					case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_BACK_OCR:
						mCallback.notifyRecognizeBackFail(
								mIdCardOcrRequest.orderId,
								resultObject.getString("error_code"),
								resultObject.getString("message"));
						break;
					}
				}
			}
		} catch (JSONException e) {
			// Both a missing key and a malformed data object end here, with the error only logged.
			ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
		}
	}
}
