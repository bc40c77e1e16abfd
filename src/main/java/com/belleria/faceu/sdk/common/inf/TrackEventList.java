package com.belleria.faceu.sdk.common.inf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracked events of one order, in the order they were added.
 */
public class TrackEventList {

    private static final Map<String, TrackEventList> instances = new HashMap<>();

    private String serviceCode;

    private final List<TrackEventBean> trackEventBeans = new ArrayList<>();

    public static synchronized TrackEventList getInstance(String orderId) {
        TrackEventList instance = instances.get(orderId);
        if (instance == null) {
            instance = new TrackEventList();
            instances.put(orderId, instance);
        }
        return instance;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    /**
     * Adds a new event and returns it for its fields to be set.
     */
    public synchronized TrackEventBean getTrackEventBean() {
        TrackEventBean trackEventBean = new TrackEventBean();
        trackEventBeans.add(trackEventBean);
        return trackEventBean;
    }

    public synchronized List<TrackEventBean> getTrackEventBeansList() {
        return new ArrayList<>(trackEventBeans);
    }
}
