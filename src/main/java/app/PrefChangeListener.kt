package app

import android.content.SharedPreferences
import talbeza.cn.GlxaenService

/** Moves the script service in or out of the foreground when pref key_foreground_service changes. */
class PrefChangeListener(private val service: GlxaenService) : SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        if (key == "key_foreground_service") {
            service.updateForeground(prefs.getBoolean(key, false))
        }
    }
}
