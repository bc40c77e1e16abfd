/*
 * Carries the inputs of one liveness request: order id, command string, last-step flag, the live
 * capture and an optional reference face image with its type, plus name, id number and action
 * frames. All of these are set and read through plain accessors.
 */
package com.belleria.faceu.sdk.common.api;

import android.graphics.Bitmap;

public class LivenessRequest {

    String orderId;

    String name, id_no;

    String commands;

    /**
     * Optional; LivenessAsyncTask checks it for null to decide whether to send it and to expect a
     * similarity score.
     */
    Bitmap faceImage = null;

    /**
     * Only sent when faceImage is set; otherwise it stays at the int default of 0 and is not used.
     */
    int faceImageType;

    Bitmap livenessImage = null;

    Bitmap[] actionImage = null;

    boolean isLastStep;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setCommands(String commands) {
        this.commands = commands;
    }

    public void setFaceImage(Bitmap compareImage) {
        this.faceImage = compareImage;
    }

    public void setFaceImageType(int compareImageType) {
        this.faceImageType = compareImageType;
    }

    public void setLivenessImage(Bitmap livenessImage) {
        this.livenessImage = livenessImage;
    }

    public void setLastStep(boolean lastStep) {
        isLastStep = lastStep;
    }

    public void setActionImage(Bitmap[] actionImage) {
        this.actionImage = actionImage;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getCommands() {
        return commands;
    }

    public Bitmap getFaceImage() {
        return faceImage;
    }

    public int getFaceImageType() {
        return faceImageType;
    }

    public Bitmap getLivenessImage() {
        return livenessImage;
    }

    public Bitmap[] getActionImage() {
        return actionImage;
    }

    public String getId_no() {
        return id_no;
    }

    public void setId_no(String id_no) {
        this.id_no = id_no;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLastStep() {
        return isLastStep;
    }

    /**
     * Prints only order id, commands and last-step flag, leaving out the name, id number and
     * images.
     */
    @Override
    public String toString() {
        return "LivenessRequest{" +
                "orderId=" + orderId + ", " +
                "commands=" + commands + ", " +
                "isLastStep=" + (isLastStep ? "true" : "false") + '}';
    }
}
