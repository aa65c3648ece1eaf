/*
 * Gives the app's launcher icon resource from its application info.
 */
package com.stardust.lormerex.core.notification

import android.content.Context

object ScriptNotification {
    @JvmStatic
    fun getLauncherIcon(context: Context): Int = context.applicationInfo.icon
}
