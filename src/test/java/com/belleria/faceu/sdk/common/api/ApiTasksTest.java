/*
 * Runs the API tasks from an empty Robolectric activity against a stub API server that is started
 * before each test and stopped after it. recorder builds a proxy for any callback interface that
 * logs the method name, the argument count and the last argument into the shared calls list, and
 * await runs the main looper until enough entries arrive. order() gets an order id through
 * SdkAuthAsyncTask, which the OCR and liveness tests then send with their requests; liveness
 * results go to TestSupport's RecordingCallback instead. The tests cover signing, the fallback
 * error message, the routing of each OCR command, the shapes of liveness results, a dead
 * connection, and an expired order seen through ZQCardInfoActivity.
 */
package com.belleria.faceu.sdk.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.belleria.faceu.sdk.TestSupport;
import com.belleria.faceu.sdk.TestSupport.RecordingCallback;
import com.belleria.faceu.sdk.common.BitmapInstance;
import com.belleria.faceu.sdk.common.R;
import com.belleria.faceu.sdk.common.inf.CommonEngine;
import com.belleria.faceu.sdk.common.inf.ErrorCode;
import com.belleria.faceu.sdk.common.inf.TrackEventBean;
import com.belleria.faceu.sdk.common.inf.TrackEventList;
import com.belleria.faceu.sdk.common.model.IDCardText;
import com.belleria.faceu.sdk.common.model.SpecifyParms;
import com.belleria.faceu.sdk.common.tool.BitmapUtil;
import com.belleria.faceu.sdk.common.service.FaceidLivenessService;
import com.belleria.faceu.sdk.common.service.LivenessService;
import com.belleria.faceu.sdk.common.ui.ZQCardInfoActivity;
import com.belleria.faceu.sdk.example.CardFrames;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubApiServer;

