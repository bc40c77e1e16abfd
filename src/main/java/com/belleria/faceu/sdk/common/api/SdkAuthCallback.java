package com.belleria.faceu.sdk.common.api;

/**
 * Result of the sdk_auth request.
 */
public interface SdkAuthCallback {

    void notifyAuthSuccess(String zqOrderId);

    void notifyAuthFail(String errorCode, String errorMsg);
}
