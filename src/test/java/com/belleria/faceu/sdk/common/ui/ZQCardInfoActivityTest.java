/*
 * Tests the name and ID number rules directly through their static checks, then through the card
 * info screen built from an intent, where confirm shows a toast for the first failing rule and
 * only a passing pair reaches the engine callback.
 */
package com.belleria.faceu.sdk.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.belleria.faceu.sdk.TestSupport.RecordingCallback;
import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.model.IDCardText;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.common.tool.IdCardUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The name and ID number rules, as the card info screen's confirm applies them.
 */
@RunWith(RobolectricTestRunner.class)
public class ZQCardInfoActivityTest {

    @Test
    public void nameRule() {
        assertTrue(ZQCardInfoActivity.isChineseName("张三"));
        assertTrue(ZQCardInfoActivity.isChineseName("阿依·买买提"));
        // One character is too short, a trailing separator dot is refused, and any Latin letter
        // fails the whole name.
        assertFalse(ZQCardInfoActivity.isChineseName("张"));
        assertFalse(ZQCardInfoActivity.isChineseName("张·"));
        assertFalse(ZQCardInfoActivity.isChineseName("Zhang三"));
        assertFalse(ZQCardInfoActivity.isChineseName(null));
    }

    @Test
    public void idNumberRule() {
        assertTrue(IdCardUtil.isValidIdCardNo("11010519491231002X"));
        // The X check digit is accepted in either case.
        assertTrue(IdCardUtil.isValidIdCardNo("11010519491231002x"));
        // A birth year of 1880 passes, so the date check takes years before 1900.
        assertTrue(IdCardUtil.isValidIdCardNo("440524188001010014"));
        // wrong check digit, a date that doesn't exist, wrong length
        assertFalse(IdCardUtil.isValidIdCardNo("110105194912310021"));
        assertFalse(IdCardUtil.isValidIdCardNo("110105194902300020"));
        assertFalse(IdCardUtil.isValidIdCardNo("1101051949123100"));
        // 15 digits: a birth date of 19yyMMdd and no check digit
        assertTrue(IdCardUtil.isValidIdCardNo("110105491231002"));
        // Positions 7 to 12 read 491331, month 13, so the date check fails.
        assertFalse(IdCardUtil.isValidIdCardNo("110105491331002"));
    }

    @Test
    public void confirmChecksNameThenNumber() {
        RecordingCallback callback = new RecordingCallback();
        // The result of confirm goes to this static callback, so it is set before the activity is
        // built.
        CommonEngine.zqEngineCallback = callback;
        SpecifyParms parms = new SpecifyParms();
        parms.setZqOrderId("order-rules");
        parms.setModifyIdNo(true);
        parms.setIdCardOperation(51);
        IDCardText text = new IDCardText();
        text.setName("张三");
        text.setIdNo("11010519491231002X");
        // The order and the prefilled card text travel to the screen in these two extras.
        Intent intent = new Intent().putExtra("specify_parms", parms).putExtra("idcardtext", text);
        ZQCardInfoActivity activity = Robolectric.buildActivity(ZQCardInfoActivity.class, intent).setup().get();
        EditText name = activity.findViewById(R.id.et_name);
        EditText number = activity.findViewById(R.id.tv_cardno);

        name.setText("Zhang");
        activity.findViewById(R.id.tv_sure).performClick();
        // A Latin name stops confirm with the name-rule toast.
        assertEquals("姓名不符合规则", ShadowToast.getTextOfLatestToast());
        name.setText("张三");
        number.setText("110105194912310021");
        activity.findViewById(R.id.tv_sure).performClick();
        assertEquals("身份证号有误，请重新输入", ShadowToast.getTextOfLatestToast());
        // Neither refused confirm reached the callback.
        assertTrue(callback.calls.isEmpty());

        number.setText("440524188001010014");
        activity.findViewById(R.id.tv_sure).performClick();
        // A valid pair sends one modify result with code 0 and closes the screen.
        assertEquals("[modify:0]", callback.calls.toString());
        assertTrue(activity.isFinishing());
    }
}
