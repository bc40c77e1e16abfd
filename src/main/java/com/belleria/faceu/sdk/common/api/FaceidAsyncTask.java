/*
 * Sends a signed multipart request to a face-ID service for one of two jobs, fixed by the
 * constructor used: an ID-card OCR step or a liveness check. The server's JSON reply is then
 * passed to the matching callback. getUrl picks the endpoint from the environment code and the
 * real-auth flag. getParam signs the request fields with the secret key through HmacSHA1Signer and
 * packs them with image parts. processResultObject reads the reply's success flag and data to
 * choose which notify method to call. The mIsIdCard flag decides, in both getParam and
 * processResultObject, which request and callback pair is read; the other pair stays null.
 */
package com.belleria.faceu.sdk.common.api;

import android.content.Context;
import android.text.TextUtils;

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

public class FaceidAsyncTask extends ApiServiceAsyncTask {
	
	/**
	 * Set only by the OCR constructor; stays null in liveness mode.
	 */
	IdCardOcrRequest mIdCardOcrRequest = null;
	IdCardOcrCallback mIdCardOcrCallback = null;
	/**
	 * Set only by the liveness constructor; stays null in OCR mode.
	 */
	LivenessRequest mLivenessRequest = null;
	LivenessCallback mLivenessCallback = null;
	/**
	 * True for OCR tasks and false for liveness tasks, fixed at construction and tested first by
	 * getParam and processResultObject.
	 */
	boolean mIsIdCard;
	
	/**
	 * Builds an OCR task. The request must be non-null, because its toString is logged at once and
	 * a null would throw NullPointerException before the callback is stored.
	 */
	public FaceidAsyncTask(Context context, int apiEnv, String appKey,
			String secret, boolean isRealAuth, IdCardOcrRequest idCardOcrRequest, IdCardOcrCallback callback) {
		mContext = context;
		mAppKey = appKey;
		mSecretKey = secret;
		mApiEnv = apiEnv;
		// In OCR mode this flag only changes the URL; the OCR reply handling never reads it.
		this.isRealAuth=isRealAuth;
		this.mIdCardOcrRequest = idCardOcrRequest;
		ZQLog.d("FaceidAsyncTask", mIdCardOcrRequest.toString());
		this.mIdCardOcrCallback = callback;
		mIsIdCard = true;
	}
	
	/**
	 * Builds a liveness task. The request must be non-null for the same reason as in the OCR
	 * constructor.
	 */
	public FaceidAsyncTask(Context context, int apiEnv, String appKey,
			String secret, boolean isRealAuth, LivenessRequest livenessRequest, LivenessCallback callback) {
		mContext = context;
		mApiEnv = apiEnv;
		mAppKey = appKey;
		mSecretKey = secret;
		// In liveness mode this flag changes both the URL and which notifyLivenessSuccess overload
		// receives the reply.
		this.isRealAuth=isRealAuth;
		this.mLivenessRequest = livenessRequest;
		ZQLog.d("FaceidAsyncTask", mLivenessRequest.toString());
		this.mLivenessCallback = callback;
		mIsIdCard = false;
	}
	
	/**
	 * The %s slot is filled with the app key by getUrl, so an app key of abc gives the path
	 * /sdk/faceid/3.0/abc/sdk_faceid.
	 */
	private static final String FACEID_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_faceid";

	public static final String PRE_FACEID_URL = "https://api-pre.example"
			+ FACEID_URL_CONTEXT;

	public static final String PRO_FACEID_URL = "https://api-prod.example"
			+ FACEID_URL_CONTEXT;

	public static final String TEST_FACEID_URL = "http://172.26.12.113:8095"
			+ FACEID_URL_CONTEXT;
	
	/**
	 * Same layout as the plain endpoint with a different last segment; chosen whenever isRealAuth
	 * is true.
	 */
	private static final String FACEID_REAL_AUTH_URL_CONTEXT = "/sdk/faceid/3.0/%s/sdk_faceid_real_auth";
	public static final String PRE_FACEID_REAL_AUTH_URL = "https://api-pre.example"
			+ FACEID_REAL_AUTH_URL_CONTEXT;

