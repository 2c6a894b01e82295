// Stand-in for Firebase Realtime Database (com.google.firebase.database.Transaction).
package com.google.firebase.database;

public class Transaction {
    private Transaction() {}

    public static Result success(MutableData data) { return new Result(true, data); }
    public static Result abort() { return new Result(false, null); }

    public static class Result {
        final boolean success;
        final MutableData data;

        Result(boolean success, MutableData data) { this.success = success; this.data = data; }

        public boolean isSuccess() { return success; }
    }

    public interface Handler {
        Result doTransaction(MutableData currentData);
        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }
}
