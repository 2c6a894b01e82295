// Stand-in for Firebase (com.google.firebase.FirebaseApp): the default app, set up from the app's context by
// FirebaseInitProvider at process start (or by initializeApp). Where no provider ran (Robolectric creates no manifest
// providers), it is set up from the process's current Application, as the provider would have been.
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
        Context current = currentApplication();
        // Firebase throws here when no default app was initialized; this one instead builds the
        // app from the process's current Application, and replaces it whenever that Application
        // changes.
        if (current != null && (instance == null || instance.applicationContext != current)) {
            instance = new FirebaseApp(current);
        }
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return instance;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    public Context getApplicationContext() { return applicationContext; }
}
