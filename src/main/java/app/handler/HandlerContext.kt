/*
 * Queues each coroutine block on the handler's looper thread, so blocks run later, in posting
 * order.
 */
package app.handler

import android.os.Handler
import kotlin.coroutines.CoroutineContext

/** Dispatches each block by posting it to the given handler. */
class HandlerContext(private val handler: Handler) : HandlerDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }
}
