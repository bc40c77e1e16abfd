/*
 * Back-side ID card result. fromJson reads the snake_case keys "issued_by" and "valid_date";
 * toJSONObject writes camelCase keys plus the card image as Base64, so its output cannot be fed
 * back into fromJson. The object owns its bitmap. release() and recycleBitmap() do the same thing,
 * and after either the image can no longer be drawn or exported.
 */
package com.belleria.faceu.sdk.common.inf;

import android.graphics.Bitmap;

import com.belleria.faceu.sdk.common.tool.BitmapUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 身份证反面信息
 */
public class IDCardBackInfo implements Serializable {


    /**
     * 签发机关
     */
    String issuedBy;
    /**
     * 有效期
     */
    String validDate;

    /**
     * 身份证照片
     */
    Bitmap cardImage;


    /**
     * getString throws JSONException when a key is absent, so both keys are required. cardImage
     * stays null until setCardImage is called.
     */
    public static IDCardBackInfo fromJson(JSONObject jsonObject) throws JSONException {
        IDCardBackInfo idCardBackInfo = new IDCardBackInfo();
        idCardBackInfo.issuedBy = jsonObject.getString("issued_by");
        idCardBackInfo.validDate = jsonObject.getString("valid_date");
        return idCardBackInfo;
    }

    public String getIssuedBy() {
        return issuedBy;
    }

    public void setIssuedBy(String issuedBy) {
        this.issuedBy = issuedBy;
    }

    public String getValidDate() {
        return validDate;
    }

    public void setValidDate(String validDate) {
        this.validDate = validDate;
    }


    public Bitmap getCardImage() {
        return cardImage;
    }

    public void setCardImage(Bitmap cardImage) {
        this.cardImage = cardImage;
    }

    /**
     * The null and isRecycled guards make repeated calls harmless.
     */
    public void release() {
        if(this.cardImage != null && !this.cardImage.isRecycled()){
            this.cardImage.recycle();
        }
    }

    /**
     * Leaves out the bitmap and prints only the two text fields.
     */
    @Override
    public String toString() {
        return "IDCardBackInfo{" +
                "issuedBy=" + issuedBy +
                ", validDate=" + validDate +
                '}';
    }

    /**
     * 导出成json对象
     *
     * @return
     * @throws JSONException
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("issuedBy", issuedBy);
        jsonObject.put("validDate", validDate);
        // Key names differ from fromJson: "issuedBy" here versus "issued_by" there.
        jsonObject.put("cardImage", BitmapUtil.bitmapToBase64(cardImage));
        return jsonObject;
    }
    public void recycleBitmap() {
        if (this.cardImage != null && !this.cardImage.isRecycled()) {
            this.cardImage.recycle();
        }
    }
}
