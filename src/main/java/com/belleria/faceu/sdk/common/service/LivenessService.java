/*
 * Checks the liveness settings, starts an asynchronous liveness task and turns its outcome into a
 * LivenessCompareInfo for the host's ZQEngineCallback, plus a call to whichever of three
 * activities mContext is. invokeLivenessAsyncTask must run before any callback, since it stores
 * that context. The success overloads differ only in which extra score and verification fields
 * they parse from strings. Each one attaches a recompressed face image and the request's action
 * images, notifies the engine callback and then the activity. A failure either signals a timeout
 * for an expired order or reports a recognize error to both listeners.
 */
package com.belleria.faceu.sdk.common.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.api.ApiErrorCode;
import com.belleria.faceu.sdk.common.api.LivenessAsyncTask;
import com.belleria.faceu.sdk.common.api.LivenessCallback;
import com.belleria.faceu.sdk.common.api.LivenessRequest;
import com.belleria.faceu.sdk.common.inf.ErrorCode;
import com.belleria.faceu.sdk.common.inf.LivenessCompareInfo;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;
import com.belleria.faceu.sdk.common.ui.ZQCardInfoActivity;
import com.belleria.faceu.sdk.common.ui.ZQFaceLivenessActivity;
import com.belleria.faceu.sdk.common.ui.ZQOcrActivity;

import java.io.ByteArrayOutputStream;

public class LivenessService implements LivenessCallback {
	private String TAG = LivenessService.class.getSimpleName();
	protected Context mContext;
	ZQEngineCallback zqEngineCallback;
	int runEnv;
	String appKey;
	String secretKey;

	public LivenessService(ZQEngineCallback zqEngineCallback, int runEnv,
						   String appKey, String secretKey,
						   String zqTraceId, LivenessRequest livenessRequest) throws Exception {
		// Every argument is checked before a field is set, and runEnv must lie in 1..3. zqTraceId
		// must be non-empty here, but the callbacks use the trace id passed to them.
		if (zqEngineCallback == null ||
				(runEnv < 1) || (runEnv > 3) ||
				appKey == null || appKey.isEmpty() ||
				secretKey == null || secretKey.isEmpty() ||
				zqTraceId == null || zqTraceId.isEmpty() ||
				livenessRequest == null) {
			throw new Exception("参数错误");
		}

		this.appKey = appKey;
		this.zqEngineCallback = zqEngineCallback;
		this.runEnv = runEnv;
		this.secretKey = secretKey;

		this.livenessRequest = livenessRequest;
	}

	/**
	 * Set by the constructor, and every success path reads its images back, so they must still be
	 * present when the task reports.
	 */
	LivenessRequest livenessRequest;


	/**
	 * 发起异步活体检测任务
	 */
	public void invokeLivenessAsyncTask(Context context) {
		mContext = context;

		// Passing this as the callback routes the task's outcome to the notify methods below.
		LivenessAsyncTask livenessAsyncTask = new LivenessAsyncTask(context,this.runEnv,this.appKey,this.secretKey,this.livenessRequest,this);
		livenessAsyncTask.execute();
	}

