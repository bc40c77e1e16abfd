/*
 * Runs liveness detection through FaceidAsyncTask instead of the parent's LivenessAsyncTask and
 * adds an isRealAuth flag; outcomes arrive at the inherited LivenessService callbacks, because the
 * task is handed this service.
 */
package com.belleria.faceu.sdk.common.service;

import android.content.Context;

import com.belleria.faceu.sdk.common.api.FaceidAsyncTask;
import com.belleria.faceu.sdk.common.api.LivenessRequest;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;

public class FaceidLivenessService extends LivenessService {
	private boolean isRealAuth;

	public FaceidLivenessService(ZQEngineCallback zqEngineCallback, int runEnv, String appKey, String secretKey,
								 boolean isRealAuth, String zqTraceId, LivenessRequest livenessRequest) throws Exception {
		super(zqEngineCallback, runEnv, appKey, secretKey, zqTraceId, livenessRequest);
		this.isRealAuth = isRealAuth;
	}

	@Override
	public void invokeLivenessAsyncTask(Context context) {
		mContext = context;
		// Storing mContext first matters because the inherited callbacks use it to pick which
		// activity to notify.
		FaceidAsyncTask faceidAsyncTask = new FaceidAsyncTask(context, runEnv, appKey, secretKey, isRealAuth, livenessRequest, this);
		faceidAsyncTask.execute();
	}
}
