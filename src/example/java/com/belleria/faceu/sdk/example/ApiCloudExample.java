package com.belleria.faceu.sdk.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the SDK as the APICloud app engine would, under Robolectric: calls the jsmethod named by
 * -Dmethod (getVersion, startOcr, startLiveness, startAuth) with the parameters of the JSON file
 * named by -Dparams, and prints each screen the SDK opens and every answer it sends to JS.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiCloudExample {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(ApiCloudExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String method = System.getProperty("method", "getVersion");
        String params = System.getProperty("params");
        ExampleHost host = new ExampleHost();
        try {
            host.call(method, params == null ? new JSONObject()
                    : new JSONObject(new String(Files.readAllBytes(Paths.get(params)), StandardCharsets.UTF_8)));
        } finally {
            host.stop();
        }
    }
}
