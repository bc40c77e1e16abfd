/*
 * Front-side ID card result: six text fields plus a shrunken card photo and face crop. fromJson
 * requires the snake_case keys, with "id_no" for the number; toJSONObject writes camelCase keys
 * plus both bitmaps as Base64. The object owns both bitmaps. release() and recycleBitmap() recycle
 * the same two images, only in a different order.
 */
package com.belleria.faceu.sdk.common.inf;

import android.graphics.Bitmap;

import com.belleria.faceu.sdk.common.tool.BitmapUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 身份证个人信息
 */
public class IDCardFrontInfo implements Serializable {

    /**
     * 身份证号码
     */
    String idNo;
    /**
     * 姓名
     */
    String name;
    /**
     * 性别
     */
    String gender;
    /**
     * 生日
     */
    String birth;
    /**
     * 民族
     */
    String race;
    /**
     * 地址
     */
    String address;
    /**
     * 缩小版身份证正面照片
     */
    Bitmap cardImage;
    /**
     * 缩小版证件人脸照片
     */
    Bitmap faceImage;

    /**
     * All six keys are required, since getString throws JSONException on any missing one. Both
     * bitmaps stay null until their setters are called.
     */
    public static IDCardFrontInfo fromJson(JSONObject jsonObject) throws JSONException {
        IDCardFrontInfo idCardFrontInfo = new IDCardFrontInfo();
        idCardFrontInfo.address = jsonObject.getString("address");
        idCardFrontInfo.birth = jsonObject.getString("birth");
        idCardFrontInfo.gender = jsonObject.getString("gender");
        idCardFrontInfo.idNo = jsonObject.getString("id_no");
        idCardFrontInfo.race = jsonObject.getString("race");
        idCardFrontInfo.name = jsonObject.getString("name");
        return idCardFrontInfo;
    }

    public String getIdNo() {
        return idNo;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getRace() {
        return race;
    }

    public void setRace(String race) {
        this.race = race;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Bitmap getCardImage() {
        return cardImage;
    }

    public void setCardImage(Bitmap cardImage) {
        this.cardImage = cardImage;
    }

    public Bitmap getFaceImage() {
        return faceImage;
    }

    public void setFaceImage(Bitmap faceImage) {
        this.faceImage = faceImage;
    }

    /**
     * Each bitmap is checked separately, so a null or already-recycled face image does not stop
     * the card image from being recycled.
     */
    public void release() {
        if(this.cardImage != null && !this.cardImage.isRecycled()){
            this.cardImage.recycle();
        }
        if(this.faceImage != null && !this.faceImage.isRecycled()){
            this.faceImage.recycle();
        }
    }

    /**
     * Leaves out both bitmaps but includes the text fields, the ID number and name among them.
     */
    @Override
    public String toString() {
        return "IDCardFrontInfo{" +
                "idNo=" + idNo +
                ", name=" + name +
                ", gender=" + gender +
                ", birth=" + birth +
                ", race=" + race +
                ", address=" + address +
                '}';
    }

    /**
     * 导出成json对象
     *
     * @return
     * @throws JSONException
     */
    public JSONObject toJSONObject() throws JSONException {
        // "id_no" from fromJson comes out here as "idNo"; the other text keys keep the same
        // spelling in both directions.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("idNo", idNo);
        jsonObject.put("address", address);
        jsonObject.put("birth", birth);
        jsonObject.put("gender", gender);
        jsonObject.put("race", race);
        jsonObject.put("faceImage", BitmapUtil.bitmapToBase64(faceImage));
        jsonObject.put("cardImage", BitmapUtil.bitmapToBase64(cardImage));
        return jsonObject;
    }

    /**
     * Same effect as release(), recycling the face image first.
     */
    public void recycleBitmap() {
        if (this.faceImage != null && !this.faceImage.isRecycled()) {
            this.faceImage.recycle();
        }
        if (this.cardImage != null && !this.cardImage.isRecycled()) {
            this.cardImage.recycle();
        }
    }

}
