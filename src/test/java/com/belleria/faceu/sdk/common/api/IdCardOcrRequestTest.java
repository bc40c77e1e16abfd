/*
 * Checks how parseCommands folds a comma-separated command list into one mode number: an OCR
 * command beats a detect one and front beats back, spaces around names are ignored, and an empty
 * or unrelated list gives 0.
 */
package com.belleria.faceu.sdk.common.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IdCardOcrRequestTest {

    @Test
    public void ocrWinsOverDetectAndFrontOverBack() {
        assertEquals(2, IdCardOcrRequest.parseCommands("id_card_front_detect, id_card_front_ocr"));
        assertEquals(4, IdCardOcrRequest.parseCommands("id_card_front_detect, id_card_back_ocr"));
        assertEquals(2, IdCardOcrRequest.parseCommands("id_card_back_ocr,id_card_front_ocr"));
        assertEquals(1, IdCardOcrRequest.parseCommands(" id_card_front_detect ,id_card_back_detect"));
        assertEquals(3, IdCardOcrRequest.parseCommands("id_card_back_detect"));
        assertEquals(0, IdCardOcrRequest.parseCommands(""));
        assertEquals(0, IdCardOcrRequest.parseCommands("liveness,face_compare"));
    }
}
