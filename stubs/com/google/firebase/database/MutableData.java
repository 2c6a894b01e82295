// Stand-in for Firebase Realtime Database (com.google.firebase.database.MutableData): the value a transaction changes.
package com.google.firebase.database;

public class MutableData {
    private Object value;

    MutableData(Object value) { this.value = value; }

    public Object getValue() { return value; }
    public <T> T getValue(Class<T> valueType) { return FirebaseDatabase.convert(value, valueType); }
    public void setValue(Object value) { this.value = value; }
}
