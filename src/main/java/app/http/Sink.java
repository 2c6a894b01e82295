package app.http;

import java.io.Closeable;
import java.io.Flushable;

/**
 * Abstract base with no members of its own, only Closeable and Flushable.
 */
public abstract class Sink implements Closeable, Flushable {
   
}