	@Override
	public void notifyLivenessFail(String zqTraceId, String code, String errorMessage) {
		try {
			// There is no else here. A network error shows the toast and then continues to the
			// check below, so it is also reported as a recognize error to both listeners.
			if (code.equals(ApiErrorCode.NET_ERROR.getCode())){
				Toast.makeText(mContext,"网络异常，请确认您的网络", Toast.LENGTH_SHORT).show();
			}
			if (code.equals(ApiErrorCode.EXPIRED_ORDER_ID.getCode())) {
				// An expired order only calls notifyUserTimeout with all flags false on the
				// matching activity, and the engine callback is not called. A context of any other
				// type gets nothing.
				if (mContext instanceof ZQFaceLivenessActivity) {
					((ZQFaceLivenessActivity) mContext).notifyUserTimeout(false, false, false,code);
				} else if (mContext instanceof ZQOcrActivity){
					((ZQOcrActivity) mContext).notifyUserTimeout(false, false, false,code);
				} else if (mContext instanceof ZQCardInfoActivity){
					((ZQCardInfoActivity) mContext).notifyUserTimeout(false, false, false,code);
				}
			} else {
				// The failure report carries an empty LivenessCompareInfo and the raw message as
				// detail; String.format turns a null message into "null".
				LivenessCompareInfo livenessCompareInfo = new LivenessCompareInfo();
				zqEngineCallback.notifyLivenessCompareResult(ErrorCode.LIVENESS_DETECT_RECOGNIZE_ERROR.getCode(),
						ErrorCode.LIVENESS_DETECT_RECOGNIZE_ERROR.getErrorDesp(),
						String.format("%s", errorMessage),
						zqTraceId,
						livenessCompareInfo);

				// The checks try ZQFaceLivenessActivity first, then ZQOcrActivity, then
				// ZQCardInfoActivity, and a context that matches none is skipped silently.
				if (mContext instanceof ZQFaceLivenessActivity) {
					((ZQFaceLivenessActivity) mContext).afterLivenessService(false, code);
				} else if (mContext instanceof ZQOcrActivity){
					((ZQOcrActivity) mContext).afterLivenessService(false, code);
				} else if (mContext instanceof ZQCardInfoActivity){
					((ZQCardInfoActivity) mContext).afterLivenessService(false, code);
				}
			}
		} catch (Exception ex) {
			ZQLog.w(TAG, ex.getMessage(),ex);
		}
	}

	@Override
	public void notifyLivenessSuccess(String zqTraceId, String livenessScore) {
		try {
			LivenessCompareInfo livenessCompareInfo = new LivenessCompareInfo();
			// Float.valueOf throws on a null or non-numeric score such as "0.9x". The catch then
			// logs it and neither listener is told.
			livenessCompareInfo.setLivenessScore(Float.valueOf(livenessScore));
			livenessCompareInfo.setFaceImage(compressBitmap(livenessRequest.getLivenessImage()));
			// The action images are passed on as the request holds them, without recompression.
			livenessCompareInfo.setActionImages(livenessRequest.getActionImage());
			// The engine callback comes before the activity, so if the activity call throws, the
			// host has already been notified.
			zqEngineCallback.notifyLivenessCompareResult(ErrorCode.SUCCESS.getCode(),
					ErrorCode.SUCCESS.getErrorDesp(),
					ErrorCode.SUCCESS.getErrorDetail(),
					zqTraceId,
					livenessCompareInfo);

			if (mContext instanceof ZQFaceLivenessActivity) {
				((ZQFaceLivenessActivity) mContext).afterLivenessService(true, "");
			} else if (mContext instanceof ZQOcrActivity){
				((ZQOcrActivity) mContext).afterLivenessService(true, "");
			} else if (mContext instanceof ZQCardInfoActivity){
				((ZQCardInfoActivity) mContext).afterLivenessService(true, "");
			}
		} catch (Exception ex) {
			ZQLog.w(TAG, ex.getMessage(),ex);
		}
	}

	@Override
	public void notifyLivenessSuccess(String zqTraceId, String livenessScore, String similarity) {
		try {
			LivenessCompareInfo livenessCompareInfo = new LivenessCompareInfo();
			livenessCompareInfo.setLivenessScore(Float.valueOf(livenessScore));
			// Same path as the two-argument overload, plus a similarity value that is parsed the
			// same way.
			livenessCompareInfo.setSimilarity(Float.valueOf(similarity));
			livenessCompareInfo.setFaceImage(compressBitmap(livenessRequest.getLivenessImage()));
			livenessCompareInfo.setActionImages(livenessRequest.getActionImage());
			zqEngineCallback.notifyLivenessCompareResult(ErrorCode.SUCCESS.getCode(),
					ErrorCode.SUCCESS.getErrorDesp(),
					ErrorCode.SUCCESS.getErrorDetail(),
					zqTraceId,
					livenessCompareInfo);

			if (mContext instanceof ZQFaceLivenessActivity) {
				((ZQFaceLivenessActivity) mContext).afterLivenessService(true, "");
			} else if (mContext instanceof ZQOcrActivity){
				((ZQOcrActivity) mContext).afterLivenessService(true, "");
			} else if (mContext instanceof ZQCardInfoActivity){
				((ZQCardInfoActivity) mContext).afterLivenessService(true, "");
			}
		} catch (Exception ex) {
			ZQLog.w(TAG, ex.getMessage(),ex);
		}
	}

