package appcontext

import android.content.Context
import android.os.Handler
import android.os.Looper

/** The application context and a handler on the main thread, for code that has no context of its own. */
object AppContextHolder {
    var context: Context? = null
        private set
    val mainHandler = Handler(Looper.getMainLooper())

    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }

    fun obtainContext(): Context = context ?: throw IllegalStateException("AppContextHolder is not initialised")

    fun post(block: () -> Unit) {
        mainHandler.post(block)
    }
}