	public static final String PRO_FACEID_REAL_AUTH_URL = "https://api-prod.example"
			+ FACEID_REAL_AUTH_URL_CONTEXT;

	public static final String TEST_FACEID_REAL_AUTH_URL = "http://172.26.12.113:8095"
			+ FACEID_REAL_AUTH_URL_CONTEXT;

	@Override
	String getUrl() {
		// Production is the default: any environment code other than 1 or 2, such as 0 or 3, keeps
		// the production URL picked here.
		String url = PRO_FACEID_URL;
		if(isRealAuth){
			url = PRO_FACEID_REAL_AUTH_URL;
		}
		// 1 selects the test server, 2 the pre-release server
		if (mApiEnv == 1) {
			if(isRealAuth){
				url = TEST_FACEID_REAL_AUTH_URL;
			}else{
				url = TEST_FACEID_URL;
			}
		} else if (mApiEnv == 2) {
			if(isRealAuth){
				url = PRE_FACEID_REAL_AUTH_URL;
			}else{
				url = PRE_FACEID_URL;
			}
		}
		// Substitutes the app key into the single %s slot of the chosen template.
		return String.format(url, mAppKey);
	}

	@Override
	Part[] getParam() {
		if(mIsIdCard) {
			try {
				if (mIdCardOcrRequest != null) {
					JSONObject para = new JSONObject();
					// The JSON object is only the input to the signature; the server gets the same
					// values as separate multipart string fields built below.
					para.put("signature_nonce", getSignatureNonce());
					para.put("order_id", mIdCardOcrRequest.orderId);
					para.put("command", mIdCardOcrRequest.commands);
					para.put("is_last_step", mIdCardOcrRequest.isLastStep?"1":"0");
					// The signature covers exactly the keys put into para, and the parts below
					// mirror those keys, so a field added to one must be added to the other.
					String signString = HmacSHA1Signer.signString(
							HmacSHA1Signer.composeStringToSign(para, "POST"),
							mSecretKey);

					// A front-side step uploads two images, the card and the face; a back-side
					// step uploads only the back image.
					if (mIdCardOcrRequest.isFront) {
						// The nonce is read back from para rather than requested again, so the
						// value sent is the one that was signed.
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
				// After either exception the method falls through to the final return and yields
				// null.
				ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
			} catch (UnsupportedEncodingException e) {
				ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
			}
		}else {
			try {
				if (mLivenessRequest != null) {
					JSONObject para = new JSONObject();
					para.put("signature_nonce", getSignatureNonce());
					para.put("order_id", mLivenessRequest.orderId);
					para.put("command", mLivenessRequest.commands);
					// id_no and name are signed only when both are non-empty; if only one is set,
					// neither is included.
					if (!TextUtils.isEmpty(mLivenessRequest.getId_no()) && !TextUtils.isEmpty(mLivenessRequest.getName())) {
						para.put("id_no", mLivenessRequest.getId_no());
						para.put("name", mLivenessRequest.getName());
					}
					para.put("is_last_step", mLivenessRequest.isLastStep?"1":"0");

					String signString = HmacSHA1Signer.signString(
								HmacSHA1Signer.composeStringToSign(para, "POST"),
								mSecretKey);
					// Repeats the test from the signing step so that the sent fields always match
					// the signed set.
					if (!TextUtils.isEmpty(mLivenessRequest.getId_no()) && !TextUtils.isEmpty(mLivenessRequest.getName())) {
						// Only the name part is given an explicit utf-8 charset; the other string
						// parts use StringPart's default.
						Part[] param = { new StringPart("order_id", mLivenessRequest.orderId),
								new StringPart("signature", signString),
								new StringPart("signature_nonce", para.getString("signature_nonce")),
								new StringPart("command", mLivenessRequest.commands),
								new StringPart("id_no", mLivenessRequest.getId_no()),
								new StringPart("name", mLivenessRequest.getName(), "utf-8"),
								new StringPart("is_last_step", mLivenessRequest.isLastStep?"1":"0"),
								new FilePart(
									"live_image",
									new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage))) };
						return param;
					}else{
						Part[] param = { new StringPart("order_id", mLivenessRequest.orderId),
								new StringPart("signature", signString),
								new StringPart("signature_nonce", para.getString("signature_nonce")),
								new StringPart("command", mLivenessRequest.commands),
								new StringPart("is_last_step", mLivenessRequest.isLastStep?"1":"0"),
								new FilePart(
									"live_image",
									new ByteArrayPartSource(System.currentTimeMillis() + ".jpg", getBytesByBitmap(mLivenessRequest.livenessImage))) };
						return param;
					}
				}
			} catch (JSONException e) {
				ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
			} catch (UnsupportedEncodingException e) {
				ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
			}
		}
		// Null is returned when the request for the current mode is null or when building the
		// parts threw.
		return null;
	}

