package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.InvocationTargetException

//Singleton Pattern
object MainThreadHandler {
    /**
     * Null when building the handler or its wrapper throws, so every caller must handle a missing
     * dispatcher.
     */
    @JvmField
    val mainDispatcher: HandlerDispatcher? =
        runCatching {
            HandlerContext(                                 // Executing with runCatching
                createHandler(                          // Based on OS, it creates Main thread handler object
                    Looper.getMainLooper(),
                    true
                )
            )
        }.getOrNull()                                      // If success, returns instance; else, returns null

    @Volatile
    private var choreographer: Choreographer? = null        // Default null

    // Function to create Handler based on SDK version
    @JvmStatic
    @Throws(
        IllegalAccessException::class,
        InstantiationException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Async handlers post messages that synchronization barriers do not hold back. With async
     * false, or when the hidden constructor is absent, this returns an ordinary handler.
     */
    fun createHandler(
        looper: Looper,
        async: Boolean
    ): Handler {                       // Takes looper and boolean if async required
        return if (async) {                                       // If asynchronous handler needed
            // Handler.createAsync is public from API 28. It is still looked up and invoked
            // reflectively here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {   // Using 28+ => API 28+
                Handler::class.java.getDeclaredMethod(
                    "createAsync",
                    Looper::class.java
                )
                    .invoke(null, looper) as Handler        // Create async handler using reflection
            } else {                                                   // For < 28
                // Only NoSuchMethodException falls back to a synchronous handler. Other reflection
                // errors propagate to the caller.
                try {
                    Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType
                    ).newInstance(
                        looper,
                        null,
                        true
                    )        // Create with parameter async = true
                } catch (e: NoSuchMethodException) {
                    Handler(looper)                           // fallback synchronous
                }
            }
        } else {
            Handler(looper)                                           // Normal handler fallback
        }
    }
}
