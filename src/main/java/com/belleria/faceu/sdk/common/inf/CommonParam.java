/*
 * Holds the settings shared by every SDK call: context, app key, secret, trace id, notify URL,
 * extension info, the user-guide switch and the order id from authentication. checkParamValid
 * tests context, appKey and secretKey in that order and throws on the first missing one. The trace
 * id, notify URL, extension info and order id are not checked.
 */
package com.belleria.faceu.sdk.common.inf;

import android.content.Context;
import android.text.TextUtils;

import com.belleria.faceu.sdk.common.inf.exception.ParamInvalidException;

/**
 * 通用参数
 */
public class CommonParam {

    /**
     * Package-private, so code in this package can set these fields without the setters.
     */
    Context context;
    //应用密钥
    String appKey;
    //应用秘钥
    String secretKey;
    //客户自定义的订单号，可不填
    String traceId = "";
    //检测结果通知地址
    String notifyUrl;
    //扩展参数
    private String extensionInfo;
    //是否需要用户引导
    private boolean needUserGuide = true;
    //鉴权返回的订单号
    private String zqOrderId;

    /**
     * 检查参数
     *
     * @throws ParamInvalidException
     */
    public void checkParamValid() throws ParamInvalidException {
        // Each failure throws with a message naming the missing field. TextUtils.isEmpty treats
        // null and "" alike, so an empty key fails just as a missing one does.
        if (context == null) {
            throw new ParamInvalidException("context为空");
        }
        if (TextUtils.isEmpty(appKey)) {
            throw new ParamInvalidException("appKey为空");
        }
        if (TextUtils.isEmpty(secretKey)) {
            throw new ParamInvalidException("secretKey为空");
        }
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getExtensionInfo() {
        return extensionInfo;
    }

    public void setExtensionInfo(String extensionInfo) {
        this.extensionInfo = extensionInfo;
    }

    public boolean isNeedUserGuide() {
        return needUserGuide;
    }

    public void setNeedUserGuide(boolean needUserGuide) {
        this.needUserGuide = needUserGuide;
    }

    public String getZqOrderId() {
        return zqOrderId;
    }

    public void setZqOrderId(String zqOrderId) {
        this.zqOrderId = zqOrderId;
    }
}
