/*
 * Base for engines: validation helpers that each either return true or report an ErrorCode through
 * ZQEngineCallback.notifyEngineError and return false, so callers only test the boolean. Any
 * exception thrown by the callback while reporting is logged and swallowed. The static runEnv is
 * shared across all instances; setRunEnv changes it, and checkSdkAuth reads it each time it builds
 * an auth task. A typical order is checkEngine, then the operation checks, then checkSdkAuth, with
 * doSdkAuthFailed used to report an auth failure.
 */
package com.belleria.faceu.sdk.common.inf;

import android.content.Context;
import android.graphics.Bitmap;

import com.belleria.faceu.sdk.common.ZQLog;
import com.belleria.faceu.sdk.common.api.SdkAuthAsyncTask;
import com.belleria.faceu.sdk.common.api.SdkAuthCallback;
import com.belleria.faceu.sdk.common.inf.exception.NetworkException;
import com.belleria.faceu.sdk.common.inf.exception.ParamInvalidException;
import com.belleria.faceu.sdk.common.inf.exception.PermissionException;
import com.belleria.faceu.sdk.common.tool.AppUtils;

import java.util.Set;

/**
 * 基础引擎
 */
public class CommonEngine {

    String TAG = CommonEngine.class.getSimpleName();

    /**
     * Static, so one setRunEnv call affects every engine and every later auth task.
     */
    private static int runEnv = 3;
    public static ZQEngineCallback zqEngineCallback;

    /**
     * 检查通用参数
     *
     * @param commonParam
     * @param callback
     * @throws ParamInvalidException
     */
    protected void checkCommonParamValid(CommonParam commonParam, ZQEngineCallback callback) throws ParamInvalidException {
        // These null checks run before commonParam.checkParamValid(), so a null argument becomes a
        // ParamInvalidException (reported as PARAM_INVALID) rather than a NullPointerException.
        if (commonParam == null) {
            throw new ParamInvalidException("commonParam为空");
        }
        if (callback == null) {
            throw new ParamInvalidException("callback为空");
        }
        commonParam.checkParamValid();
    }

    /**
     * 检查权限,即将废弃
     *
     * @param context
     */
    @Deprecated
    protected void checkCameraPermission(Context context) throws PermissionException {

    }

    /**
     * 检查网络
     *
     * @param context
     * @throws NetworkException
     */
    protected void checkNetwork(Context context) throws NetworkException {
        // Turns a missing connection into NetworkException, which checkEngine reports as
        // NO_NETWORK.
        if (!AppUtils.isNetworkConnected(context)) {
            throw new NetworkException("无网络连接");
        }
    }



    /**
     * 请求网络鉴权
     *
     * @param commonParam
     * @param sdk_params
     * @param authCallback
     */
    protected void checkSdkAuth(CommonParam commonParam, String serviceCode, String sdk_params, SdkAuthCallback authCallback) {
        // Runs asynchronously and returns nothing; the outcome arrives only through authCallback.
        // runEnv is read here, when the task is created, so a later setRunEnv does not change a
        // task that has already started. commonParam must be non-null, which checkEngine verifies
        // first.
        SdkAuthAsyncTask sdkAuthAsyncTask = new SdkAuthAsyncTask(commonParam.context, getRunEnv(), commonParam.appKey, commonParam.secretKey, serviceCode, commonParam.traceId, commonParam.notifyUrl, sdk_params, authCallback);
        sdkAuthAsyncTask.execute();
    }

    /**
     * sdk鉴权失败需要做的处理
     *
     * @param errorCode 错误码
     * @param msg      错误信息
     * @param callback 结果回调
     */
    protected void doSdkAuthFailed(String errorCode, String msg, ZQEngineCallback callback) {
        // The errorCode argument appears only in this log line. The callback always receives
        // AUTH_ERROR's own code and description, with msg passed as the detail.
        ZQLog.w(TAG, String.format("鉴权失败[%s:%s]", errorCode, msg));
        try {
            // Catching Throwable keeps a failing callback from escaping this failure handler.
            callback.notifyEngineError(ErrorCode.AUTH_ERROR.getCode(), ErrorCode.AUTH_ERROR.getErrorDesp(), msg);
        } catch (Throwable ee) {
            ZQLog.w(TAG, ee.getMessage(), ee);
        }
    }

