package app.http;

/**
 * Single-method contract for anything whose work can be cancelled.
 */
public  interface Cancelable {
    void cancel();
}
