/*
 * Carries every setting of one run from the engine to the screens as a Serializable bundle extra;
 * it has only getters and setters. The liveness screen reads the flow choice (auth, ocr_first),
 * the guide flag, the action count and set, the speaker and action-photo flags, the compare flags
 * and type, the real-auth flag, and the name and ID number. It also reads the keys and order id
 * for requests and for the close report. Because the object is serialized into the Bundle, each
 * screen gets its own copy, so a change made on one screen reaches the next only if the object is
 * put into the next Intent again.
 */
package com.belleria.faceu.sdk.common.model;

import java.io.Serializable;
import java.util.Set;

/**
 * Settings of one flow, handed from the engine to each screen under "specify_parms".
 */
public class SpecifyParms implements Serializable {

    private String appKey;
    /**
     * Passed with appKey to the liveness services and to the close report.
     */
    private String secretKey;
    private String notifyUrl;
    private String zqOrderId;
    private boolean auth;
    /**
     * Together with auth it picks the flow: auth without ocr_first means liveness runs first and
     * hands its photos to the OCR screen, while no auth means a liveness-only run.
     */
    private boolean ocr_first;
    private boolean needUserGuide;
    private boolean ocr_text_display;
    private boolean modifyIdNo;
    private boolean ocr_head_display;
    private int idCardOperation;
    private int actionNum;
    /**
     * The liveness screen copies this set into a list and draws actionNum entries from it, so
     * actionNum must not exceed its size; being a Set, it never repeats an action.
     */
    private Set<Integer> actions;
    private boolean mySaveActionImage;
    private boolean openSpeaker;
    private boolean compare;
    /**
     * Used only when compare is on in a liveness-only run, as the type of the stored outside face
     * image.
     */
    private int compareImageType;
    private boolean needFaceCompare;
    private boolean realAuth;
    private String name;
    /**
     * Sent with name in the auth liveness request when OCR came first.
     */
    private String id_no;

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

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getZqOrderId() {
        return zqOrderId;
    }

    public void setZqOrderId(String zqOrderId) {
        this.zqOrderId = zqOrderId;
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public boolean isOcr_first() {
        return ocr_first;
    }

    public void setOcr_first(boolean ocr_first) {
        this.ocr_first = ocr_first;
    }

    public boolean isNeedUserGuide() {
        return needUserGuide;
    }

    public void setNeedUserGuide(boolean needUserGuide) {
        this.needUserGuide = needUserGuide;
    }

    public boolean isOcr_text_display() {
        return ocr_text_display;
    }

    public void setOcr_text_display(boolean ocr_text_display) {
        this.ocr_text_display = ocr_text_display;
    }

    public boolean isModifyIdNo() {
        return modifyIdNo;
    }

    public void setModifyIdNo(boolean modifyIdNo) {
        this.modifyIdNo = modifyIdNo;
    }

    public boolean isOcr_head_display() {
        return ocr_head_display;
    }

    public void setOcr_head_display(boolean ocr_head_display) {
        this.ocr_head_display = ocr_head_display;
    }

    public int getIdCardOperation() {
        return idCardOperation;
    }

    public void setIdCardOperation(int idCardOperation) {
        this.idCardOperation = idCardOperation;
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

    public boolean isMySaveActionImage() {
        return mySaveActionImage;
    }

    public void setMySaveActionImage(boolean mySaveActionImage) {
        this.mySaveActionImage = mySaveActionImage;
    }

    public boolean isOpenSpeaker() {
        return openSpeaker;
    }

    public void setOpenSpeaker(boolean openSpeaker) {
        this.openSpeaker = openSpeaker;
    }

    public boolean isCompare() {
        return compare;
    }

    public void setCompare(boolean compare) {
        this.compare = compare;
    }

    public int getCompareImageType() {
        return compareImageType;
    }

    public void setCompareImageType(int compareImageType) {
        this.compareImageType = compareImageType;
    }

    public boolean isNeedFaceCompare() {
        return needFaceCompare;
    }

    public void setNeedFaceCompare(boolean needFaceCompare) {
        this.needFaceCompare = needFaceCompare;
    }

    public boolean isRealAuth() {
        return realAuth;
    }

    public void setRealAuth(boolean realAuth) {
        this.realAuth = realAuth;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId_no() {
        return id_no;
    }

    public void setId_no(String id_no) {
        this.id_no = id_no;
    }
}
