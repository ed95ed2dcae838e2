/*
 * Stand-in for the analytics service's client, com.mixpanel.android.mpmetrics.MixpanelAPI (served by
 * no registry here): only the members this project calls. It sends nothing; it keeps the super
 * properties, the timed event names and the tracked events it is given, one instance per token.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MixpanelAPI {
    private static final Map<String, MixpanelAPI> INSTANCES = new HashMap<>();

    private final Map<String, Object> superProperties = new HashMap<>();
    private final List<String> timedEvents = new ArrayList<>();
    private final List<Map.Entry<String, Map<String, Object>>> trackedEvents = new ArrayList<>();

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = INSTANCES.get(token);
        if (instance == null) {
            instance = new MixpanelAPI();
            INSTANCES.put(token, instance);
        }
        return instance;
    }

    public synchronized void registerSuperPropertiesMap(Map<String, Object> properties) {
        superProperties.putAll(properties);
    }

    public synchronized void unregisterSuperProperty(String name) {
        superProperties.remove(name);
    }

    public synchronized void timeEvent(String eventName) {
        timedEvents.add(eventName);
    }

    public synchronized void trackMap(String eventName, Map<String, Object> properties) {
        Map<String, Object> event = new HashMap<>(superProperties);
        event.putAll(properties);
        trackedEvents.add(new java.util.AbstractMap.SimpleEntry<>(eventName, event));
    }

    public synchronized Map<String, Object> getSuperProperties() {
        return new HashMap<>(superProperties);
    }

    public synchronized List<String> getTimedEvents() {
        return new ArrayList<>(timedEvents);
    }

    public synchronized List<Map.Entry<String, Map<String, Object>>> getTrackedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(trackedEvents));
    }
}
