package viewmodel

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * A coroutine scope that can be closed.
 */
class CloseableCoroutineScope(
    override val coroutineContext: CoroutineContext,
) : AutoCloseable, CoroutineScope {
    /**
     * Cancels the Job in this context, so its children stop and later launches start cancelled.
     */
    override fun close() {
        coroutineContext.cancel()
    }
}
