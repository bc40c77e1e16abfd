/*
 * Reports a failure with code and message, or a success carrying the liveness score plus, by
 * overload, the similarity, the real-name verification fields, or both.
 */
package com.belleria.faceu.sdk.common.api;

/**
 * Results of one liveness request; the overload follows the fields the answer carries.
 */
public interface LivenessCallback {

    void notifyLivenessFail(String zqTraceId, String code, String errorMessage);

    void notifyLivenessSuccess(String zqTraceId, String livenessScore);

    void notifyLivenessSuccess(String zqTraceId, String livenessScore, String similarity);

    void notifyLivenessSuccess(String zqTraceId, String livenessScore, String verifyStatus, String reason, String reasonCode, String realAuthSimilarity);

    void notifyLivenessSuccess(String zqTraceId, String livenessScore, String similarity, String verifyStatus, String reason, String reasonCode, String realAuthSimilarity);
}
