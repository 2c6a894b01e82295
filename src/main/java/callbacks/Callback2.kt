package callbacks

/** A one-argument callback: a path event, an emoji or a tool. */
typealias Callback2<T> = (T) -> Unit
