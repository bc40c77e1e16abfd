/*
 * OCR operation modes are built from bit flags: front detect 1, front recognize mask 2, back
 * detect 16, back recognize mask 32. Each combined constant is a sum of these, and because the
 * flags do not overlap the sum equals a bitwise OR; for example FRONT_RECOGNIZE is 1+2=3 and
 * BACK_RECOGNIZE is 16+32=48. The static checkValid* methods each accept a different subset of
 * mode values and throw ParamInvalidException otherwise. An instance holds one mode plus display
 * options.
 */
package com.belleria.faceu.sdk.common.inf;

import com.belleria.faceu.sdk.common.inf.exception.ParamInvalidException;

/**
 * ocr操作
 */
public class IDCardOperation {

    /**
     * 身份证正面检测
     */
    public final static int FRONT_DETECT = 1;
    /**
     * 身份证正面识别标志位
     */
    public final static int FRONT_RECOGNIZE_MASK = 2;
    /**
     * 身份证正面检测+识别
     */
    public final static int FRONT_RECOGNIZE = FRONT_DETECT + FRONT_RECOGNIZE_MASK;

    /**
     * 国徽面检测
     */
    public final static int BACK_DETECT = 16;
    /**
     * 国徽面识别标志位
     */
    public final static int BACK_RECOGNIZE_MASK = 32;
    /**
     * 国徽面检测+识别
     */
    public final static int BACK_RECOGNIZE = BACK_DETECT + BACK_RECOGNIZE_MASK;

    /**
     * 正面识别+国徽面检测
     */
    public final static int FRONT_RECOGNIZE_BACK_DETECT = FRONT_RECOGNIZE+BACK_DETECT;

    /**
     * 正面检测+国徽面检测
     */
    public final static int FRONT_DETECT_BACK_DETECT = FRONT_DETECT + BACK_DETECT;

    /**
     * 正面识别+国徽面识别
     */
    public final static int FRONT_RECOGNIZE_BACK_RECOGNIZE = BACK_RECOGNIZE + FRONT_RECOGNIZE;

    /**
     * Defaults to 51 (48+3), meaning both sides detected and recognized. setMode does not validate
     * the value; only the static checks do.
     */
    private int mode = FRONT_RECOGNIZE_BACK_RECOGNIZE;

    /**
     * true:展示文本框
     */
    private boolean displayText = true;
    /**
     * 身份证号码是否允许修改
     */
    private boolean modifyIdNo = false;
    /**
     * 是否展示身份证头像
     */
    private boolean displayFaceImage = false;

    /**
     * 常用ocr操作检查
     *
     * @param operation
     * @throws ParamInvalidException
     */
    public static void checkValid(int operation) throws ParamInvalidException {
        // Accepts exactly 1, 3, 16, 48, 17, 19 and 51. Values such as 2 (a recognize mask without
        // detect) or 49 (front detect plus back recognize) throw.
        if (operation == FRONT_DETECT
                || operation == FRONT_RECOGNIZE
                || operation == BACK_DETECT
                || operation == BACK_RECOGNIZE
                || operation == FRONT_DETECT_BACK_DETECT
                || operation == FRONT_RECOGNIZE_BACK_DETECT
                || operation == FRONT_RECOGNIZE_BACK_RECOGNIZE) {
            //OK
        } else {
            throw new ParamInvalidException("不支持的ocr操作模式:" + operation);
        }
    }

    public static void checkValid5(int operation) throws ParamInvalidException {
        // Accepts 3, 19, 51, 16 and 48, so any mode with front detect alone (1 or 17) is rejected.
        if (operation == FRONT_RECOGNIZE
                || operation == FRONT_RECOGNIZE_BACK_DETECT
                || operation == FRONT_RECOGNIZE_BACK_RECOGNIZE
                || operation == BACK_DETECT
                || operation == BACK_RECOGNIZE
        ) {
            //OK
        } else {
            throw new ParamInvalidException("不支持的ocr操作模式:" + operation);
        }
    }
    public static void checkValidApiCloud(int operation) throws ParamInvalidException {
        // Accepts 3, 19, 51 and 48. Back detect alone (16) is rejected, while back detect paired
        // with front recognize (19) passes.
        if (
                  operation == FRONT_RECOGNIZE
                || operation == FRONT_RECOGNIZE_BACK_DETECT
                || operation == FRONT_RECOGNIZE_BACK_RECOGNIZE
                || operation == BACK_RECOGNIZE
        ){
            //OK
        } else {
            throw new ParamInvalidException("不支持的ocr操作模式:" + operation);
        }
    }
    public static void checkValidForAuth(int operation) throws ParamInvalidException {
        // Every accepted value (3, 19 or 51) includes front recognition, so both back-only modes
        // fail here.
        if (operation == FRONT_RECOGNIZE
                || operation == FRONT_RECOGNIZE_BACK_DETECT
                || operation == FRONT_RECOGNIZE_BACK_RECOGNIZE) {
            //OK
        } else {
            throw new ParamInvalidException("不支持的ocr操作模式:" + operation);
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * Stores any int; it is up to the caller to validate it through one of the static checks.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * 是否显示文本
     *
     * @return
     */
    public boolean isDisplayText() {
        return displayText;
    }

    /**
     * 设置是否显示文本
     *
     * @param displayText
     */
    public void setDisplayText(boolean displayText) {
        this.displayText = displayText;
    }

    public boolean isDisplayFaceImage() {
        return displayFaceImage;
    }

    /**
     * 设置是否展示身份证头像
     *
     * @param displayFaceImage
     */
    public void setDisplayFaceImage(boolean displayFaceImage) {
        this.displayFaceImage = displayFaceImage;
    }

    /**
     * 获取修改身份证号码允许标志
     *
     * @return
     */
    public boolean isModifyIdNo() {
        return modifyIdNo;
    }

    /**
     * 设置是否允许修改身份证号码
     *
     * @param modifyIdNo
     */
    public void setModifyIdNo(boolean modifyIdNo) {
        this.modifyIdNo = modifyIdNo;
    }


}
