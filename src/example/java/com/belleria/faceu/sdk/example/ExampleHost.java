package com.belleria.faceu.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.api.ApiServiceAsyncTask;
import com.belleria.faceu.sdk.common.dialog.GuideDialog;
import com.belleria.faceu.sdk.common.ui.ZQCardInfoActivity;
import com.belleria.faceu.sdk.common.ui.ZQFaceLivenessActivity;
import com.belleria.faceu.sdk.common.ui.ZQOcrActivity;
import com.belleria.faceu.sdk.inf.ApiCloudAuthEngine;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubApiServer;

/**
 * Plays the APICloud app engine and its user: the stub API server, a page that hosts the module,
 * its jsmethod calls, then a user who shows the cameras the card of 张三 and a face and presses
 * the buttons of each screen the SDK opens, until the flow ends.
 */
public class ExampleHost {

    public static final String NAME = "张三", ID_NO = "11010519491231002X";
    private static final int WIDTH = 640, HEIGHT = 480;

    public final StubApiServer server;
    public final List<JSONObject> successes = new ArrayList<>();
    public final List<JSONObject> errors = new ArrayList<>();
    public final List<String> screens = new ArrayList<>();
    /** What the user types over the name on the card info screen; null leaves the read name. */
    public String typedName;
    private final ApiCloudAuthEngine module;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final byte[] front = CardFrames.front(WIDTH, HEIGHT, NAME, ID_NO);
    private final byte[] back = CardFrames.back(WIDTH, HEIGHT);
    private int ticks;

    public ExampleHost() {
        server = StubApiServer.startDefault();
        System.setProperty(ApiServiceAsyncTask.API_BASE_PROPERTY, server.baseUrl());
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, info);
        // the page that hosts the module
        Robolectric.buildActivity(Activity.class).setup();
        module = new ApiCloudAuthEngine(new UZWebView());
    }

    /**
     * Calls jsmethod_&lt;method&gt; on the page's module as JS would and plays the user until the
     * flow has ended and its screens are closed.
     */
    public void call(String method, JSONObject params) throws Exception {
        UZModuleContext context = new UZModuleContext(params, new UZModuleContext.ResultListener() {
            @Override
            public void onSuccess(JSONObject ret) {
                successes.add(ret);
                System.out.println("success: " + shorten(ret));
            }

            @Override
            public void onError(JSONObject err) {
                errors.add(err);
                System.out.println("error: " + err);
            }
        });
        int answers = successes.size() + errors.size();
        ApiCloudAuthEngine.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        long deadline = System.currentTimeMillis() + 180000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("screen: " + screen.getSimpleName());
                screens.add(screen.getSimpleName());
                controllers.add(Robolectric.buildActivity(screen, next).setup());
                continue;
            }
            Activity top = controllers.isEmpty() ? null : controllers.get(controllers.size() - 1).get();
            if (top == null || top.isFinishing()) {
                if (successes.size() + errors.size() > answers) {
                    break;
                }
            } else {
                act(top);
            }
            Thread.sleep(30);
        }
        // the closed screens go away, and the last one sends the close report
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
            }
        }
        controllers.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the user does on the screen in front: agrees to the guide, shows the camera what the
     * prompt asks for and takes it, or confirms the card text.
     */
    private void act(Activity screen) throws Exception {
        ticks++;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof GuideDialog && dialog.isShowing()) {
            dialog.findViewById(R.id.tv_sure).performClick();
        } else if (screen instanceof ZQOcrActivity && camera(screen) != null) {
            boolean isBack = ((TextView) screen.findViewById(R.id.tv_prompt)).getText().toString().contains("国徽");
            shadowOf(camera(screen)).invokePreviewCallback(isBack ? back : front);
            screen.findViewById(R.id.tv_capture).performClick();
        } else if (screen instanceof ZQFaceLivenessActivity && camera(screen) != null) {
            shadowOf(camera(screen)).invokePreviewCallback(CardFrames.face(WIDTH, HEIGHT, ticks % 2 * 8));
        } else if (screen instanceof ZQCardInfoActivity && ticks % 20 == 1) {
            if (typedName != null) {
                ((EditText) screen.findViewById(R.id.et_name)).setText(typedName);
            }
            screen.findViewById(R.id.tv_sure).performClick();
        }
    }

    /**
     * The camera that the screen's preview opened, to hand it frames as the device would.
     */
    private static Camera camera(Activity screen) {
        Object preview = ReflectionHelpers.getField(screen, "mCameraPreview");
        return preview == null ? null : ReflectionHelpers.<Camera>getField(preview, "mCamera");
    }

    /**
     * The answer with each image's Base64 text cut short, for printing.
     */
    private static String shorten(JSONObject answer) {
        return answer.toString().replaceAll("\"([^\"]{24})[^\"]{40,}\"", "\"$1...\"");
    }

    public void stop() {
        server.stop();
    }
}
