/*
 * Checks that mainDispatcher runs blocks later on the main thread, and that createHandler marks
 * messages asynchronous only when asked.
 */
package app.handler

import android.os.Looper
import android.os.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainThreadHandlerTest {
    @Test
    fun mainDispatcherRunsABlockOnTheMainThread() {
        var ranOn: Thread? = null
        CoroutineScope(MainThreadHandler.mainDispatcher!!).launch { ranOn = Thread.currentThread() }
        // Launching only posts the block, so it has not run before the looper idles.
        assertEquals(null, ranOn)

        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(Looper.getMainLooper().thread, ranOn)
    }

    @Test
    fun createHandlerMakesAsyncMessagesOnlyWhenAsked() {
        val looper = Looper.getMainLooper()
        fun sentAsync(async: Boolean): Boolean {
            val handler = MainThreadHandler.createHandler(looper, async)
            // The message is sent through the handler under test. Its asynchronous flag then shows
            // how that handler was created.
            val message = Message.obtain(handler) {}
            handler.sendMessage(message)
            return message.isAsynchronous.also { assertEquals(looper, handler.looper) }
        }

        assertTrue(sentAsync(true))
        assertFalse(sentAsync(false))
    }
}