/**
 * The tasks against the stub API server, each answer reaching the callback method it belongs to.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTasksTest {

    /**
     * Every task here is built with this key pair; the stub server must accept it for the auth
     * calls to succeed.
     */
    private static final String KEY = "demo-app-key", SECRET = "demo-secret-key";

    private StubApiServer server;
    private Activity activity;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        // setup() takes the activity through create, start and resume so the tasks can use it as
        // their context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops whichever server the field holds at the end, including the expiring one that
        // expiredOrderReachesUserTimeout swaps in.
        server.stop();
    }

    /**
     * A callback of the given type that records "method:arguments".
     */
    private <T> T recorder(Class<T> type) {
        // Only the last argument is kept, so a one-argument auth success logs
        // "notifyAuthSuccess:1:<orderId>" and a two-argument failure logs
        // "notifyAuthFail:2:<message>".
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName() + ":" + args.length + ":" + args[args.length - 1]);
            return null;
        }));
    }

    /**
     * count is compared with the whole list, so callers remove or skip earlier entries before
     * waiting again.
     */
    private void await(int count) throws Exception {
        TestSupport.waitFor(() -> calls.size() >= count);
    }

    private String order() throws Exception {
        // The test fails unless auth succeeds; the order id is whatever follows the fixed prefix
        // of the logged call.
        new SdkAuthAsyncTask(activity, 3, KEY, SECRET, "sdk_faceid", "t1", "", "{}", recorder(SdkAuthCallback.class)).execute();
        await(1);
        String call = calls.remove(0);
        assertTrue(call, call.startsWith("notifyAuthSuccess:1:"));
        return call.substring("notifyAuthSuccess:1:".length());
    }

    private static Bitmap frame(byte[] nv21) {
        // Frames are NV21 buffers of 640 by 480, the same size the CardFrames generators are asked
        // for.
        return BitmapUtil.nv21ToBitmap(nv21, 640, 480);
    }

    @Test
    public void signedRequestAcceptedAndTamperedOneRefused() throws Exception {
        assertFalse(order().isEmpty());
        // After getParam builds the parts, the override swaps the part at index 2 for another
        // service_code, so the request no longer matches its signature and the server refuses it.
        new SdkAuthAsyncTask(activity, 3, KEY, SECRET, "sdk_faceid", "t1", "", "{}", recorder(SdkAuthCallback.class)) {
            @Override
            Part[] getParam() {
                Part[] parts = super.getParam();
                parts[2] = new StringPart("service_code", "sdk_liveness", "utf-8");
                return parts;
            }
        }.execute();
        await(1);
        assertEquals("notifyAuthFail:2:signature invalid", calls.get(0));
    }

    @Test
    public void authFailureWithoutCodeFallsBackToUnknownError() throws Exception {
        // A bare server on a free port answers every path with success false and no error code, to
        // check that the task falls back to UNKNOWN_ERROR's message.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            byte[] body = "{\"success\":false}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bare.start();
        // The task reads the base URL from this property, so the next request goes to the bare
        // server.
        System.setProperty(ApiServiceAsyncTask.API_BASE_PROPERTY, "http://127.0.0.1:" + bare.getAddress().getPort());
        new SdkAuthAsyncTask(activity, 3, KEY, SECRET, "sdk_faceid", "t1", null, "{}", recorder(SdkAuthCallback.class)).execute();
        await(1);
        bare.stop(0);
        assertEquals("notifyAuthFail:2:" + ApiErrorCode.UNKNOWN_ERROR.getErrMessage(), calls.get(0));
    }

    @Test
    public void eachOcrRequestTypeReachesItsMethod() throws Exception {
        String orderId = order();
        // commands and methods are parallel arrays: indexes 0 and 1 are front commands, 2 and 3
        // back commands.
        String[] commands = {"id_card_front_detect", "id_card_front_detect,id_card_front_ocr", "id_card_back_detect", "id_card_back_detect,id_card_back_ocr"};
        String[] methods = {"DetectFront", "RecognizeFront", "DetectBack", "RecognizeBack"};
        Bitmap front = frame(CardFrames.front(640, 480, "张三", "11010519491231002X"));
        Bitmap back = frame(CardFrames.back(640, 480));
        for (int i = 0; i < commands.length; i++) {
            boolean isFront = i < 2;
            // Each command is sent with its own side's image, which must succeed, and then with
            // the other side's image, which must fail. For i=2 that gives notifyDetectBackSuccess,
            // then notifyDetectBackFail.
            for (Bitmap image : new Bitmap[]{isFront ? front : back, isFront ? back : front}) {
                IdCardOcrRequest request = new IdCardOcrRequest();
                request.setOrderId(orderId);
                request.setCommands(commands[i]);
                request.setFront(isFront);
                // All three image fields get the same bitmap, so the test does not depend on which
                // field the task reads for a given command.
                request.setFrontImage(image);
                request.setFaceImage(image);
                request.setBackImage(image);
                new IDCardOcrAsyncTask(activity, 3, KEY, SECRET, request, recorder(IdCardOcrCallback.class)).execute();
                await(1);
                // Removing the entry empties the list again, so the next await(1) waits for the
                // next answer.
                String call = calls.remove(0);
                String expected = "notify" + methods[i] + (image == (isFront ? front : back) ? "Success" : "Fail");
                assertTrue(call, call.startsWith(expected + ":"));
            }
        }
        // the recognised fields reach the callback
        IdCardOcrRequest request = new IdCardOcrRequest();
        request.setOrderId(orderId);
        request.setCommands(commands[1]);
        request.setFront(true);
        request.setFrontImage(front);
        request.setFaceImage(front);
        // The success callback's last argument is the front info; its text form must carry the
        // name and number drawn into the frame.
        new FaceidAsyncTask(activity, 3, KEY, SECRET, false, request, recorder(IdCardOcrCallback.class)).execute();
        await(1);
        assertTrue(calls.get(0), calls.get(0).contains("idNo=11010519491231002X, name=张三"));
    }

    private JSONObject liveness(LivenessService service, RecordingCallback callback) throws Exception {
        service.invokeLivenessAsyncTask(activity);
        TestSupport.waitFor(() -> callback.calls.size() > 0);
        // Only result code 0 is accepted; the payload is turned into JSON so the checks can test
        // which fields are present.
        assertEquals("liveness:0", callback.calls.get(0));
        return callback.liveness.toJSONObject();
    }

    private LivenessRequest livenessRequest(String orderId, String commands) {
        LivenessRequest request = new LivenessRequest();
        request.setOrderId(orderId);
        request.setCommands(commands);
        // Every liveness request here is marked as the last step and carries a generated face
        // frame.
        request.setLastStep(true);
        request.setLivenessImage(frame(CardFrames.face(640, 480, 0)));
        return request;
    }

    @Test
    public void livenessAnswersReachTheirOverload() throws Exception {
        String orderId = order();
        RecordingCallback callback = new RecordingCallback();
        // Plain liveness returns a score but neither a similarity nor a verification status.
        JSONObject plain = liveness(new LivenessService(callback, 3, KEY, SECRET, orderId, livenessRequest(orderId, "liveness,liveness_detect")), callback);
        assertTrue(plain.getDouble("livenessScore") > 0);
        assertFalse(plain.has("similarity"));
        assertFalse(plain.has("verifyStatus"));

        callback = new RecordingCallback();
        LivenessRequest compare = livenessRequest(orderId, "liveness,liveness_detect,face_compare");
        // A second face frame, generated with another argument, is sent for comparison; the
        // similarity must be above 50.
        compare.setFaceImage(frame(CardFrames.face(640, 480, 8)));
        compare.setFaceImageType(2);
        assertTrue(liveness(new LivenessService(callback, 3, KEY, SECRET, orderId, compare), callback).getDouble("similarity") > 50);

        // real auth without a card face: status and reason, no similarity
        callback = new RecordingCallback();
        LivenessRequest realAuth = livenessRequest(orderId, "liveness,liveness_detect,real_auth");
        realAuth.setName("张三");
        realAuth.setId_no("11010519491231002X");
        // true sits in the isRealAuth position, as in ZQOcrActivity's call to this constructor.
        JSONObject auth = liveness(new FaceidLivenessService(callback, 3, KEY, SECRET, true, orderId, realAuth), callback);
        assertEquals(1, auth.getInt("verifyStatus"));
        assertEquals(0, auth.getInt("reasonCode"));
        assertFalse(auth.has("similarity"));
    }

    @Test
    public void failedConnectionReachesLivenessFailWithNetError() throws Exception {
        // With the server stopped the connection fails; the callback must get
        // LIVENESS_DETECT_RECOGNIZE_ERROR with NET_ERROR's message, and the network toast must
        // show.
        server.stop();
        RecordingCallback callback = new RecordingCallback();
        new LivenessService(callback, 3, KEY, SECRET, "o1", livenessRequest("o1", "liveness")).invokeLivenessAsyncTask(activity);
        TestSupport.waitFor(() -> callback.calls.size() > 0);
        assertEquals("liveness:" + ErrorCode.LIVENESS_DETECT_RECOGNIZE_ERROR.getCode(), callback.calls.get(0));
        assertEquals(ApiErrorCode.NET_ERROR.getErrMessage(), callback.detail);
        assertEquals("网络异常，请确认您的网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredOrderReachesUserTimeout() throws Exception {
        server.stop();
        // The order is made on a server with a lifetime of 0 seconds, so it has expired by the
        // time the liveness step is sent.
        server = TestSupport.startExpiringServer();
        String orderId = order();
        // auth with liveness first: the card info screen's confirm sends the last liveness step
        RecordingCallback callback = new RecordingCallback();
        // ZQCardInfoActivity reports through the static CommonEngine callback, so the recorder
        // goes there; it stays installed after the test.
        CommonEngine.zqEngineCallback = callback;
        SpecifyParms parms = new SpecifyParms();
        parms.setAppKey(KEY);
        parms.setSecretKey(SECRET);
        parms.setZqOrderId(orderId);
        parms.setAuth(true);
        IDCardText text = new IDCardText();
        text.setName("张三");
        text.setIdNo("11010519491231002X");
        // The liveness frame is stored under the order id because the screen reads the liveness
        // image from BitmapInstance for the last step.
        BitmapInstance.getInstance(orderId).setLivenessBitmap(frame(CardFrames.face(640, 480, 0)));
        ZQCardInfoActivity screen = Robolectric.buildActivity(ZQCardInfoActivity.class,
                new Intent().putExtra("specify_parms", parms).putExtra("idcardtext", text)).setup().get();
        // The confirm sends the last liveness step; waiting on isFinishing covers the timeout path
        // that closes the screen.
        screen.findViewById(R.id.tv_sure).performClick();
        TestSupport.waitFor(screen::isFinishing);
        assertTrue(callback.calls.toString(), callback.calls.contains("liveness:" + ErrorCode.USER_TIMEOUT.getCode()));
        List<TrackEventBean> events = TrackEventList.getInstance(orderId).getTrackEventBeansList();
        // The newest tracking event must carry the timeout message that the server sent back.
        assertEquals("订单超时", events.get(events.size() - 1).toJSONObject().getString("event_error_message"));
    }
}
