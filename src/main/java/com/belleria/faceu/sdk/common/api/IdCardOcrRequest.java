/*
 * Holds the inputs of one ID-card request: an order id, a comma-separated command string, front
 * and last-step flags, and up to three bitmaps. These are filled through setters and read back
 * through the image getters and toString. The static parseCommands maps a command string to one of
 * the REQUEST_TYPE codes, so the command constants and the type codes must stay paired.
 */
package com.belleria.faceu.sdk.common.api;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.List;

public class IdCardOcrRequest {

    public static final String COMMAND_ID_CARD_FRONT_DETECT = "id_card_front_detect";

    public static final String COMMAND_ID_CARD_FRONT_OCR = "id_card_front_ocr";

    public static final String COMMAND_ID_CARD_BACK_DETECT = "id_card_back_detect";

    public static final String COMMAND_ID_CARD_BACK_OCR = "id_card_back_ocr";

    public static final int REQUEST_TYPE_ID_CARD_FRONT_DETECT = 1;

    public static final int REQUEST_TYPE_ID_CARD_FRONT_OCR = 2;

    public static final int REQUEST_TYPE_ID_CARD_BACK_DETECT = 3;

    public static final int REQUEST_TYPE_ID_CARD_BACK_OCR = 4;

    String orderId;

    String commands;

    boolean isFront;

    Bitmap frontImage = null;

    Bitmap backImage = null;

    Bitmap faceImage = null;

    boolean isLastStep;

    /**
     * Splits on commas and trims each token, then checks in a fixed priority: front OCR, back OCR,
     * front detect, back detect. The first match wins, and 0 means nothing matched. Example: "
     * id_card_front_detect , id_card_back_ocr " gives 4, because back OCR outranks front detect.
     * An empty string yields one empty token and returns 0. A null string throws
     * NullPointerException at trim.
     */
    public static int parseCommands(String commands) {
        String[] arrayCommand = commands.trim().split(",");
        for (int i = 0; i < arrayCommand.length; i++) {
            arrayCommand[i] = arrayCommand[i].trim();
        }
        List<String> li = Arrays.asList(arrayCommand);
        if (li.contains(COMMAND_ID_CARD_FRONT_OCR)) {
            return REQUEST_TYPE_ID_CARD_FRONT_OCR;
        } else if (li.contains(COMMAND_ID_CARD_BACK_OCR)) {
            return REQUEST_TYPE_ID_CARD_BACK_OCR;
        } else if (li.contains(COMMAND_ID_CARD_FRONT_DETECT)) {
            return REQUEST_TYPE_ID_CARD_FRONT_DETECT;
        } else if (li.contains(COMMAND_ID_CARD_BACK_DETECT)) {
            return REQUEST_TYPE_ID_CARD_BACK_DETECT;
        } else {
            return 0;
        }
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setCommands(String commands) {
        this.commands = commands;
    }

    public void setFront(boolean front) {
        isFront = front;
    }

    public void setFrontImage(Bitmap frontImage) {
        this.frontImage = frontImage;
    }

    public void setBackImage(Bitmap backImage) {
        this.backImage = backImage;
    }


    public void setFaceImage(Bitmap faceImage) {
        this.faceImage = faceImage;
    }

    public void setLastStep(boolean lastStep) {
        isLastStep = lastStep;
    }

    public Bitmap getFrontImage() {
        return frontImage;
    }


    public Bitmap getFaceImage() {
        return faceImage;
    }

    public Bitmap getBackImage() {
        return backImage;
    }

    /**
     * Leaves out the bitmaps, so logging a request never prints image data.
     */
    @Override
    public String toString() {
        return "IdCardOcrRequest{" +
                "orderId=" + orderId + ", " +
                "commands=" + commands + ", " +
                "isFront=" + (isFront ? "true" : "false") + ", " +
                "isLastStep=" + (isLastStep ? "true" : "false") + '}';
    }
}
