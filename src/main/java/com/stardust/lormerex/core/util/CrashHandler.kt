/*
 * The handler needs AppContextHolder to be initialised. It sends the error's message and its full
 * stack trace to the report activity as the extras "message" and "error".
 */
package com.stardust.lormerex.core.util

import android.content.Intent
import android.os.Process
import android.util.Log
import appcontext.AppContextHolder

/** Opens the crash report screen for an uncaught exception, then ends the process. */
class CrashHandler(private val crashReportActivity: Class<*>) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        val context = AppContextHolder.obtainContext()
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context such
        // as the application context.
        context.startActivity(
            Intent(context, crashReportActivity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("message", error.message)
                .putExtra("error", Log.getStackTraceString(error))
        )
        Process.killProcess(Process.myPid())
    }
}
