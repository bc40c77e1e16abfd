/*
 * Bridges a JavaScript page to face-verification engines. Each jsmethod_ start clears the stored
 * results and records a run mode in mMode (1 OCR, 2 liveness, 3 full auth). It then reads shared
 * parameters into mCommonParam, keeps the calling context and starts an engine with this object as
 * its callback. The engines report back through the ZQEngineCallback methods. These keep
 * intermediate ID-card results in fields and, depending on mMode and the operation settings, send
 * one combined JSON success to the saved context. Every failure is sent through errorCallback, and
 * because results live in fields, a new start discards the previous run's data.
 */
package com.belleria.faceu.sdk.inf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.belleria.faceu.sdk.common.inf.CommonParam;
import com.belleria.faceu.sdk.common.inf.ErrorCode;
import com.belleria.faceu.sdk.common.inf.IDCardBackInfo;
import com.belleria.faceu.sdk.common.inf.IDCardFrontInfo;
import com.belleria.faceu.sdk.common.inf.IDCardOperation;
import com.belleria.faceu.sdk.common.inf.LivenessCompareInfo;
import com.belleria.faceu.sdk.common.inf.LivenessOperation;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;
import com.belleria.faceu.sdk.common.tool.AppUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiCloudAuthEngine extends UZModule implements ZQEngineCallback {

    //运行模式 1.ocr模式，2.活体模式，3.认证模式
    private int mMode;

    /**
     * Rebuilt by creatOcrOperation on each OCR or auth start; the OCR callbacks read its mode and
     * display flag to decide whether they answer the page themselves.
     */
    private IDCardOperation mIdCardOperation;

    /**
     * Rebuilt by creatLivenessOperation on each liveness or auth start; jsmethod_startLiveness
     * then adds its compare settings to this same object.
     */
    private LivenessOperation mLivenessOperation;

    private CommonParam mCommonParam;

    /**
     * Context of the most recent start call; every success and error is sent here, and nothing is
     * sent once onClean has set it to null.
     */
    private UZModuleContext uzModuleContext;

    /**
     * Filled by the ID-card callbacks and read by later callbacks of the same run, so that a back,
     * modify or liveness answer can also carry the data stored earlier.
     */
    private IDCardFrontInfo idCardFrontInfo = null;
    private IDCardBackInfo idCardBackInfo = null;
    private LivenessCompareInfo livenessCompareInfo = null;


    /**
     * Edited name and ID number from notifyIDCardFrontModifyResult, kept so the liveness answer in
     * auth mode can include them; only jsmethod_startAuth resets them.
     */
    private String newName = null;
    private String newIdNo = null;

    /**
     * Foreground activity looked up by creatCommonParms; when it is null the start stops with a
     * program error.
     */
    private Activity currentActivity = null;

    public ApiCloudAuthEngine(UZWebView webView) {
        super(webView);
    }

    /**
     * 执行认证流程
     */
    public void jsmethod_startAuth(UZModuleContext moduleContext) {
        // Every stored result is cleared before the run so that its callbacks never send data left
        // from an earlier run.
        mMode = 3;
        idCardFrontInfo = null;
        idCardBackInfo = null;
        livenessCompareInfo = null;
        newName = null;
        newIdNo = null;
        // 公共参数获取
        if (creatCommonParms(moduleContext)) {
            // 创建ai认证引擎
            AuthEngine mAuthEngine = new AuthEngine();
            // OCR操作参数获取
            creatOcrOperation(moduleContext);
            // OCR是否优先
            boolean isOcrFirst = true;
            // optString gives an empty string for a missing key, so the flag is read only when
            // given: absent keeps true, while the text false turns it off.
            if (!moduleContext.optString("isOcrFirst").isEmpty()) {
                isOcrFirst = moduleContext.optBoolean("isOcrFirst");
            }
            // 活体操作参数获取
            creatLivenessOperation(moduleContext);
            // 是否是真人认证
            boolean realAuth = false;
            // 是否需要身份证照片与活体检测对比
            boolean isNeedFaceCompare = true;
            // realAuth defaults to false and isNeedFaceCompare to true; only the real-auth start
            // receives the compare flag, so with realAuth absent or false the flag is read but not
            // used.
            if (moduleContext.optJSONObject("livenessOperation") != null) {
                JSONObject livenessOperationJson = moduleContext.optJSONObject("livenessOperation");
                if (!livenessOperationJson.optString("realAuth").isEmpty()) {
                    realAuth = livenessOperationJson.optBoolean("realAuth");
                }
                // 是否需要身份证照片与活体检测对比
                if (!livenessOperationJson.optString("isNeedFaceCompare").isEmpty()) {
                    isNeedFaceCompare = livenessOperationJson.optBoolean("isNeedFaceCompare");
                }
            }
            // Only the engine start is guarded here; an exception from it becomes a PRO_ERROR
            // error callback with an empty order id.
            try {
                // 开始认证流程
                if (realAuth) { // 真人认证
                    mAuthEngine.startRealAuth(mCommonParam, isOcrFirst, isNeedFaceCompare, mIdCardOperation, mLivenessOperation, this);
                } else {
                    mAuthEngine.startAuth(mCommonParam, isOcrFirst, mIdCardOperation, mLivenessOperation, this);
                }
            } catch (Exception e) {
                errorCallback(ErrorCode.PRO_ERROR.getCode(), ErrorCode.PRO_ERROR.getErrorDesp(), ErrorCode.PRO_ERROR.getErrorDetail(), "");
            }
        }
    }

    /**
     * 执行活体检测流程
     */
    public void jsmethod_startLiveness(UZModuleContext moduleContext) {
        // Mode 2 makes notifyLivenessCompareResult answer with the liveness-only JSON form; the
        // edited name and number are not cleared here because they are read only in auth mode.
        mMode = 2;
        idCardFrontInfo = null;
        idCardBackInfo = null;
        livenessCompareInfo = null;
        // 公共参数获取
        if (creatCommonParms(moduleContext)) {
            // 创建活体检测引擎
            ApiCloudLivenessEngine mLivenessEngine = new ApiCloudLivenessEngine();
            // 活体操作参数获取
            creatLivenessOperation(moduleContext);
            // This must run after creatLivenessOperation, which replaces mLivenessOperation.
            // Calling it later would drop the compare settings set here.
            if (moduleContext.optJSONObject("livenessOperation") != null) {
                JSONObject livenessOperationJson = moduleContext.optJSONObject("livenessOperation");
                // isCompare defaults to true, so comparison stays on unless the page sends false.
                boolean mIsCompare = true;
                if (!livenessOperationJson.optString("isCompare").isEmpty()) {
                    mIsCompare = livenessOperationJson.optBoolean("isCompare");
                }
                mLivenessOperation.setCompare(mIsCompare);
                // The compare image arrives as Base64 text and is decoded by base64ToBitmap;
                // without the key no compare image is set.
                if (!livenessOperationJson.optString("compareImage").isEmpty()) {
                    mLivenessOperation.setCompareImage(base64ToBitmap(livenessOperationJson.optString("compareImage")));
                }
                // 对比图片类型：1 活体人脸，3 水印人脸，其余为 2
                int mCompareImageType = LivenessOperation.IMAGE_TYPE_ID_CARD_FACE;
                if (!livenessOperationJson.optString("compareImageType").isEmpty()) {
                    // Matching is exact and case-sensitive: IMAGE_TYPE_LIVE_FACE and
                    // IMAGE_TYPE_WATER_FACE pick their types, while any other non-empty text falls
                    // back to the ID-card face type, the same as a missing key.
                    if("IMAGE_TYPE_LIVE_FACE".equals(livenessOperationJson.optString("compareImageType"))){
                        mCompareImageType = LivenessOperation.IMAGE_TYPE_LIVE_FACE;
                    }else if("IMAGE_TYPE_WATER_FACE".equals(livenessOperationJson.optString("compareImageType"))){
                        mCompareImageType = LivenessOperation.IMAGE_TYPE_WATER_FACE;
                    }else {
                        mCompareImageType = LivenessOperation.IMAGE_TYPE_ID_CARD_FACE;
                    }
                }
                mLivenessOperation.setCompareImageType(mCompareImageType);
            }
            try {
                // 开始活体检测流程
                mLivenessEngine.startLiveness(mCommonParam, mLivenessOperation, this);
            } catch (Exception e) {
                errorCallback(ErrorCode.PRO_ERROR.getCode(), ErrorCode.PRO_ERROR.getErrorDesp(), ErrorCode.PRO_ERROR.getErrorDetail(), "");
            }
        }
    }

    /**
     * 执行OCR识别流程
     */
    public void jsmethod_startOcr(UZModuleContext moduleContext) {
        // Mode 1 lets the OCR callbacks send the answer themselves, since no liveness step
        // follows.
        mMode = 1;
        idCardFrontInfo = null;
        idCardBackInfo = null;
        livenessCompareInfo = null;
        // 公共参数获取
        if (creatCommonParms(moduleContext)) {
            // 创建ocr识别引擎
            ApiCloudOcrEngine mOcrEngine = new ApiCloudOcrEngine();
            // OCR操作参数获取
            creatOcrOperation(moduleContext);
            try {
                // 开始OCR识别流程
                mOcrEngine.startOCR(mCommonParam, mIdCardOperation, this);
            } catch (Exception e) {
                errorCallback(ErrorCode.PRO_ERROR.getCode(), ErrorCode.PRO_ERROR.getErrorDesp(), ErrorCode.PRO_ERROR.getErrorDetail(), "");
            }
        }
    }

    /**
     * 公共参数获取
     */
    private boolean creatCommonParms(UZModuleContext moduleContext) {
        // The context is saved before the activity check so that even the error sent for a missing
        // activity reaches this caller.
        uzModuleContext = moduleContext;
        // 应用密钥
        String appKey = moduleContext.optString("appKey");
        // 应用秘钥
        String secretKey = moduleContext.optString("secretKey");
        // 检测结果通知地址
        String notifyUrl = moduleContext.optString("notifyUrl");
        // 扩展参数，可根据实际业务需要设置
        String extensionInfo = moduleContext.optString("extensionInfo");
        // 客户自定义的订单号
        String traceId = moduleContext.optString("traceId");
        // 是否需要动作引导指示，默认true 需要引导
        boolean needUserGuide = true;
        // A missing key keeps the default true; checking the string first separates absence from
        // an explicit false.
        if (!moduleContext.optString("needUserGuide").isEmpty()) {
            needUserGuide = moduleContext.optBoolean("needUserGuide");
        }
        mCommonParam = new CommonParam();
        // A fresh CommonParam is made for every start; with no foreground activity the method
        // sends PRO_ERROR and returns false, and the caller then starts no engine.
        currentActivity = AppUtils.getCurrentActivity();
        if (currentActivity != null) {
            mCommonParam.setContext(currentActivity);
            mCommonParam.setAppKey(appKey);
            mCommonParam.setSecretKey(secretKey);
            mCommonParam.setNotifyUrl(notifyUrl);
            mCommonParam.setExtensionInfo(extensionInfo);
            mCommonParam.setTraceId(traceId);
            mCommonParam.setNeedUserGuide(needUserGuide);
            return true;
        } else {
            errorCallback(ErrorCode.PRO_ERROR.getCode(), ErrorCode.PRO_ERROR.getErrorDesp(), ErrorCode.PRO_ERROR.getErrorDetail(), "");
            return false;
        }
    }

    /**
     * OCR操作参数获取
     */
    private void creatOcrOperation(UZModuleContext moduleContext) {
        // 创建一个OCR操作
        mIdCardOperation = new IDCardOperation();
        // Without an idCardOperation object the defaults of the new IDCardOperation are kept
        // unchanged.
        if (moduleContext.optJSONObject("idCardOperation") != null) {
            JSONObject idCardOperationJson = moduleContext.optJSONObject("idCardOperation");
            // 以下设置可根据实际业务设置，未识别的模式按 FRONT_RECOGNIZE_BACK_RECOGNIZE 处理
            String mode = idCardOperationJson.optString("mode");
            // equalsIgnoreCase makes the names case-insensitive, so front_recognize also matches;
            // an empty or unknown mode takes the front-then-back default.
            if (mode.equalsIgnoreCase("FRONT_RECOGNIZE")) {
                // 只正面识别
                mIdCardOperation.setMode(IDCardOperation.FRONT_RECOGNIZE);
            } else if (mode.equalsIgnoreCase("FRONT_RECOGNIZE_BACK_DETECT")) {
                // 正面识别 反面检测
                mIdCardOperation.setMode(IDCardOperation.FRONT_RECOGNIZE_BACK_DETECT);
            } else if (mode.equalsIgnoreCase("FRONT_RECOGNIZE_BACK_RECOGNIZE")) {
                // 正面识别 反面识别
                mIdCardOperation.setMode(IDCardOperation.FRONT_RECOGNIZE_BACK_RECOGNIZE);
            } else if (mode.equalsIgnoreCase("BACK_RECOGNIZE")) {
                // 只反面识别
                mIdCardOperation.setMode(IDCardOperation.BACK_RECOGNIZE);
            } else {
                // 默认 先正面识别 再反面识别
                mIdCardOperation.setMode(IDCardOperation.FRONT_RECOGNIZE_BACK_RECOGNIZE);
            }
            // Each boolean is set only when its key is present, otherwise the operation keeps its
            // own default.
            if (!idCardOperationJson.optString("modifyIdNo").isEmpty()) {
                // 是否需要修改身份证人像号
                mIdCardOperation.setModifyIdNo(idCardOperationJson.optBoolean("modifyIdNo"));
            }
            if (!idCardOperationJson.optString("displayText").isEmpty()) {
                // 是否在对应的文本框显示结果
                mIdCardOperation.setDisplayText(idCardOperationJson.optBoolean("displayText"));
            }
            if (!idCardOperationJson.optString("displayFaceImage").isEmpty()) {
                // 是否在人像面部抠图框展示人像面部照片
                mIdCardOperation.setDisplayFaceImage(idCardOperationJson.optBoolean("displayFaceImage"));
            }
        }
    }

    /**
     * 活体操作参数获取
     */
    private void creatLivenessOperation(UZModuleContext moduleContext) {
        // 创建一个活体操作
        mLivenessOperation = new LivenessOperation();
        // When livenessOperation is missing, the new operation keeps all its defaults, including
        // its action-image setting; saving action images is switched off only when the object is
        // present.
        if (moduleContext.optJSONObject("livenessOperation") != null) {
            // optInt returns 0 for a missing actionNum, so 0 leaves the default action count in
            // place.
            JSONObject livenessOperationJson = moduleContext.optJSONObject("livenessOperation");
            // 以下设置可根据实际业务设置
            if(livenessOperationJson.optInt("actionNum") != 0) {
                // 录制视频时所需要做的动作个数
                mLivenessOperation.setActionNum(livenessOperationJson.optInt("actionNum"));
            }
            if (!livenessOperationJson.optString("openSpeaker").isEmpty()) {
                // 是否开启扬声器，播放动作引导语及录制成功的声音
                mLivenessOperation.setOpenSpeaker(livenessOperationJson.optBoolean("openSpeaker"));
            }
            if (!livenessOperationJson.optString("actions").isEmpty()) {
                // 录制视频时所需要做的动作，以逗号分隔
                String[] actions = livenessOperationJson.optString("actions").split(",");
                // Example: "1, 2,2" splits and trims to 1, 2, 2, and the set keeps {1, 2}, so
                // duplicates collapse and order is not kept; Integer.parseInt throws
                // NumberFormatException on a non-numeric entry.
                Set<Integer> actionsSet = new HashSet<>();
                for (String action : actions
                ) {
                    actionsSet.add(Integer.parseInt(action.trim())) ;
                }
                mLivenessOperation.setActions(actionsSet);
            }
            // 不存储活体过程抓拍照片
            mLivenessOperation.setSaveActionImage(false);
        }
    }


    /**
     * Decodes unwrapped Base64 into bytes and then into an image; BitmapFactory returns null when
     * the bytes are not a decodable image, and malformed Base64 makes Base64.decode throw
     * IllegalArgumentException.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }


    /**
     * 在发生SDK错误时回调
     *
     * @param resultCode    错误码
     * @param resultMessage 错误信息
     * @param resultDetail  错误细节
     */
    @Override
    public void notifyEngineError(int resultCode, String resultMessage, String resultDetail) {
        // Engine-level errors carry no order id, so an empty one is sent to the page.
        errorCallback(resultCode, resultMessage, resultDetail, "");
    }

    /**
     * OCR操作成功的回调 正面
     *
     * @param resultCode     结果码
     * @param resultMessage  结果信息
     * @param resultDetail   错误细节
     * @param zqOrderId      订单号
     * @param idCardFrontInfo OCR正面结果
     */
    @Override
    public void notifyIDCardFrontResult(int resultCode, String resultMessage, String resultDetail, String zqOrderId,
                                        IDCardFrontInfo idCardFrontInfo) {
        // A non-success code ends this run's answer with an error; on success the front data is
        // stored for later callbacks.
        if (resultCode != ErrorCode.SUCCESS.getCode()) {
            errorCallback(resultCode, resultMessage, resultDetail, zqOrderId);
        } else {
            this.idCardFrontInfo = idCardFrontInfo;
            // The front result is sent directly only in OCR mode with front-only recognition and
            // display off; in every other case it waits in the field for a later callback that
            // bundles it.
            if (mMode == 1 && mIdCardOperation.getMode() == IDCardOperation.FRONT_RECOGNIZE && !mIdCardOperation.isDisplayText()) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("zqOrderId", zqOrderId);
                    if (this.idCardFrontInfo != null) {
                        ret.put("idCardFrontInfo", this.idCardFrontInfo.toJSONObject());
                        // The bitmap is recycled only after toJSONObject has built the output.
                        this.idCardFrontInfo.recycleBitmap();
                    }
                    if (uzModuleContext != null) {
                        uzModuleContext.success(ret, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * OCR操作成功的回调 反面
     *
     * @param resultCode    结果码
     * @param resultMessage 结果信息
     * @param resultDetail  错误细节
     * @param zqOrderId     订单号
     * @param idCardBackInfo OCR反面结果
     */
    @Override
    public void notifyIDCardBackResult(int resultCode, String resultMessage, String resultDetail, String zqOrderId,
                                       IDCardBackInfo idCardBackInfo) {
        if (resultCode != ErrorCode.SUCCESS.getCode()) {
            errorCallback(resultCode, resultMessage, resultDetail, zqOrderId);
        } else {
            this.idCardBackInfo = idCardBackInfo;
            // In OCR mode with display off, the back result ends the run and also carries any
            // stored front data, so a front-then-back scan answers once here; with display on,
            // only the modify callback answers in OCR mode.
            if (mMode == 1 && !mIdCardOperation.isDisplayText()) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("zqOrderId", zqOrderId);
                    if (idCardFrontInfo != null) {
                        ret.put("idCardFrontInfo", idCardFrontInfo.toJSONObject());
                        idCardFrontInfo.recycleBitmap();
                    }
                    if (this.idCardBackInfo != null) {
                        ret.put("idCardBackInfo", this.idCardBackInfo.toJSONObject());
                        this.idCardBackInfo.recycleBitmap();
                    }
                    if (uzModuleContext != null) {
                        uzModuleContext.success(ret, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 修改身份证人像面姓名/身份证号码后的回调
     *
     * @param resultCode    结果码
     * @param resultMessage 结果信息
     * @param resultDetail  错误细节
     * @param zqOrderId     订单号
     * @param newName       修改后的姓名
     * @param newIdNo       修改后的身份证号码
     */
    @Override
    public void notifyIDCardFrontModifyResult(int resultCode, String resultMessage, String resultDetail, String zqOrderId,
                                              String newName, String newIdNo) {
        if (resultCode != ErrorCode.SUCCESS.getCode()) {
            errorCallback(resultCode, resultMessage, resultDetail, zqOrderId);
        } else {
            this.newName = newName;
            this.newIdNo = newIdNo;
            // In OCR mode the edit ends the run with every stored piece; in auth mode the edited
            // values are only kept for the liveness answer.
            if (mMode == 1) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("zqOrderId", zqOrderId);
                    if (idCardFrontInfo != null) {
                        ret.put("idCardFrontInfo", idCardFrontInfo.toJSONObject());
                        idCardFrontInfo.recycleBitmap();
                    }
                    if (idCardBackInfo != null) {
                        ret.put("idCardBackInfo", idCardBackInfo.toJSONObject());
                        idCardBackInfo.recycleBitmap();
                    }
                    if (this.newName != null) {
                        ret.put("newName", this.newName);
                    }
                    if (this.newIdNo != null) {
                        ret.put("newIdNo", this.newIdNo);
                    }
                    if (uzModuleContext != null) {
                        uzModuleContext.success(ret, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 活体操作成功后的回调
     *
     * @param resultCode          结果码
     * @param resultMessage       结果信息
     * @param resultDetail        错误细节
     * @param zqOrderId           订单号
     * @param livenessCompareInfo 活体检测结果
     */
    @Override
    public void notifyLivenessCompareResult(int resultCode, String resultMessage, String resultDetail, String zqOrderId,
                                            LivenessCompareInfo livenessCompareInfo) {
        if (resultCode != ErrorCode.SUCCESS.getCode()) {
            errorCallback(resultCode, resultMessage, resultDetail, zqOrderId);
        } else {
            // Auth mode merges the stored ID-card data, any edited values and the full compare
            // info, while liveness mode sends only the livenessToJSONObject form.
            if (mMode == 3) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("zqOrderId", zqOrderId);
                    if (idCardFrontInfo != null) {
                        ret.put("idCardFrontInfo", idCardFrontInfo.toJSONObject());
                        idCardFrontInfo.recycleBitmap();
                    }
                    if (idCardBackInfo != null) {
                        ret.put("idCardBackInfo", idCardBackInfo.toJSONObject());
                        idCardBackInfo.recycleBitmap();
                    }
                    if (newName != null) {
                        ret.put("newName", newName);
                    }
                    if (newIdNo != null) {
                        ret.put("newIdNo", newIdNo);
                    }
                    ret.put("livenessCompareInfo", livenessCompareInfo.toJSONObject());
                    livenessCompareInfo.recycleBitmap();
                    if (uzModuleContext != null) {
                        uzModuleContext.success(ret, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("zqOrderId", zqOrderId);
                    ret.put("livenessCompareInfo", livenessCompareInfo.livenessToJSONObject());
                    livenessCompareInfo.recycleBitmap();
                    if (uzModuleContext != null) {
                        uzModuleContext.success(ret, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 失败回调
     *
     * @param resultCode    结果码
     * @param resultMessage 结果信息
     * @param resultDetail  错误细节
     * @param zqOrderId     订单号
     */
    protected void errorCallback(int resultCode, String resultMessage, String resultDetail, String zqOrderId) {
        // Every error in this class reaches the page through this method, as one JSON object
        // holding code, message, detail and order id.
        JSONObject err = new JSONObject();
        try {
            err.put("resultCode", resultCode);
            err.put("resultMessage", resultMessage);
            err.put("resultDetail", resultDetail);
            err.put("zqOrderId", zqOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The error is built even if a put fails, so the JS side always gets an error callback
        // while the page is still there.
        if (uzModuleContext != null) {
            uzModuleContext.error(null, err, true);
        }
    }

    /**
     * 获取SDK版本号
     */
    public void jsmethod_getVersion(UZModuleContext moduleContext) {
        // Answers the caller's own context rather than the stored one, so it works without any run
        // having been started.
        JSONObject ret = new JSONObject();
        try {
            ret.put("version", "v3.2-20190228.001");
            moduleContext.success(ret, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onClean() {
        // After cleanup the stored context is gone, so later engine callbacks find it null and
        // send nothing.
        if(uzModuleContext != null) {
            uzModuleContext = null;
        }
    }
}