	@Override
	public void notifyLivenessSuccess(String zqTraceId, String livenessScore, String verifyStatus, String reason,String reasonCode, String realAuthSimilarity) {
		try {
			LivenessCompareInfo livenessCompareInfo = new LivenessCompareInfo();
			livenessCompareInfo.setLivenessScore(Float.valueOf(livenessScore));
			// verifyStatus and reasonCode go through Integer.valueOf, so a decimal string such as
			// "1.0" throws and is logged like any other parse error.
			livenessCompareInfo.setVerifyStatus(Integer.valueOf(verifyStatus));
			livenessCompareInfo.setReason(reason);
			livenessCompareInfo.setReasonCode(Integer.valueOf(reasonCode));
			livenessCompareInfo.setRealAuthSimilarity(Float.valueOf(realAuthSimilarity));
			livenessCompareInfo.setFaceImage(compressBitmap(livenessRequest.getLivenessImage()));
			livenessCompareInfo.setActionImages(livenessRequest.getActionImage());
			zqEngineCallback.notifyLivenessCompareResult(ErrorCode.SUCCESS.getCode(),
					ErrorCode.SUCCESS.getErrorDesp(),
					ErrorCode.SUCCESS.getErrorDetail(),
					zqTraceId,
					livenessCompareInfo);

			if (mContext instanceof ZQFaceLivenessActivity) {
				((ZQFaceLivenessActivity) mContext).afterLivenessService(true, "");
			} else if (mContext instanceof ZQOcrActivity){
				((ZQOcrActivity) mContext).afterLivenessService(true, "");
			} else if (mContext instanceof ZQCardInfoActivity){
				((ZQCardInfoActivity) mContext).afterLivenessService(true, "");
			}
		} catch (Exception ex) {
			ZQLog.w(TAG, ex.getMessage(),ex);
		}
	}

	@Override
	public void notifyLivenessSuccess(String zqTraceId, String livenessScore, String similarity, String verifyStatus, String reason, String reasonCode, String realAuthSimilarity) {
		try {
			LivenessCompareInfo livenessCompareInfo = new LivenessCompareInfo();
			livenessCompareInfo.setLivenessScore(Float.valueOf(livenessScore));
			// Combines both earlier overloads: the similarity plus the verification fields. Each
			// is parsed before any callback, so one bad string stops the whole report.
			livenessCompareInfo.setSimilarity(Float.valueOf(similarity));
			livenessCompareInfo.setVerifyStatus(Integer.valueOf(verifyStatus));
			livenessCompareInfo.setReason(reason);
			livenessCompareInfo.setReasonCode(Integer.valueOf(reasonCode));
			livenessCompareInfo.setRealAuthSimilarity(Float.valueOf(realAuthSimilarity));
			livenessCompareInfo.setFaceImage(compressBitmap(livenessRequest.getLivenessImage()));
			livenessCompareInfo.setActionImages(livenessRequest.getActionImage());
			zqEngineCallback.notifyLivenessCompareResult(ErrorCode.SUCCESS.getCode(),
					ErrorCode.SUCCESS.getErrorDesp(),
					ErrorCode.SUCCESS.getErrorDetail(),
					zqTraceId,
					livenessCompareInfo);

			if (mContext instanceof ZQFaceLivenessActivity) {
				((ZQFaceLivenessActivity) mContext).afterLivenessService(true, "");
			} else if (mContext instanceof ZQOcrActivity){
				((ZQOcrActivity) mContext).afterLivenessService(true, "");
			} else if (mContext instanceof ZQCardInfoActivity){
				((ZQCardInfoActivity) mContext).afterLivenessService(true, "");
			}
		} catch (Exception ex) {
			ZQLog.w(TAG, ex.getMessage(),ex);
		}
	}

	/**
	 * The same quality-60 JPEG round trip as in IDCardService: pixel size is kept, while alpha and
	 * some detail are lost. Here a null bitmap throws inside the callers' try.
	 */
	private Bitmap compressBitmap(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
		byte[] bytes = baos.toByteArray();
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

}
