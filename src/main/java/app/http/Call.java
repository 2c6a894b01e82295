/*
 * A cancellable request call that can be enqueued with a callback, plus a Factory that creates
 * calls.
 */
package app.http;

public interface Call extends Cloneable {

    boolean isExecuted();

    Request request();

    void cancel();

    void enqueue(Callback callback);

    interface Factory {

        Call newCall(Request request);
    }
}
