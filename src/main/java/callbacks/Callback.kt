package callbacks

/** A one-argument callback: a path event, an emoji or a tool. */
typealias Callback<T> = (T) -> Unit
