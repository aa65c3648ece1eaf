/*
 * Callback that receives each posted notification as a Notification.
 */
package com.stardust.view.accessibility;

import com.stardust.notification.Notification;

public interface NotificationListener {
    void onNotification(Notification notification);
}
