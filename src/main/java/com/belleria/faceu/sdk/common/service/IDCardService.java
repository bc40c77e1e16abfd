/*
 * Checks the OCR settings, starts an asynchronous ID card recognition task and turns that task's
 * callbacks into results for two listeners: the host's ZQEngineCallback and the ZQOcrActivity held
 * in mContext. invokeIDCardOcrAsyncTask must run first, because it stores the context that every
 * callback casts. Success paths attach JPEG-recompressed copies of the request images, report
 * SUCCESS to the engine callback and then tell the activity. Failure paths record a static last
 * error. They then either signal an expired order to the activity as a timeout or pass the code
 * and message on, and never call the engine callback.
 */
package com.belleria.faceu.sdk.common.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.api.ApiErrorCode;
import com.belleria.faceu.sdk.common.api.IDCardOcrAsyncTask;
import com.belleria.faceu.sdk.common.api.IdCardOcrCallback;
import com.belleria.faceu.sdk.common.api.IdCardOcrRequest;
import com.belleria.faceu.sdk.common.inf.ErrorCode;
import com.belleria.faceu.sdk.common.inf.IDCardBackInfo;
import com.belleria.faceu.sdk.common.inf.IDCardFrontInfo;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;
import com.belleria.faceu.sdk.common.ui.ZQOcrActivity;

import java.io.ByteArrayOutputStream;

public class IDCardService implements IdCardOcrCallback {
	private static String TAG = IDCardService.class.getSimpleName();
	Context mContext;
	ZQEngineCallback zqEngineCallback;

	int runEnv;
	String appKey;
	String secretKey;

	IdCardOcrRequest idCardOcrRequest;

	/**
	 * Static, so it is shared by every instance and holds the most recent failure from any of
	 * them, formatted as "code:message". It is null until the first failure.
	 */
	private static String lastErrorMessage;

	public IDCardService(ZQEngineCallback zqEngineCallback, int runEnv, String appKey, String secretKey,
			IdCardOcrRequest idCardOcrRequest) throws Exception {
		// runEnv must lie in 1..3, both keys must be non-empty, and the callback and request must
		// be non-null; any miss throws before a field is set.
		if (zqEngineCallback == null ||
				(runEnv < 1) || (runEnv > 3) ||
				appKey == null || appKey.isEmpty() ||
				secretKey == null || secretKey.isEmpty() ||
				idCardOcrRequest == null) {
			throw new Exception("参数错误");
		}

		this.zqEngineCallback = zqEngineCallback;
		this.runEnv = runEnv;
		this.appKey = appKey;
		this.secretKey = secretKey;
		this.idCardOcrRequest = idCardOcrRequest;
	}

	public void invokeIDCardOcrAsyncTask(Context context) {
		mContext = context;
		// The task is given this service as its callback, so the notify methods below receive its
		// outcome.
		IDCardOcrAsyncTask idCardOcrAsyncTask = new IDCardOcrAsyncTask(context, this.runEnv, this.appKey, this.secretKey, this.idCardOcrRequest, this);
		idCardOcrAsyncTask.execute();
	}

	@Override
	public void notifyDetectFrontSuccess(String zqTraceId) {
		IDCardFrontInfo idCardFrontInfo = new IDCardFrontInfo();
		// compressBitmap runs before the try, so a failure while compressing is not caught by the
		// catch below and leaves this method.
		idCardFrontInfo.setCardImage(compressBitmap(idCardOcrRequest.getFrontImage()));
		idCardFrontInfo.setFaceImage(compressBitmap(idCardOcrRequest.getFaceImage()));

		// The engine callback is told first. The activity call needs mContext to be a
		// ZQOcrActivity, and any exception from either call is only logged.
		try {
			zqEngineCallback.notifyIDCardFrontResult(ErrorCode.SUCCESS.getCode(),
					ErrorCode.SUCCESS.getErrorDesp(),
					ErrorCode.SUCCESS.getErrorDetail(),
					zqTraceId,
					idCardFrontInfo);

			((ZQOcrActivity) mContext).afterIdCardServiceFront(idCardFrontInfo,true,"", "");
		} catch (Exception ex) {
			ZQLog.w(TAG, ex.getMessage(),ex);
		}
	}

	@Override
	public void notifyDetectFrontFail(String zqTraceId, String code, String errorMessage) {
		IDCardFrontInfo idCardFrontInfo = new IDCardFrontInfo();
		try {
			// Stored as "code:message"; code E1 with "bad image" gives "E1:bad image". A null code
			// formats as "null", but the equals below then throws, and the catch logs it.
			lastErrorMessage = String.format("%s:%s",code, errorMessage);
			// An expired order goes to notifyUserTimeout with (true, true, false), and the
			// back-side handlers pass (true, false, false), so only the second flag differs. Any
			// other code hands the activity an empty front info together with the failure.
			if ( code.equals(ApiErrorCode.EXPIRED_ORDER_ID.getCode())) {
				((ZQOcrActivity) mContext).notifyUserTimeout(true, true, false,code);
			} else {
				((ZQOcrActivity) mContext).afterIdCardServiceFront(idCardFrontInfo, false, code, errorMessage);
			}
		} catch (Exception ex) {
			ZQLog.w(TAG, ex.getMessage(),ex);
		}
	}

