/*
 * Runs ID card OCR through FaceidAsyncTask instead of the parent's IDCardOcrAsyncTask and adds the
 * isRealAuth flag; results still arrive at the inherited IDCardService callbacks, because the task
 * is handed this service.
 */
package com.belleria.faceu.sdk.common.service;

import android.content.Context;

import com.belleria.faceu.sdk.common.api.FaceidAsyncTask;
import com.belleria.faceu.sdk.common.api.IdCardOcrRequest;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;

public class FaceidIDCardService extends IDCardService {

	private boolean isRealAuth;

	public FaceidIDCardService(ZQEngineCallback zqEngineCallback, int runEnv, String appKey, String secretKey,
			boolean isRealAuth, IdCardOcrRequest idCardOcrRequest) throws Exception {
		super(zqEngineCallback, runEnv, appKey, secretKey, idCardOcrRequest);
		this.isRealAuth = isRealAuth;
	}

	@Override
	public void invokeIDCardOcrAsyncTask(Context context) {
		mContext = context;
		// mContext must be set before the task starts, since the inherited callbacks cast it to
		// reach the activity.
		FaceidAsyncTask faceidAsyncTask = new FaceidAsyncTask(context, runEnv, appKey, secretKey, isRealAuth, idCardOcrRequest, this);
		faceidAsyncTask.execute();
	}

}
