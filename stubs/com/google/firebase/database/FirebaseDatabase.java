// Stand-in for Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase): a JSON tree kept in the
// app's files dir (firebase_database.json), so its data survives app restarts. Writes and transactions run at once
// under a lock and are saved to the file; listeners and transaction results are delivered on the main thread.
package com.google.firebase.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private final File file;
    private JSONObject root;

    private FirebaseDatabase(Context context) {
        this.context = context;
        this.file = new File(context.getFilesDir(), "firebase_database.json");
        this.root = load();
    }

    /**
     * Firebase keeps one instance for the default app; this one is rebuilt and reloads the file
     * whenever FirebaseApp reports a different application context.
     */
    public static synchronized FirebaseDatabase getInstance() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        if (instance == null || instance.context != context) instance = new FirebaseDatabase(context);
        return instance;
    }

    public DatabaseReference getReference(String path) { return new DatabaseReference(this, normalize(path)); }

    public DatabaseReference getReference() { return new DatabaseReference(this, ""); }

    static String normalize(String path) {
        StringBuilder b = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            if (b.length() > 0) b.append('/');
            b.append(part);
        }
        return b.toString();
    }

    private JSONObject load() {
        try {
            if (file.exists()) return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
        return new JSONObject();
    }

    private void save() {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new DatabaseException("Could not save the database: " + e.getMessage());
        }
    }

    private Object get(String path) {
        Object node = root;
        if (path.isEmpty()) return toPlain(root);
        for (String part : path.split("/")) {
            if (!(node instanceof JSONObject)) return null;
            node = ((JSONObject) node).opt(part);
        }
        return node == null || node == JSONObject.NULL ? null : toPlain(node);
    }

    private void put(String path, Object value) throws JSONException {
        if (path.isEmpty()) {
            root = value instanceof java.util.Map ? new JSONObject((java.util.Map<?, ?>) value) : new JSONObject();
            return;
        }
        String[] parts = path.split("/");
        JSONObject node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            JSONObject next = node.optJSONObject(parts[i]);
            if (next == null) {
                if (value == null) return;
                next = new JSONObject();
                node.put(parts[i], next);
            }
            node = next;
        }
        if (value == null) node.remove(parts[parts.length - 1]);
        else node.put(parts[parts.length - 1], JSONObject.wrap(value));
    }

    private static Object toPlain(Object node) {
        if (node instanceof JSONObject) {
            java.util.Map<String, Object> map = new java.util.HashMap<>();
            JSONObject o = (JSONObject) node;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, toPlain(o.opt(k)));
            }
            return map;
        }
        return node;
    }

    private static String keyOf(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    synchronized Task<Void> write(String path, Object value) {
        try {
            put(path, value);
            save();
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Only onDataChange is ever called here; Firebase calls onCancelled when a read is refused.
     */
    void readOnce(String path, ValueEventListener listener) {
        Object value;
        synchronized (this) {
            value = get(path);
        }
        MAIN.post(() -> listener.onDataChange(new DataSnapshot(keyOf(path), value)));
    }

    /**
     * doTransaction runs exactly once, under the lock and against the local tree; Firebase may
     * call it again whenever its server holds a different value.
     */
    void transact(String path, Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        Object result;
        synchronized (this) {
            MutableData data = new MutableData(get(path));
            Transaction.Result r;
            try {
                r = handler.doTransaction(data);
            } catch (RuntimeException e) {
                r = Transaction.abort();
                error = new DatabaseError(-11, "User code called from the Firebase Database runloop threw an exception: " + e);
            }
            if (r.success) {
                try {
                    put(path, r.data.getValue());
                    save();
                    committed = true;
                } catch (Exception e) {
                    error = new DatabaseError(-10, e.getMessage());
                }
            }
            result = get(path);
        }
        DatabaseError finalError = error;
        boolean finalCommitted = committed;
        MAIN.post(() -> handler.onComplete(finalError, finalCommitted, new DataSnapshot(keyOf(path), result)));
    }

    /**
     * Firebase also maps values onto custom classes by their fields; here any type other than
     * numbers, Boolean and String is only cast.
     */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        if (value == null) return null;
        if (type == Integer.class || type == int.class) return (T) Integer.valueOf(((Number) value).intValue());
        if (type == Long.class || type == long.class) return (T) Long.valueOf(((Number) value).longValue());
        if (type == Double.class || type == double.class) return (T) Double.valueOf(((Number) value).doubleValue());
        if (type == Float.class || type == float.class) return (T) Float.valueOf(((Number) value).floatValue());
        if (type == Boolean.class || type == boolean.class) return (T) value;
        if (type == String.class) return (T) String.valueOf(value);
        return type.cast(value);
    }
}
