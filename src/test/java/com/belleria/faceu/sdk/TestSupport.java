package com.belleria.faceu.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.belleria.faceu.sdk.common.api.ApiServiceAsyncTask;
import com.belleria.faceu.sdk.common.inf.IDCardBackInfo;
import com.belleria.faceu.sdk.common.inf.IDCardFrontInfo;
import com.belleria.faceu.sdk.common.inf.LivenessCompareInfo;
import com.belleria.faceu.sdk.common.inf.ZQEngineCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowCamera;

import stubserver.StubApiServer;

/**
 * Shared by the tests: the stub API server, cameras, waiting on the main looper, and a callback
 * that records what the SDK reports.
 */
public class TestSupport {

    /**
     * Starts the stub API server and points the SDK's URLs at it.
     */
    public static StubApiServer startServer() {
        return pointAt(StubApiServer.startDefault());
    }

    /**
     * Starts a stub API server whose orders expire at once, and points the SDK's URLs at it.
     */
    public static StubApiServer startExpiringServer() {
        Properties settings = StubApiServer.loadSettings();
        settings.setProperty("order.lifetime.seconds", "0");
        return pointAt(new StubApiServer(settings).start(0));
    }

    private static StubApiServer pointAt(StubApiServer server) {
        System.setProperty(ApiServiceAsyncTask.API_BASE_PROPERTY, server.baseUrl());
        return server;
    }

    public static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Runs the main looper until the condition holds; fails after 90 seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 90000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Records each report as "method:code", with its payload.
     */
    public static class RecordingCallback implements ZQEngineCallback {
        public final List<String> calls = new ArrayList<>();
        public IDCardFrontInfo front;
        public IDCardBackInfo back;
        public LivenessCompareInfo liveness;
        public String detail;

        @Override
        public void notifyEngineError(int resultCode, String resultMessage, String resultDetail) {
            detail = resultDetail;
            calls.add("engineError:" + resultCode);
        }

        @Override
        public void notifyIDCardFrontResult(int resultCode, String resultMessage, String resultDetail, String zqOrderId, IDCardFrontInfo info) {
            front = info;
            calls.add("front:" + resultCode);
        }

        @Override
        public void notifyIDCardBackResult(int resultCode, String resultMessage, String resultDetail, String zqOrderId, IDCardBackInfo info) {
            back = info;
            calls.add("back:" + resultCode);
        }

        @Override
        public void notifyIDCardFrontModifyResult(int resultCode, String resultMessage, String resultDetail, String zqOrderId, String newName, String newIdNo) {
            calls.add("modify:" + resultCode);
        }

        @Override
        public void notifyLivenessCompareResult(int resultCode, String resultMessage, String resultDetail, String zqOrderId, LivenessCompareInfo info) {
            liveness = info;
            detail = resultDetail;
            calls.add("liveness:" + resultCode);
        }
    }
}
