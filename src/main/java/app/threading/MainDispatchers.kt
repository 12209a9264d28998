/*
 * Builds a main-looper dispatcher around an asynchronous Handler, yielding null instead of
 * throwing if creation fails. The handler factory tries Handler.createAsync by reflection on API
 * 28 and above, then a three-argument Handler constructor, and otherwise falls back to a plain
 * Handler.
 */
package app.threading

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainDispatchers {
    @Volatile
    private var choreographer: Choreographer? = null

    val mainDispatcher = runCatching {
        HandlerDispatcher(Looper.getMainLooper().createHandler(async = true))
    }.getOrNull()

    fun Looper.createHandler(async: Boolean): Handler {
        if (async) {
            if (Build.VERSION.SDK_INT >= 28) {
                val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                return method.invoke(null, this) as Handler
            }

            try {
                val ctor = Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType,
                )
                // The third argument true asks for async messages, and the callback stays null.
                return ctor.newInstance(this, null, true)
            } catch (_: NoSuchMethodException) {
                // No hidden async constructor: fall back to a plain handler below.
            }
        }
        return Handler(this)
    }
}
