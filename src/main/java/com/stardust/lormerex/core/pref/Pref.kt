/*
 * Reads boolean settings from the app's default preferences, and both flags are false when unset.
 * get throws IllegalStateException until AppContextHolder.init has run.
 */
package com.stardust.lormerex.core.pref

import android.content.SharedPreferences
import android.preference.PreferenceManager
import appcontext.AppContextHolder

object Pref {
    @JvmStatic
    fun get(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.obtainContext())

    fun isStableModeEnabled() = get().getBoolean("key_stable_mode", false)

    fun isGestureObservingEnabled() = get().getBoolean("key_gesture_observing", false)
}
