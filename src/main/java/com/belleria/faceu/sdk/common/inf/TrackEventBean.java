/*
 * One event record with six string fields, all set by callers and written by toJSONObject under
 * keys of the same names. Fields never set stay null, and JSONObject.put drops them, so an event
 * without an error has no error keys in its JSON.
 */
package com.belleria.faceu.sdk.common.inf;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracked event of an order, sent with the close report.
 */
public class TrackEventBean {

    private String event_name;
    private String event_start_time;
    private String event_end_time;
    private String event_status;
    private String event_error_code;
    private String event_error_message;

    public void setEvent_name(String event_name) {
        this.event_name = event_name;
    }

    public void setEvent_start_time(String event_start_time) {
        this.event_start_time = event_start_time;
    }

    public void setEvent_end_time(String event_end_time) {
        this.event_end_time = event_end_time;
    }

    public void setEvent_status(String event_status) {
        this.event_status = event_status;
    }

    public void setEvent_error_code(String event_error_code) {
        this.event_error_code = event_error_code;
    }

    public void setEvent_error_message(String event_error_message) {
        this.event_error_message = event_error_message;
    }

    /**
     * A fresh object is built on each call, so later setter calls show up in the next export while
     * earlier exports stay unchanged.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event_name", event_name);
        jsonObject.put("event_start_time", event_start_time);
        jsonObject.put("event_end_time", event_end_time);
        jsonObject.put("event_status", event_status);
        jsonObject.put("event_error_code", event_error_code);
        jsonObject.put("event_error_message", event_error_message);
        return jsonObject;
    }
}
