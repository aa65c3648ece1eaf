/*
 * Wraps a platform notification's key, package, title and text for listeners; the title and text
 * come from the notification's extras.
 */
package com.stardust.notification

/** A posted notification as listeners see it. */
class Notification(val key: String, val packageName: String, val title: String?, val text: String?) {
    companion object {
        /**
         * A missing extra gives null, and toString drops any styling spans.
         */
        fun create(key: String, notification: android.app.Notification, packageName: String) = Notification(
            key, packageName,
            notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)?.toString(),
            notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString()
        )
    }
}
