package permission

import android.content.Context
import android.os.Build
import android.provider.Settings

/** True when this app may draw over other apps (always below API 23). */
fun canDrawOverlaysOrDenied(context: Context) =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
