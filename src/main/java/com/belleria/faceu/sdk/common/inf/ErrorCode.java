/*
 * Result codes sent to ZQEngineCallback. Each constant carries a numeric code, a description and a
 * detail text; CommonEngine passes getCode() and getErrorDesp() to notifyEngineError. The 2000xx
 * codes cover liveness results, the 9000xx codes cover parameter, network, auth, user and camera
 * problems, and 999999 is the catch-all processing error.
 */
package com.belleria.faceu.sdk.common.inf;

public enum ErrorCode {

    /**
     * 执行成功
     */
    SUCCESS(0,"执行成功","执行成功"),

    /**
     * 活体识别失败
     */
    LIVENESS_DETECT_RECOGNIZE_ERROR(200001,"活体识别失败","活体识别失败"),

    /**
     * 活体错误次数超限
     */
    USER_COUNTOUT(200002,"活体错误次数超限","活体错误次数超限"),

    /**
     * 参数无效
     */
    PARAM_INVALID(900001, "参数无效","参数无效"),

    /**
     * 无网络连接
     */
    NO_NETWORK(900002, "无网络连接","无网络连接"),

    /**
     * sdk授权失败
     */
    AUTH_ERROR(900003, "sdk授权失败","sdk授权失败"),

    /**
     * 用户取消
     */
    USER_CANCEL(900004,"用户取消","用户取消"),

    /**
     * 打开摄像头失败
     */
    CAMERA_ERROR(900005,"打开摄像头失败","打开摄像头失败"),

    /**
     * 用户操作超时
     */
    USER_TIMEOUT(900006,"用户操作超时","用户操作超时"),

    /**
     * 处理错误
     */
    PRO_ERROR(999999,"处理错误","处理错误");

    private Integer code;
    private String errorDesp;
    private String errorDetail;


    /**
     * All shown constants use this three-argument form. The two-argument form below copies the
     * description into the detail.
     */
    ErrorCode(Integer code,String errorDesp,String errorDetail){
        this.code = code;
        this.errorDesp = errorDesp;
        this.errorDetail = errorDetail;
    }

    ErrorCode(Integer code, String errorDesp) {
        this.code = code;
        this.errorDesp = errorDesp;
        this.errorDetail = errorDesp;
    }


    /**
     * errorDesp is used as the format string. The shown descriptions contain no format specifiers,
     * so String.format ignores any params and returns the description unchanged.
     */
    public String getErrMessage(Object... param) {
        return String.format(this.errorDesp, param);
    }

    public Integer getCode() {
        return code;
    }

    public String getErrorDesp() {
        return errorDesp;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
