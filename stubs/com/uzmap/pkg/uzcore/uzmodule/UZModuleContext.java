/*
 * Stand-in for the APICloud app engine's module context: it holds the parameters of one JS call
 * and hands the module's success and error answers to whoever made the call.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

    /**
     * Receives the answers that the module sends back to JS.
     */
    public interface ResultListener {
        void onSuccess(JSONObject ret);

        void onError(JSONObject err);
    }

    private final JSONObject params;
    private final ResultListener listener;

    public UZModuleContext(JSONObject params, ResultListener listener) {
        this.params = params;
        this.listener = listener;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public boolean optBoolean(String name) {
        return params.optBoolean(name);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public void success(JSONObject ret, boolean delete) {
        listener.onSuccess(ret);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        listener.onError(err);
    }
}
