// Stand-in for Firebase Realtime Database (com.google.firebase.database.DataSnapshot): the value at one location.
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) { this.key = key; this.value = value; }

    public String getKey() { return key; }
    public boolean exists() { return value != null; }
    public Object getValue() { return value; }
    /**
     * Unlike Firebase, custom classes are cast, not mapped from fields.
     */
    public <T> T getValue(Class<T> valueType) { return FirebaseDatabase.convert(value, valueType); }
}
