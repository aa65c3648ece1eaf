/*
 * One shared copy of the screen's orientation and dp size, copied in by update and readable from
 * any thread.
 */
package display

import android.content.res.Configuration

/** The screen's current configuration, kept up to date by GlxaenService. */
class ScreenConfig private constructor() {
    @Volatile
    var orientation = Configuration.ORIENTATION_UNDEFINED
        private set
    @Volatile
    var screenWidthDp = 0
        private set
    @Volatile
    var screenHeightDp = 0
        private set

    /**
     * Before the first call, orientation is undefined and both sizes are 0.
     */
    fun update(config: Configuration) {
        orientation = config.orientation
        screenWidthDp = config.screenWidthDp
        screenHeightDp = config.screenHeightDp
    }

    companion object {
        private val instance = ScreenConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