    /**
     * 检查引擎状态
     *
     * @param commonParam
     * @param callback
     * @return
     */
    protected boolean checkEngine(CommonParam commonParam, ZQEngineCallback callback) {
        // Checks run in order (parameters, permission, network) and the first failure stops the
        // rest. Example: a null callback throws ParamInvalidException; the catch then calls
        // notifyEngineError on null, and the resulting NullPointerException is caught by the inner
        // Throwable catch, so the method still returns false.
        try {
            checkCommonParamValid(commonParam, callback);
            checkCameraPermission(commonParam.getContext());
            checkNetwork(commonParam.getContext());
        } catch (ParamInvalidException e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                callback.notifyEngineError(ErrorCode.PARAM_INVALID.getCode(), ErrorCode.PARAM_INVALID.getErrorDesp(), e.getMessage());
            } catch (Throwable ee) {
                ZQLog.w(TAG, e.getMessage(), e);
            }
            return false;
        } catch (PermissionException e) {
            ZQLog.w(TAG, e.getMessage(), e);
            return false;
        } catch (NetworkException e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                callback.notifyEngineError(ErrorCode.NO_NETWORK.getCode(), ErrorCode.NO_NETWORK.getErrorDesp(), e.getMessage());
            } catch (Throwable ee) {
                ZQLog.w(TAG, ee.getMessage(), ee);
            }
            return false;
        } catch (Exception e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                callback.notifyEngineError(ErrorCode.PRO_ERROR.getCode(), ErrorCode.PRO_ERROR.getErrorDesp(), e.getMessage());
            } catch (Throwable ee) {
                ZQLog.w(TAG, ee.getMessage(), ee);
            }
            return false;
        }
        return true;
    }

    /**
     * 检查ocr的操作类型
     *
     * @param useType
     * @param operation
     * @param callback
     * @return
     */
    protected boolean checkIDcardOpertion(int useType, int operation, ZQEngineCallback callback) {
        // useType selects the rule set: 0 uses checkValid (seven modes), 1 uses checkValidForAuth
        // (three), and any other value, negatives included, uses checkValidApiCloud (four).
        // Example: useType 1 with operation 16 (back detect only) is rejected and reported as
        // PARAM_INVALID.
        try {
            if (useType == 0) {
                IDCardOperation.checkValid(operation);
            } else if (useType == 1) {
                IDCardOperation.checkValidForAuth(operation);
            } else {
                IDCardOperation.checkValidApiCloud(operation);
            }

        } catch (ParamInvalidException e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                callback.notifyEngineError(ErrorCode.PARAM_INVALID.getCode(), ErrorCode.PARAM_INVALID.getErrorDesp(), e.getMessage());
            } catch (Throwable ee) {
                ZQLog.w(TAG, e.getMessage(), e);
            }
            return false;
        } catch (Exception e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                callback.notifyEngineError(ErrorCode.PRO_ERROR.getCode(), ErrorCode.PRO_ERROR.getErrorDesp(), e.getMessage());
            } catch (Throwable ee) {
                ZQLog.w(TAG, ee.getMessage(), ee);
            }
            return false;
        }
        return true;
    }

    /**
     * 检查活体操作
     *
     * @param livenessOperation
     * @param callback
     * @return
     */
    protected boolean checkLivenessOperation(LivenessOperation livenessOperation, ZQEngineCallback callback) {
        // The compare image is checked only if the actions pass, so at most one error reaches the
        // callback.
        boolean checkOk = checkLivenessOperation(livenessOperation.getActionNum(), livenessOperation.getActions(), callback);
        if (checkOk) {
            checkOk = checkCompareImageValid(livenessOperation.isCompare(), livenessOperation.getCompareImage(), livenessOperation.getCompareImageType(), callback);
        }
        return checkOk;
    }

    /**
     * 检查是否是有效的活体识别动作
     *
     * @param actionNum
     * @param actions
     * @param callback
     * @return
     */
    protected boolean checkLivenessOperation(int actionNum, Set<Integer> actions, ZQEngineCallback callback) {
        try {
            LivenessOperation.checkActionValid(actionNum, actions);
        } catch (ParamInvalidException e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                callback.notifyEngineError(ErrorCode.PARAM_INVALID.getCode(), ErrorCode.PARAM_INVALID.getErrorDesp(), e.getMessage());
            } catch (Throwable ee) {
                ZQLog.w(TAG, e.getMessage(), e);
            }
            return false;
        } catch (Exception e) {
            ZQLog.w(TAG, e.getMessage(), e);
            try {
                callback.notifyEngineError(ErrorCode.PRO_ERROR.getCode(), ErrorCode.PRO_ERROR.getErrorDesp(), e.getMessage());
            } catch (Throwable ee) {
                ZQLog.w(TAG, ee.getMessage(), ee);
            }
            return false;
        }
        return true;
    }

    /**
     * 检查对比图片是否有效
     *
     * @param isCompare        是否要对比
     * @param compareImage     人脸图片
     * @param compareImageType 图片类型
     * @param callback         检查结果回调
     * @return
     */
    protected boolean checkCompareImageValid(boolean isCompare, Bitmap compareImage, int compareImageType, ZQEngineCallback callback) {
        // When isCompare is false, the image and type are ignored and the check passes, even if
        // the image is null.
        if (isCompare) {
            try {
                LivenessOperation.checkCompareImageValid(compareImage, compareImageType);
            } catch (ParamInvalidException e) {
                ZQLog.w(TAG, e.getMessage(), e);
                try {
                    callback.notifyEngineError(ErrorCode.PARAM_INVALID.getCode(), ErrorCode.PARAM_INVALID.getErrorDesp(), e.getMessage());
                } catch (Throwable ee) {
                    ZQLog.w(TAG, ee.getMessage(), ee);
                }
                return false;
            } catch (Exception e) {
                ZQLog.w(TAG, e.getMessage(), e);
                try {
                    callback.notifyEngineError(ErrorCode.PRO_ERROR.getCode(), ErrorCode.PRO_ERROR.getErrorDesp(), e.getMessage());
                } catch (Throwable ee) {
                    ZQLog.w(TAG, ee.getMessage(), ee);
                }
                return false;
            }
        }
        return true;
    }


    /**
     * 设置运行环境
     *
     * @param env 运行环境
     */
    public static void setRunEnv(int env) {
        // Stores the value without any range check.
        runEnv = env;
    }

    /**
     * 获取运行环境
     *
     * @return
     */
    public static int getRunEnv() {
        return runEnv;
    }
}
