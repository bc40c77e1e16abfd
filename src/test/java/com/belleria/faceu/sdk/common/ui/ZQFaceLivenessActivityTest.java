/*
 * Runs the liveness screen as the engine starts it: each test asks the stub server for a real
 * order through ApiCloudLivenessEngine, builds ZQFaceLivenessActivity from the intent the engine
 * fired, then feeds preview frames or user actions and reads what the RecordingCallback and the
 * server received. setUp clears every camera, so a test that wants one adds it before starting,
 * and the callback is made anew on each start.
 */
package com.belleria.faceu.sdk.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.belleria.faceu.sdk.TestSupport;
import com.belleria.faceu.sdk.TestSupport.RecordingCallback;
import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.inf.CommonParam;
import com.belleria.faceu.sdk.common.inf.ErrorCode;
import com.belleria.faceu.sdk.common.inf.LivenessOperation;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.example.CardFrames;
import com.belleria.faceu.sdk.inf.ApiCloudLivenessEngine;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubApiServer;

/**
 * The liveness screen's own branches: action images only when asked for, cancel, no camera.
 */
@RunWith(RobolectricTestRunner.class)
public class ZQFaceLivenessActivityTest {

    /**
     * Stub API server started fresh for each test and stopped in tearDown.
     */
    private StubApiServer server;
    private RecordingCallback callback;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // No camera exists until a test adds one; noCameraReportsCameraError depends on that.
        ShadowCamera.clearCameraInfo();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens a real order for a two-action liveness run and builds the screen from the intent the
     * engine started.
     */
    private ActivityController<ZQFaceLivenessActivity> start(boolean saveActionImage) throws Exception {
        callback = new RecordingCallback();
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommonParam param = new CommonParam();
        param.setContext(host);
        param.setAppKey("demo-app-key");
        param.setSecretKey("demo-secret-key");
        param.setTraceId("live-test");
        // The guide is off so frames can be fed as soon as the screen is set up.
        param.setNeedUserGuide(false);
        LivenessOperation operation = new LivenessOperation();
        operation.setActionNum(2);
        // Two actions out of the four allowed, so two prompts show before the final frame.
        operation.setActions(new HashSet<>(Arrays.asList(1, 2, 3, 4)));
        operation.setSaveActionImage(saveActionImage);
        new ApiCloudLivenessEngine().startLiveness(param, operation, callback);
        // The order is asked for asynchronously, so the test waits until the host has started an
        // activity; peek leaves the intent in place for the next line to take.
        TestSupport.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(ZQFaceLivenessActivity.class, intent).setup();
    }

    private static String orderId(Activity activity) {
        return ((SpecifyParms) activity.getIntent().getSerializableExtra("specify_parms")).getZqOrderId();
    }

    @Test
    public void actionImagesOnlyWhenSaved() throws Exception {
        for (boolean save : new boolean[]{true, false}) {
            TestSupport.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
            ZQFaceLivenessActivity activity = start(save).get();
            // Reflection reaches the camera held inside mCameraPreview so frames can be pushed
            // through its shadow.
            Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCameraPreview"), "mCamera");
            TextView prompt = (TextView) activity.findViewById(R.id.tv_action);
            // two actions, one frame each after its prompt has shown, then the live frame
            for (int i = 0; i < 3; i++) {
                if (i < 2) {
                    assertTrue(prompt.getText().toString(), Arrays.asList("眨眨眼", "张张嘴", "点点头", "摇摇头").contains(prompt.getText().toString()));
                }
                // Advancing the main looper by 1500 ms lets the screen's timed steps run before
                // each frame is delivered.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
                shadowOf(camera).invokePreviewCallback(CardFrames.face(640, 480, i * 20));
            }
            // The result arrives off the test thread, so the test waits for it.
            TestSupport.waitFor(() -> !callback.calls.isEmpty());
            assertEquals(Collections.singletonList("liveness:0"), callback.calls);
            JSONObject json = callback.liveness.livenessToJSONObject();
            assertTrue(json.has("livenessScore"));
            if (save) {
                // One saved image per action.
                assertEquals(2, json.getJSONArray("actionImages").length());
            } else {
                // Without saving, the key is left out rather than empty.
                assertFalse(json.has("actionImages"));
            }
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void cancelReportsUserCancel() throws Exception {
        TestSupport.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        ActivityController<ZQFaceLivenessActivity> controller = start(false);
        final ZQFaceLivenessActivity activity = controller.get();
        // Back asks for confirmation first; the positive button confirms the cancel, and idling
        // the looper runs what the click posted.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the cancel reaches the callback, as the liveness result.
        assertEquals(Collections.singletonList("liveness:" + ErrorCode.USER_CANCEL.getCode()), callback.calls);
        assertTrue(activity.isFinishing());
        // the close report reaches the server with type 1
        controller.pause().stop().destroy();
        TestSupport.waitFor(() -> server.closeEvents(orderId(activity)) != null);
        JSONArray events = new JSONArray(server.closeEvents(orderId(activity)));
        // The last recorded event is taken as the close entry, carrying the cancel's error code as
        // well as its status.
        JSONObject close = events.getJSONObject(events.length() - 1);
        assertEquals("sdk_close", close.getString("event_name"));
        assertEquals("1", close.getString("event_status"));
        assertEquals(ErrorCode.USER_CANCEL.getCode() + "", close.getString("event_error_code"));
    }

    @Test
    public void noCameraReportsCameraError() throws Exception {
        ZQFaceLivenessActivity activity = start(false).get();
        // With no camera added, starting the screen fails as an engine error rather than a
        // liveness result, and the screen closes itself.
        assertEquals(Collections.singletonList("engineError:" + ErrorCode.CAMERA_ERROR.getCode()), callback.calls);
        assertTrue(activity.isFinishing());
    }
}
