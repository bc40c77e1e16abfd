package com.belleria.faceu.sdk.common.api;

/**
 * Error codes of the cloud API; the SDK makes NET_ERROR, SERVER_EXCEPTION and UNKNOWN_ERROR
 * itself when no usable answer arrives.
 */
public enum ApiErrorCode {

    UNKNOWN_ERROR("100000", "未知错误"),

    EXPIRED_ORDER_ID("100001", "订单已过期"),

    NET_ERROR("100002", "网络异常"),

    SERVER_EXCEPTION("100003", "服务器异常");

    private String code;
    private String errMessage;

    ApiErrorCode(String code, String errMessage) {
        this.code = code;
        this.errMessage = errMessage;
    }

    public String getCode() {
        return code;
    }

    public String getErrMessage() {
        return errMessage;
    }
}
