// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics): records log lines, custom
// keys and non-fatal exceptions in this process.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Object> customKeys = Collections.synchronizedMap(new HashMap<>());
    private final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<>());

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public void log(String message) { logs.add(message); }
    public void recordException(Throwable throwable) { exceptions.add(throwable); }
    public void setCustomKey(String key, String value) { customKeys.put(key, value); }
    public void setCustomKey(String key, boolean value) { customKeys.put(key, value); }
    public void setCustomKey(String key, int value) { customKeys.put(key, value); }
    public void setCustomKey(String key, long value) { customKeys.put(key, value); }

    /**
     * Crashlytics sends these to its servers, so getLogs, getCustomKeys and getRecordedExceptions
     * exist only here, as copies.
     */
    public List<String> getLogs() { return new ArrayList<>(logs); }
    public Map<String, Object> getCustomKeys() { return new HashMap<>(customKeys); }
    public List<Throwable> getRecordedExceptions() { return new ArrayList<>(exceptions); }
}
