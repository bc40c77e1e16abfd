/*
 * Four request kinds, detect and recognize for the front and the back, each with a success and a
 * fail method. Every method gets the trace id; the fail methods also get a code and a message.
 */
package com.belleria.faceu.sdk.common.api;

import com.belleria.faceu.sdk.common.inf.IDCardBackInfo;
import com.belleria.faceu.sdk.common.inf.IDCardFrontInfo;

/**
 * Results of one ID card OCR request, one pair of methods per request type.
 */
public interface IdCardOcrCallback {

    void notifyDetectFrontSuccess(String zqTraceId);

    void notifyDetectFrontFail(String zqTraceId, String code, String errorMessage);

    void notifyRecognizeFrontSuccess(String zqTraceId, IDCardFrontInfo idCardFrontInfo);

    void notifyRecognizeFrontFail(String zqTraceId, String code, String errorMessage);

    void notifyDetectBackSuccess(String zqTraceId);

    void notifyDetectBackFail(String zqTraceId, String code, String errorMessage);

    void notifyRecognizeBackSuccess(String zqTraceId, IDCardBackInfo idCardBackInfo);

    void notifyRecognizeBackFail(String zqTraceId, String code, String errorMessage);
}
