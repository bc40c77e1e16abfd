/*
 * Runs the ID card scan screen against a stub API server: start asks ApiCloudOcrEngine for an
 * order, keeps its order id and activity controller in fields, and builds ZQOcrActivity from the
 * intent the engine started. capture pushes one preview frame and presses capture, and closeReport
 * destroys the screen and reads back the events the server stored for the order. Tests then check
 * the RecordingCallback entries, the toasts, the close statuses and, with the guide on, the
 * agreement page.
 */
package com.belleria.faceu.sdk.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belleria.faceu.sdk.TestSupport;
import com.belleria.faceu.sdk.TestSupport.RecordingCallback;
import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.api.ApiServiceAsyncTask;
import com.belleria.faceu.sdk.common.dialog.GuideDialog;
import com.belleria.faceu.sdk.common.inf.CommonParam;
import com.belleria.faceu.sdk.common.inf.ErrorCode;
import com.belleria.faceu.sdk.common.inf.IDCardOperation;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.example.CardFrames;
import com.belleria.faceu.sdk.inf.ApiCloudOcrEngine;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubApiServer;

/**
 * The scan screen's own branches: a front scanned again after a failure, cancel, an expired
 * order, and the guide's agreement link.
 */
@RunWith(RobolectricTestRunner.class)
public class ZQOcrActivityTest {

    private StubApiServer server;
    private RecordingCallback callback;
    /**
     * Kept by start so closeReport can destroy the same screen.
     */
    private ActivityController<ZQOcrActivity> controller;
    /**
     * Order id of the screen last started; closeReport looks up the server's events by it.
     */
    private String orderId;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        callback = new RecordingCallback();
        // Every scan needs a camera, so one back-facing camera is registered before each test.
        TestSupport.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears this system property so its value does not carry into later tests.
        System.clearProperty(ApiServiceAsyncTask.API_BASE_PROPERTY);
    }

    /**
     * Asks the server for an OCR order through the engine and opens the screen it starts.
     */
    private ZQOcrActivity start(int mode, boolean guide) throws Exception {
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommonParam param = new CommonParam();
        param.setContext(host);
        param.setAppKey("demo-app-key");
        param.setSecretKey("demo-secret-key");
        param.setNeedUserGuide(guide);
        IDCardOperation operation = new IDCardOperation();
        operation.setMode(mode);
        operation.setDisplayText(false);
        new ApiCloudOcrEngine().startOCR(param, operation, callback);
        final Intent[] started = new Intent[1];
        // Assigning inside the condition keeps the intent that getNextStartedActivity removes from
        // its queue; the one-element array lets the lambda write it.
        TestSupport.waitFor(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        // The order id is read before the screen is built so closeReport can find the server's
        // events for it.
        orderId = ((SpecifyParms) started[0].getSerializableExtra("specify_parms")).getZqOrderId();
        controller = Robolectric.buildActivity(ZQOcrActivity.class, started[0]).setup();
        return controller.get();
    }

    private void capture(ZQOcrActivity activity, byte[] frame) {
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCameraPreview"), "mCamera");
        // The frame goes in through the camera's preview callback before capture is pressed.
        shadowOf(camera).invokePreviewCallback(frame);
        activity.findViewById(R.id.tv_capture).performClick();
    }

    /**
     * The close report the server received, as status by event name (the last one wins).
     */
    private JSONObject closeReport(StubApiServer server) throws Exception {
        // Destroying the screen is what sends the close report; the wait covers its asynchronous
        // delivery.
        controller.destroy();
        TestSupport.waitFor(() -> server.closeEvents(orderId) != null);
        JSONArray events = new JSONArray(server.closeEvents(orderId));
        JSONObject statuses = new JSONObject();
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            // accumulate stores a name seen once as a plain string and turns a repeated name into
            // an array in arrival order, so two ocr_front events with 0 then 1 become ["0","1"].
            statuses.accumulate(e.getString("event_name"), e.optString("event_status"));
        }
        return statuses;
    }

    @Test
    public void failedFrontIsScannedAgain() throws Exception {
        final ZQOcrActivity activity = start(IDCardOperation.FRONT_RECOGNIZE, false);
        capture(activity, CardFrames.blank(640, 480));
        // Recognition runs asynchronously, so the test waits for its toast.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("未检测到身份证正面", ShadowToast.getTextOfLatestToast());
        // A failed front keeps the screen open for another try and reports nothing.
        assertFalse(activity.isFinishing());
        assertTrue(callback.calls.isEmpty());

        capture(activity, CardFrames.front(640, 480, "张三", "11010519491231002X"));
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(Arrays.asList("front:0"), callback.calls);
        assertNotNull(callback.front.getFaceImage());
        JSONObject report = closeReport(server);
        // One ocr_front status per attempt, the failed one first, then a single close status of 4.
        assertEquals("[\"0\",\"1\"]", report.get("ocr_front").toString());
        assertEquals("4", report.get("sdk_close"));
    }

    @Test
    public void cancelReachesUserCancel() throws Exception {
        // Even with front and back both requested, a cancel before any scan is reported once, as
        // the front result.
        ZQOcrActivity activity = start(IDCardOperation.FRONT_RECOGNIZE_BACK_RECOGNIZE, false);
        activity.findViewById(R.id.ll_back).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive click posted before the finish and the callback are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("front:" + ErrorCode.USER_CANCEL.getCode()), callback.calls);
        assertEquals("1", closeReport(server).get("sdk_close"));
    }

    @Test
    public void expiredOrderReachesUserTimeout() throws Exception {
        server.stop();
        // The expiring server replaces the default one; the reassigned field lets tearDown stop
        // it.
        server = TestSupport.startExpiringServer();

        final ZQOcrActivity activity = start(IDCardOperation.FRONT_RECOGNIZE, false);
        capture(activity, CardFrames.front(640, 480, "张三", "11010519491231002X"));
        TestSupport.waitFor(activity::isFinishing);
        // A correct front still ends with USER_TIMEOUT because the order has expired, and the
        // close status is 2.
        assertEquals(Arrays.asList("front:" + ErrorCode.USER_TIMEOUT.getCode()), callback.calls);
        assertEquals("2", closeReport(server).get("sdk_close"));
    }

    @Test
    public void guideLinkOpensAgreementOfOrder() throws Exception {
        ZQOcrActivity activity = start(IDCardOperation.FRONT_RECOGNIZE, true);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof GuideDialog);
        // While the guide is up no camera preview exists yet.
        assertNull(ReflectionHelpers.getField(activity, "mCameraPreview"));

        guide.findViewById(R.id.tv_apply_commit).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZQH5Activity.class.getName(), intent.getComponent().getClassName());
        // The agreement screen gets the current order id in its zqOrderId extra.
        assertEquals(orderId, intent.getStringExtra("zqOrderId"));
        ZQH5Activity page = Robolectric.buildActivity(ZQH5Activity.class, intent).setup().get();
        // The WebView is the first child of the page's content view.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The loaded address is the stub server's base URL plus the agreement path and this
        // order's id.
        assertEquals(server.baseUrl() + "/sdk/faceid/3.0/sdk_agreement?order_id=" + orderId,
                shadowOf(webView).getLastLoadedUrl());

        // scanning starts on sure()
        guide.findViewById(R.id.tv_sure).performClick();
        // After sure the preview holds an open camera.
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCameraPreview"), "mCamera"));
    }
}
