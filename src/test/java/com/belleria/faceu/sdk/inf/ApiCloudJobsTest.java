/*
 * Runs each jsmethod job end to end under Robolectric through ExampleHost, which starts the stub
 * server, registers the cameras and hosts the module fresh in setUp; tearDown stops that server.
 * Each test reads the example's JSON parameters, sometimes changes a field, and calls host.call,
 * which drives the screens until an answer reaches JS. The test then checks the recorded
 * successes, errors and screen names, and for OCR also the close report the stub server received.
 */
package com.belleria.faceu.sdk.inf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belleria.faceu.sdk.TestSupport;
import com.belleria.faceu.sdk.common.inf.ErrorCode;
import com.belleria.faceu.sdk.example.ExampleHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job from its start: a jsmethod call on the module, as the example makes it, through the
 * screens a user drives, to the answers JS gets.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiCloudJobsTest {

    /**
     * A new host for each test, so successes, errors and screens start empty; onlySuccess and the
     * index checks depend on that.
     */
    private ExampleHost host;

    @Before
    public void setUp() {
        host = new ExampleHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * The path is relative to the working directory, so the tests must run from the project root;
     * these are the same files the example reads through -Dparams.
     */
    private static JSONObject params(String method) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("src/example/params/" + method + ".json")), StandardCharsets.UTF_8));
    }

    /**
     * Fails unless exactly one success was recorded, printing the errors JS got as the message,
     * which shows why a flow failed instead of only a count.
     */
    private JSONObject onlySuccess() {
        assertEquals(host.errors.toString(), 1, host.successes.size());
        return host.successes.get(0);
    }

    @Test
    public void getVersion() throws Exception {
        host.call("getVersion", params("getVersion"));
        assertEquals("v3.2-20190228.001", onlySuccess().getString("version"));
    }

    @Test
    public void ocrWithCardInfoReviewAndCloseReport() throws Exception {
        host.call("startOcr", params("startOcr"));
        JSONObject answer = onlySuccess();
        assertEquals(Arrays.asList("ZQOcrActivity", "ZQCardInfoActivity"), host.screens);
        JSONObject front = answer.getJSONObject("idCardFrontInfo");
        assertEquals(ExampleHost.NAME, front.getString("name"));
        assertEquals(ExampleHost.ID_NO, front.getString("idNo"));
        assertTrue(front.has("faceImage"));
        assertEquals("2010.01.01-2030.01.01", answer.getJSONObject("idCardBackInfo").getString("validDate"));
        String orderId = answer.getString("zqOrderId");
        // The close report is sent only when call destroys the finished screens, and it travels
        // through an async task, so the test waits up to 90 seconds for the server to hold it.
        TestSupport.waitFor(() -> host.server.closeEvents(orderId) != null);
        String events = host.server.closeEvents(orderId);
        assertTrue(events, events.contains("sdk_init") && events.contains("result_page") && events.contains("sdk_close"));
    }

    @Test
    public void liveness() throws Exception {
        host.call("startLiveness", params("startLiveness"));
        assertEquals(Arrays.asList("ZQFaceLivenessActivity"), host.screens);
        JSONObject info = onlySuccess().getJSONObject("livenessCompareInfo");
        assertTrue(info.getDouble("livenessScore") > 0);
        assertFalse(info.has("similarity"));
    }

    @Test
    public void livenessActionsWithSpaces() throws Exception {
        JSONObject params = params("startLiveness");
        // Spaces after the commas in the action list must still let the flow finish with a
        // liveness answer.
        params.getJSONObject("livenessOperation").put("actions", "1, 2, 3, 4");
        host.call("startLiveness", params);
        assertTrue(onlySuccess().has("livenessCompareInfo"));
    }

    @Test
    public void authOcrFirst() throws Exception {
        JSONObject params = params("startAuth");
        params.getJSONObject("livenessOperation").put("realAuth", false);
        host.call("startAuth", params);
        assertEquals(Arrays.asList("ZQOcrActivity", "ZQCardInfoActivity", "ZQFaceLivenessActivity"), host.screens);
        JSONObject answer = onlySuccess();
        assertEquals(ExampleHost.NAME, answer.getJSONObject("idCardFrontInfo").getString("name"));
        assertTrue(answer.getJSONObject("livenessCompareInfo").has("similarity"));
    }

    @Test
    public void authLivenessFirst() throws Exception {
        JSONObject params = params("startAuth");
        // With liveness first and displayText false, no card info screen opens, which is why only
        // two screens are expected.
        params.put("isOcrFirst", false);
        params.getJSONObject("idCardOperation").put("displayText", false);
        params.getJSONObject("livenessOperation").put("realAuth", false);
        host.call("startAuth", params);
        assertEquals(Arrays.asList("ZQFaceLivenessActivity", "ZQOcrActivity"), host.screens);
        JSONObject answer = onlySuccess();
        assertTrue(answer.has("idCardBackInfo"));
        assertTrue(answer.getJSONObject("livenessCompareInfo").has("similarity"));
    }

    @Test
    public void authAfterAnEditedAuthCarriesNoEdit() throws Exception {
        JSONObject params = params("startAuth");
        params.getJSONObject("livenessOperation").put("realAuth", false);
        // Both calls share one host, so the lists keep growing: successes.get(1) is the second
        // call's answer, and it must not carry the name typed during the first.
        host.typedName = "李四";
        host.call("startAuth", params);
        assertEquals("李四", onlySuccess().getString("newName"));
        host.typedName = null;
        params.put("isOcrFirst", false);
        params.getJSONObject("idCardOperation").put("displayText", false);
        host.call("startAuth", params);
        assertEquals(host.errors.toString(), 2, host.successes.size());
        assertFalse(host.successes.get(1).has("newName"));
    }

    @Test
    public void realNameAuth() throws Exception {
        host.call("startAuth", params("startAuth"));
        JSONObject info = onlySuccess().getJSONObject("livenessCompareInfo");
        // With the file's livenessOperation left as it is, the answer must include the real-name
        // result as well as the liveness score.
        assertEquals(1, info.getInt("verifyStatus"));
        assertTrue(info.has("realAuthSimilarity"));
    }

    @Test
    public void wrongSecretAndMissingAppKey() throws Exception {
        JSONObject params = params("startOcr");
        params.put("secretKey", "wrong-secret");
        host.call("startOcr", params);
        params.remove("appKey");
        // Neither call opens a screen; call returns once the error arrives, so errors are in call
        // order: index 0 for the wrong secret, index 1 for the missing app key.
        host.call("startOcr", params);
        assertTrue(host.successes.isEmpty() && host.screens.isEmpty());
        assertEquals(ErrorCode.AUTH_ERROR.getCode().intValue(), host.errors.get(0).getInt("resultCode"));
        assertEquals(ErrorCode.PARAM_INVALID.getCode().intValue(), host.errors.get(1).getInt("resultCode"));
    }
}
