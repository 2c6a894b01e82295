// Stand-in for Firebase (com.google.firebase.FirebaseApp): the default app, set up from the app's context by
// FirebaseInitProvider at process start (or by initializeApp).
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context applicationContext;

    private FirebaseApp(Context context) { this.applicationContext = context.getApplicationContext(); }

    public static synchronized FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context);
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return instance;
    }

    public Context getApplicationContext() { return applicationContext; }
}
