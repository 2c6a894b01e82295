// Stand-in for Firebase Realtime Database (com.google.firebase.database.DatabaseReference): one location (a "/" path).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public String getKey() {
        int slash = path.lastIndexOf('/');
        return path.isEmpty() ? null : path.substring(slash + 1);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.normalize(path + "/" + pathString));
    }

    /**
     * The returned task has already finished, whereas Firebase's completes only after its server
     * confirms the write.
     */
    public Task<Void> setValue(Object value) { return database.write(path, value); }

    public Task<Void> removeValue() { return database.write(path, null); }

    public void addListenerForSingleValueEvent(ValueEventListener listener) { database.readOnce(path, listener); }

    public void runTransaction(Transaction.Handler handler) { database.transact(path, handler); }
}
