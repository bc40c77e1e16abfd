/*
 * Holds one liveness or real-person verification answer, filled through setters, and turns it into
 * JSON for the result callback. toJSONObject builds on livenessToJSONObject and adds the
 * verification fields, so the liveness-only export is a subset of the full one. Images go out as
 * Base64 JPEG text through BitmapUtil. Call recycleBitmap only after any export, because a
 * recycled bitmap can no longer be compressed.
 */
package com.belleria.faceu.sdk.common.inf;

import android.graphics.Bitmap;

import com.belleria.faceu.sdk.common.tool.BitmapUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活体检测结果; a field the answer did not carry stays null and is left out of the JSON.
 */
public class LivenessCompareInfo {

    //活体分数
    private Float livenessScore;
    //相似度
    private Float similarity;
    //真人认证结果
    private Integer verifyStatus;
    private String reason;
    private Integer reasonCode;
    private Float realAuthSimilarity;
    //活体照片
    private Bitmap faceImage;
    //动作照片
    private Bitmap[] actionImages;

    public void setLivenessScore(Float livenessScore) {
        this.livenessScore = livenessScore;
    }

    public void setSimilarity(Float similarity) {
        this.similarity = similarity;
    }

    public void setVerifyStatus(Integer verifyStatus) {
        this.verifyStatus = verifyStatus;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setReasonCode(Integer reasonCode) {
        this.reasonCode = reasonCode;
    }

    public void setRealAuthSimilarity(Float realAuthSimilarity) {
        this.realAuthSimilarity = realAuthSimilarity;
    }

    public void setFaceImage(Bitmap faceImage) {
        this.faceImage = faceImage;
    }

    public void setActionImages(Bitmap[] actionImages) {
        this.actionImages = actionImages;
    }

    /**
     * 认证结果导出成json对象
     */
    public JSONObject toJSONObject() throws JSONException {
        // Starting from the liveness part means both exports share the same score, similarity and
        // image keys.
        JSONObject jsonObject = livenessToJSONObject();
        jsonObject.put("verifyStatus", verifyStatus);
        jsonObject.put("reason", reason);
        jsonObject.put("reasonCode", reasonCode);
        jsonObject.put("realAuthSimilarity", realAuthSimilarity);
        return jsonObject;
    }

    /**
     * 活体结果导出成json对象
     */
    public JSONObject livenessToJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("livenessScore", livenessScore);
        jsonObject.put("similarity", similarity);
        jsonObject.put("faceImage", BitmapUtil.bitmapToBase64(faceImage));
        // The actionImages key appears only when an array was set; an empty array gives an empty
        // JSON list.
        if (actionImages != null) {
            JSONArray images = new JSONArray();
            for (Bitmap actionImage : actionImages) {
                // Each action image is compressed in array order, so the JSON list follows the
                // order of actionImages.
                images.put(BitmapUtil.bitmapToBase64(actionImage));
            }
            jsonObject.put("actionImages", images);
        }
        return jsonObject;
    }

    public void recycleBitmap() {
        // The isRecycled checks make repeated calls harmless, and null slots in the action array
        // are skipped.
        if (faceImage != null && !faceImage.isRecycled()) {
            faceImage.recycle();
        }
        if (actionImages != null) {
            for (Bitmap actionImage : actionImages) {
                if (actionImage != null && !actionImage.isRecycled()) {
                    actionImage.recycle();
                }
            }
        }
    }
}
