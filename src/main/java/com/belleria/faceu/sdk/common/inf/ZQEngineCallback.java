package com.belleria.faceu.sdk.common.inf;

/**
 * SDK结果回调
 */
public interface ZQEngineCallback {

    /**
     * 在发生SDK错误时回调
     */
    void notifyEngineError(int resultCode, String resultMessage, String resultDetail);

    /**
     * OCR正面结果
     */
    void notifyIDCardFrontResult(int resultCode, String resultMessage, String resultDetail, String zqOrderId,
                                 IDCardFrontInfo idCardFrontInfo);

    /**
     * OCR反面结果
     */
    void notifyIDCardBackResult(int resultCode, String resultMessage, String resultDetail, String zqOrderId,
                                IDCardBackInfo idCardBackInfo);

    /**
     * 修改姓名/身份证号码后的结果
     */
    void notifyIDCardFrontModifyResult(int resultCode, String resultMessage, String resultDetail, String zqOrderId,
                                       String newName, String newIdNo);

    /**
     * 活体检测结果
     */
    void notifyLivenessCompareResult(int resultCode, String resultMessage, String resultDetail, String zqOrderId,
                                     LivenessCompareInfo livenessCompareInfo);
}
