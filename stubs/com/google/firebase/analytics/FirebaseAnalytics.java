// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): records the events and user
// properties logged, in order, in this process.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final List<Map.Entry<String, Bundle>> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> userProperties = Collections.synchronizedMap(new HashMap<>());

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(new java.util.AbstractMap.SimpleImmutableEntry<>(name, params == null ? new Bundle() : new Bundle(params)));
    }

    public void setUserProperty(String name, String value) {
        if (value == null) userProperties.remove(name); else userProperties.put(name, value);
    }

    /**
     * Firebase Analytics keeps no readable log of events, so getLoggedEvents and getUserProperties
     * exist only here, returning copies in logging order.
     */
    public List<Map.Entry<String, Bundle>> getLoggedEvents() { return new ArrayList<>(events); }

    public Map<String, String> getUserProperties() { return new HashMap<>(userProperties); }

    public static class Param {
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";
        private Param() {}
    }

    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";
        private Event() {}
    }
}
