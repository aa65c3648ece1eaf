/*
 * Initializes AppContextHolder first, because the installed logger, LogFragment's companion, posts
 * through it.
 */
package v1

import android.app.Application
import appcontext.AppContextHolder
import org.lormerex.autojspro.v8.util.NativeLogger

object AppInitializer {
    fun init(application: Application) {
        AppContextHolder.init(application)
        NativeLogger.INSTANCE.logger = f2.LogFragment.Companion
    }
}
