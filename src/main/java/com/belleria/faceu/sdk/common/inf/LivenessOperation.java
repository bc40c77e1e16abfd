/*
 * Describes how a liveness check should run: how many actions to ask for and from which allowed
 * set, whether to beep, whether to return action photos, and whether to compare the face with a
 * supplied image of a given type. The instance fields are plain settings with defaults: three of
 * all four actions, speaker on, no action photos, no compare, and the ID card image type. The two
 * static checks validate such settings and report the first problem found as a
 * ParamInvalidException.
 */
package com.belleria.faceu.sdk.common.inf;

import android.graphics.Bitmap;

import com.belleria.faceu.sdk.common.inf.exception.ParamInvalidException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 活体操作
 */
public class LivenessOperation {

    /**
     * 眨眼
     */
    public final static int ACTION_BLINK = 1;
    /**
     * 张嘴
     */
    public final static int ACTION_OPEN_MOUTH = 2;
    /**
     * 点头
     */
    public final static int ACTION_NOD = 3;
    /**
     * 摇头
     */
    public final static int ACTION_SHAKE_HEAD = 4;

    /**
     * 对比图片类型：1 活体人脸，2 身份证人脸，3 水印人脸
     */
    public final static int IMAGE_TYPE_LIVE_FACE = 1;
    /**
     * The image types form the contiguous range 1 to 3, which checkCompareImageValid tests as a
     * range rather than as a list.
     */
    public final static int IMAGE_TYPE_ID_CARD_FACE = 2;
    public final static int IMAGE_TYPE_WATER_FACE = 3;

    //动作个数
    private int actionNum = 3;
    //可选动作
    private Set<Integer> actions = new HashSet<>(Arrays.asList(ACTION_BLINK, ACTION_OPEN_MOUTH, ACTION_NOD, ACTION_SHAKE_HEAD));
    //是否开启扬声器
    private boolean openSpeaker = true;
    //是否返回动作照片
    private boolean saveActionImage = false;
    //是否与对比图片比对
    private boolean compare = false;
    private Bitmap compareImage;
    private int compareImageType = IMAGE_TYPE_ID_CARD_FACE;

    /**
     * 检查动作：每个动作都要认识，动作个数在 1 与动作总数之间
     */
    public static void checkActionValid(int actionNum, Set<Integer> actions) throws ParamInvalidException {
        // This runs first, so the count test below, which compares against actions.size(), always
        // has at least one action.
        if (actions == null || actions.isEmpty()) {
            throw new ParamInvalidException("活体动作为空");
        }
        for (Integer action : actions) {
            // Valid actions are tested as the range 1..4, which relies on the four constants being
            // contiguous; a null element is caught before the comparisons unbox it.
            if (action == null || action < ACTION_BLINK || action > ACTION_SHAKE_HEAD) {
                throw new ParamInvalidException("不支持的活体动作:" + action);
            }
        }
        // The count is bounded by the number of distinct actions because the liveness screen draws
        // each prompted action once from the set; for example, 3 from {1, 2} fails.
        if (actionNum < 1 || actionNum > actions.size()) {
            throw new ParamInvalidException("活体动作个数无效:" + actionNum);
        }
    }

    /**
     * 检查对比图片
     */
    public static void checkCompareImageValid(Bitmap compareImage, int compareImageType) throws ParamInvalidException {
        // A recycled bitmap counts as missing because it can no longer be read.
        if (compareImage == null || compareImage.isRecycled()) {
            throw new ParamInvalidException("对比图片为空");
        }
        if (compareImageType < IMAGE_TYPE_LIVE_FACE || compareImageType > IMAGE_TYPE_WATER_FACE) {
            throw new ParamInvalidException("不支持的对比图片类型:" + compareImageType);
        }
    }

    public int getActionNum() {
        return actionNum;
    }

    public void setActionNum(int actionNum) {
        this.actionNum = actionNum;
    }

    public Set<Integer> getActions() {
        return actions;
    }

    public void setActions(Set<Integer> actions) {
        this.actions = actions;
    }

    public boolean isOpenSpeaker() {
        return openSpeaker;
    }

    public void setOpenSpeaker(boolean openSpeaker) {
        this.openSpeaker = openSpeaker;
    }

    public boolean isSaveActionImage() {
        return saveActionImage;
    }

    public void setSaveActionImage(boolean saveActionImage) {
        this.saveActionImage = saveActionImage;
    }

    public boolean isCompare() {
        return compare;
    }

    public void setCompare(boolean compare) {
        this.compare = compare;
    }

    public Bitmap getCompareImage() {
        return compareImage;
    }

    public void setCompareImage(Bitmap compareImage) {
        this.compareImage = compareImage;
    }

    public int getCompareImageType() {
        return compareImageType;
    }

    public void setCompareImageType(int compareImageType) {
        this.compareImageType = compareImageType;
    }
}
