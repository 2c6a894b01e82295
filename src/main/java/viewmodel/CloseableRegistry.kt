/*
 * Keeps AutoCloseables under string keys and closes all of them once close is called. Putting a
 * new closeable under an existing key closes the one it replaces. Adding after close closes the
 * new one immediately. The map is guarded by lock, while closed is volatile so checks made outside
 * the lock see the latest value.
 */
package viewmodel

class CloseableRegistry {
    @Volatile
    private var closed = false
    private val lock = SynchronizedLock()
    private val keyToCloseable: MutableMap<String, AutoCloseable> = LinkedHashMap()
    private val closeables: MutableSet<AutoCloseable> = LinkedHashSet()

    fun addCloseable(key: String, closeable: AutoCloseable) {
        if (closed) {
            closeAndRethrow(closeable)
            return
        }
        val oldCloseable = synchronized(lock) { keyToCloseable.put(key, closeable) }
        closeAndRethrow(oldCloseable)
    }

    fun close() {
        if (closed) {
            return
        }
        closed = true
        synchronized(lock) {
            for (closeable in keyToCloseable.values) {
                closeAndRethrow(closeable)
            }
            for (closeable in closeables) {
                closeAndRethrow(closeable)
            }
            closeables.clear()
        }
    }

    private fun closeAndRethrow(closeable: AutoCloseable?) {
        try {
            closeable?.let { CloseableUtils.close(it) }
        } catch (e: Exception) {
            // The first failure is wrapped and thrown, so close stops before closing the rest.
            throw RuntimeException(e)
        }
    }

    fun getCloseable(key: String): AutoCloseable? {
        synchronized(lock) { return keyToCloseable.get(key) }
    }
}