	/**
	 * Turns the server reply into exactly one callback, or into none when a required key is
	 * missing or the command type matches no case. In either of those cases the JSONException, if
	 * any, is only logged.
	 */
	@Override
	void processResultObject(JSONObject resultObject) {
		ZQLog.d("FaceidAsyncTask", resultObject.toString());
		if(mIsIdCard) {
			try {
				if (mIdCardOcrCallback != null && mIdCardOcrRequest != null) {
					// The command string is mapped to one of four step types. A type outside those
					// four matches no case in either switch, so no callback fires.
					int requestType = IdCardOcrRequest
							.parseCommands(mIdCardOcrRequest.commands);
					// getBoolean throws JSONException when success is missing or not boolean,
					// which skips every callback below.
					if (resultObject.getBoolean("success")) {	
						switch (requestType) {
						case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_FRONT_DETECT:
							mIdCardOcrCallback
									.notifyDetectFrontSuccess(mIdCardOcrRequest.orderId);
							break;
						case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_FRONT_OCR:
							mIdCardOcrCallback
									.notifyRecognizeFrontSuccess(
											mIdCardOcrRequest.orderId,
											IDCardFrontInfo.fromJson(resultObject
													.getJSONObject("data")));
							break;
						case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_BACK_DETECT:
							mIdCardOcrCallback
									.notifyDetectBackSuccess(mIdCardOcrRequest.orderId);
							break;
						case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_BACK_OCR:
							mIdCardOcrCallback
									.notifyRecognizeBackSuccess(
											mIdCardOcrRequest.orderId,
											IDCardBackInfo.fromJson(resultObject
													.getJSONObject("data")));
							break;
						}
					} else {
						// On failure the server's error_code and message are passed through; if
						// either is missing the JSONException aborts the callback.
						switch (requestType) {
						case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_FRONT_DETECT:
							mIdCardOcrCallback.notifyDetectFrontFail(
									mIdCardOcrRequest.orderId,
									resultObject.getString("error_code"),
									resultObject.getString("message"));
							break;
						case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_FRONT_OCR:
							mIdCardOcrCallback.notifyRecognizeFrontFail(
									mIdCardOcrRequest.orderId,
									resultObject.getString("error_code"),
									resultObject.getString("message"));
							break;
						case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_BACK_DETECT:
							mIdCardOcrCallback
									.notifyDetectBackFail(mIdCardOcrRequest.orderId,
											resultObject.getString("error_code"),
											resultObject.getString("message"));
							break;
						case IdCardOcrRequest.REQUEST_TYPE_ID_CARD_BACK_OCR:
							mIdCardOcrCallback.notifyRecognizeBackFail(
									mIdCardOcrRequest.orderId,
									resultObject.getString("error_code"),
									resultObject.getString("message"));
							break;
						}
					}
				}
			} catch (JSONException e) {
				ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
			}
		}else{
			try {
				if(mLivenessRequest != null && mLivenessCallback != null
						){
					if(resultObject.getBoolean("success")){
						// Both presence checks read the data object, so a success reply without
						// data throws here and no callback fires.
						boolean hasSimilarity = resultObject.getJSONObject("data").has("similarity");
						boolean hasLivenessScore = resultObject.getJSONObject("data").has("liveness_score");
						String reasonCode;
						// Real-auth replies use the overloads that also carry verify_status,
						// reason, reason_code and real_auth_similarity.
						if(isRealAuth){
							if (hasSimilarity) {
								if (hasLivenessScore) {
									// reason_code is optional: when it is absent, "-1" is reported
									// instead of aborting.
									try {
										reasonCode = resultObject.getJSONObject("data").getString("reason_code");
									} catch (JSONException e) {
										reasonCode = "-1";
									}
									mLivenessCallback.notifyLivenessSuccess(mLivenessRequest.orderId,
											resultObject.getJSONObject("data").getString("liveness_score"),
											resultObject.getJSONObject("data").getString("similarity"),
											resultObject.getJSONObject("data").getString("verify_status"),
											resultObject.getJSONObject("data").getString("reason"),
											reasonCode,
											resultObject.getJSONObject("data").getString("real_auth_similarity"));
								} else {
									try {
										reasonCode = resultObject.getJSONObject("data").getString("reason_code");
									} catch (JSONException e) {
										reasonCode = "-1";
									}
									// With similarity present but no liveness_score, the score is
									// reported as "0".
									mLivenessCallback.notifyLivenessSuccess(mLivenessRequest.orderId,
											"0",
											resultObject.getJSONObject("data").getString("similarity"),
											resultObject.getJSONObject("data").getString("verify_status"),
											resultObject.getJSONObject("data").getString("reason"),
											reasonCode,
											resultObject.getJSONObject("data").getString("real_auth_similarity"));
								}
							}else{
								// Without similarity the six-argument overload is used. Here
								// liveness_score is required, and if it is missing the
								// JSONException skips the callback.
								try {
									reasonCode = resultObject.getJSONObject("data").getString("reason_code");
								} catch (JSONException e) {
									reasonCode = "-1";
								}
								mLivenessCallback.notifyLivenessSuccess(mLivenessRequest.orderId,
										resultObject.getJSONObject("data").getString("liveness_score"),
										resultObject.getJSONObject("data").getString("verify_status"),
										resultObject.getJSONObject("data").getString("reason"),
										reasonCode,
										resultObject.getJSONObject("data").getString("real_auth_similarity"));
							}
						}else{
							// Plain mode reports only the score and similarity. For example, data
							// holding similarity but no liveness_score gives the call (orderId,
							// "0", similarity).
							if(hasSimilarity){
								if(hasLivenessScore){
									mLivenessCallback.notifyLivenessSuccess(mLivenessRequest.orderId,
											resultObject.getJSONObject("data").getString("liveness_score"),
											resultObject.getJSONObject("data").getString("similarity"));
								}else{
									mLivenessCallback.notifyLivenessSuccess(mLivenessRequest.orderId,
											"0",
											resultObject.getJSONObject("data").getString("similarity"));
								}
							}else{
								// With no similarity, only the liveness score is passed; it is
								// required here.
								mLivenessCallback.notifyLivenessSuccess(mLivenessRequest.orderId,
										resultObject.getJSONObject("data").getString("liveness_score"));
							}
						}
					}else {
						// A failed liveness check reports the server's error_code and message,
						// whatever the real-auth setting.
						mLivenessCallback
								.notifyLivenessFail(mLivenessRequest.orderId,
										resultObject.getString("error_code"),
										resultObject.getString("message"));
					}
				}
			} catch (JSONException e) {
				ZQLog.e("ApiServiceAsyncTask", e.getMessage(), e);
			}
		}
	}
}