	@Override
	public void notifyRecognizeFrontSuccess(String zqTraceId, IDCardFrontInfo idCardFrontInfo) {
		try {
			// Unlike the detect path, this keeps the info the task recognized and only replaces
			// its images with recompressed copies.
			idCardFrontInfo.setCardImage(compressBitmap(idCardOcrRequest.getFrontImage()));
			idCardFrontInfo.setFaceImage(compressBitmap(idCardOcrRequest.getFaceImage()));

			zqEngineCallback.notifyIDCardFrontResult(ErrorCode.SUCCESS.getCode(),
					ErrorCode.SUCCESS.getErrorDesp(),
					ErrorCode.SUCCESS.getErrorDetail(),
					zqTraceId,
					idCardFrontInfo);

			((ZQOcrActivity) mContext).afterIdCardServiceFront(idCardFrontInfo,true,"", "");
		} catch (Exception ex) {
			ZQLog.w(TAG, ex.getMessage(),ex);
		}
	}

	@Override
	public void notifyRecognizeFrontFail(String zqTraceId, String code, String errorMessage) {
		IDCardFrontInfo idCardFrontInfo = new IDCardFrontInfo();
		try {
			lastErrorMessage = String.format("%s:%s",code, errorMessage);
			if ( code.equals(ApiErrorCode.EXPIRED_ORDER_ID.getCode())) {
				((ZQOcrActivity) mContext).notifyUserTimeout(true, true, false,code);
			} else {
				((ZQOcrActivity) mContext).afterIdCardServiceFront(idCardFrontInfo, false, code, errorMessage);
			}
		} catch (Exception ex) {
			ZQLog.w(TAG, ex.getMessage(),ex);
		}
	}

	@Override
	public void notifyDetectBackSuccess(String zqTraceId) {
		IDCardBackInfo idCardBackInfo = new IDCardBackInfo();
		// The back side carries only the card image, and as on the front, compression happens
		// before the try.
		idCardBackInfo.setCardImage(compressBitmap(idCardOcrRequest.getBackImage()));
		try {
			zqEngineCallback.notifyIDCardBackResult(ErrorCode.SUCCESS.getCode(),
					ErrorCode.SUCCESS.getErrorDesp(),
					ErrorCode.SUCCESS.getErrorDetail(),
					zqTraceId,
					idCardBackInfo);

			((ZQOcrActivity) mContext).afterIdCardServiceBack(idCardBackInfo,true,"", "");
		} catch (Exception ex) {
			ZQLog.w(TAG, ex.getMessage(),ex);
		}
	}

	@Override
	public void notifyDetectBackFail(String zqTraceId, String code, String errorMessage) {
		IDCardBackInfo idCardBackInfo = new IDCardBackInfo();
		try {
			lastErrorMessage = String.format("%s:%s",code, errorMessage);
			// Expired orders pass false as the second flag here, where the front-side handlers
			// pass true.
			if ( code.equals(ApiErrorCode.EXPIRED_ORDER_ID.getCode())) {
				((ZQOcrActivity) mContext).notifyUserTimeout(true, false, false,code);
			} else {
				((ZQOcrActivity) mContext).afterIdCardServiceBack(idCardBackInfo, false, code, errorMessage);
			}
		} catch (Exception ex) {
			ZQLog.w(TAG, ex.getMessage(),ex);
		}
	}

	@Override
	public void notifyRecognizeBackSuccess(String zqTraceId, IDCardBackInfo idCardBackInfo) {
		idCardBackInfo.setCardImage(compressBitmap(idCardOcrRequest.getBackImage()));
		try {
			zqEngineCallback.notifyIDCardBackResult(ErrorCode.SUCCESS.getCode(),
					ErrorCode.SUCCESS.getErrorDesp(),
					ErrorCode.SUCCESS.getErrorDetail(),
					zqTraceId,
					idCardBackInfo);

			((ZQOcrActivity) mContext).afterIdCardServiceBack(idCardBackInfo,true,"", "");
		} catch (Exception ex) {
			ZQLog.w(TAG, ex.getMessage(),ex);
		}
	}

	@Override
	public void notifyRecognizeBackFail(String zqTraceId, String code, String errorMessage) {
		IDCardBackInfo idCardBackInfo = new IDCardBackInfo();
		try {
			lastErrorMessage = String.format("%s:%s",code, errorMessage);
			if ( code.equals(ApiErrorCode.EXPIRED_ORDER_ID.getCode())) {
				((ZQOcrActivity) mContext).notifyUserTimeout(true, false, false,code);
			} else {
				((ZQOcrActivity) mContext).afterIdCardServiceBack(idCardBackInfo, false, code, errorMessage);
			}
		} catch (Exception ex) {
			ZQLog.w(TAG, ex.getMessage(),ex);
		}
	}

	/*
	 * 返回最后一个错误描述
	 * */
	public static String getLastErrorMessage() {
		return lastErrorMessage;
	}

	/**
	 * Re-encodes the bitmap as JPEG at quality 60 and decodes the bytes back. The result keeps its
	 * pixel size but loses alpha and some detail, and a null bitmap throws NullPointerException.
	 */
	private Bitmap compressBitmap(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
		byte[] bytes = baos.toByteArray();
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
