/*
 * Drives the parameter checks of the OCR, liveness and auth engines and of
 * CommonEngine.checkIDcardOpertion, each against one shared RecordingCallback whose calls list
 * grows by one entry per reported failure and whose detail keeps the last message. Tests build
 * engines afresh but reuse the param made in setUp, so later calls inherit any field an earlier
 * step changed.
 */
package com.belleria.faceu.sdk.common.inf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.belleria.faceu.sdk.TestSupport.RecordingCallback;
import com.belleria.faceu.sdk.inf.ApiCloudLivenessEngine;
import com.belleria.faceu.sdk.inf.ApiCloudOcrEngine;
import com.belleria.faceu.sdk.inf.AuthEngine;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The checks each engine runs before it asks for an order, reaching the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonEngineTest {

    /**
     * The entry RecordingCallback records for an engine error carrying the PARAM_INVALID code.
     */
    private static final String PARAM_INVALID = "engineError:" + ErrorCode.PARAM_INVALID.getCode();

    private Activity activity;
    private RecordingCallback callback;
    private CommonParam param;

    @Before
    public void setUp() {
        // A real, started Activity gives the param a context whose system services Robolectric can
        // shadow.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        callback = new RecordingCallback();
        param = new CommonParam();
        param.setContext(activity);
        param.setAppKey("demo-app-key");
        param.setSecretKey("demo-secret-key");
    }

    private IDCardOperation ocr(int mode) {
        IDCardOperation operation = new IDCardOperation();
        operation.setMode(mode);
        return operation;
    }

    @Test
    public void commonParamsAndNetwork() {
        new ApiCloudOcrEngine().startOCR(null, ocr(3), callback);
        param.setSecretKey("");
        new ApiCloudOcrEngine().startOCR(param, ocr(3), callback);
        // One entry per call: the null param and the empty secretKey both fail before any order is
        // asked for.
        assertEquals(Arrays.asList(PARAM_INVALID, PARAM_INVALID), callback.calls);
        assertEquals("secretKey为空", callback.detail);
        // a missing callback is a parameter problem too, and nothing else happens
        new ApiCloudOcrEngine().startOCR(param, ocr(3), null);

        param.setSecretKey("demo-secret-key");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new ApiCloudOcrEngine().startOCR(param, ocr(3), callback);
        // Index 2, since the call with a null callback could record nothing here; with no active
        // network the engine reports NO_NETWORK.
        assertEquals("engineError:" + ErrorCode.NO_NETWORK.getCode(), callback.calls.get(2));
        // Nothing was started, so the network check stops the engine before any screen opens.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }

    @Test
    public void idCardModesPerUseType() {
        CommonEngine engine = new CommonEngine();
        // 0: the general set takes front detect alone, the others don't
        assertTrue(engine.checkIDcardOpertion(0, IDCardOperation.FRONT_DETECT, callback));
        // A passing check returns true and reports nothing.
        assertTrue(callback.calls.isEmpty());
        // 1: auth needs front recognition
        new AuthEngine().startAuth(param, true, ocr(IDCardOperation.BACK_RECOGNIZE), new LivenessOperation(), callback);
        // 2: APICloud takes no back detect alone
        new ApiCloudOcrEngine().startOCR(param, ocr(IDCardOperation.BACK_DETECT), callback);
        // Both the auth and the APICloud calls failed the mode check, one entry each.
        assertEquals(Arrays.asList(PARAM_INVALID, PARAM_INVALID), callback.calls);
        assertTrue(engine.checkIDcardOpertion(2, IDCardOperation.BACK_RECOGNIZE, callback));
        // Use type 2 accepts back recognition, so the count stays at 2.
        assertEquals(2, callback.calls.size());
    }

    @Test
    public void livenessActionsAndCompareImage() {
        LivenessOperation operation = new LivenessOperation();
        operation.setActionNum(5);
        new ApiCloudLivenessEngine().startLiveness(param, operation, callback);
        operation.setActionNum(1);
        operation.setActions(new HashSet<>(Arrays.asList(1, 9)));
        new ApiCloudLivenessEngine().startLiveness(param, operation, callback);
        operation.setActions(new HashSet<>(Arrays.asList(1)));
        operation.setCompare(true);
        new ApiCloudLivenessEngine().startLiveness(param, operation, callback);
        operation.setCompareImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        operation.setCompareImageType(7);
        new ApiCloudLivenessEngine().startLiveness(param, operation, callback);
        // Each of the four setups is refused: five actions, an action set containing 9, compare
        // without an image, and an image of type 7; detail holds only the last message.
        assertEquals(Arrays.asList(PARAM_INVALID, PARAM_INVALID, PARAM_INVALID, PARAM_INVALID), callback.calls);
        assertEquals("不支持的对比图片类型:7", callback.detail);
    }
}
