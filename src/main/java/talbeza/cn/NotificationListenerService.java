/*
 * Notification listener service that publishes its running instance through a static field and
 * fans each posted notification out to listeners added on that instance. Code that needs the
 * service registers an OnNotificationServiceEnabledListener through the Companion. That listener
 * is called at once if an instance exists, or else queued and called from onCreate. listenersLock
 * guards both the instance and the queue, so a listener cannot be queued just after onCreate
 * drained the queue and then be missed. Removal callbacks are ignored.
 */
package talbeza.cn;

import android.service.notification.StatusBarNotification;

import androidx.annotation.RequiresApi;

import com.stardust.notification.Notification;
import com.stardust.view.accessibility.NotificationListener;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

@RequiresApi(api = 18)
public final class NotificationListenerService extends android.service.notification.NotificationListenerService {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * Set in onCreate and cleared in onDestroy, both under listenersLock.
     */
    private static NotificationListenerService instance = null;
    /**
     * Listeners waiting for the service. onCreate swaps in a fresh list, so each queued listener
     * is notified once.
     */
    private static ArrayList<NotificationListenerService.Companion.OnNotificationServiceEnabledListener> enableListeners = new ArrayList<>();
    private static final ReentrantLock listenersLock = new ReentrantLock();
    /**
     * Copy-on-write, so iteration in onNotificationPosted walks a snapshot while listeners are
     * added or removed on other threads.
     */
    private final CopyOnWriteArrayList<NotificationListener> mNotificationListeners = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        ArrayList<Companion.OnNotificationServiceEnabledListener> iterable;
        ReentrantLock reentrantLock = listenersLock;
        reentrantLock.lock();
        try {
            instance = this;
            // The list is taken and replaced inside the lock. A concurrent
            // addOnNotificationServiceEnabledListener therefore either lands in the list drained
            // here or sees instance set and calls the listener itself.
            iterable = enableListeners;
            enableListeners = new ArrayList<>();
        } finally {
            reentrantLock.unlock();
        }
        // Pending listeners are notified outside the lock
        for (Companion.OnNotificationServiceEnabledListener listener : iterable) {
            listener.onNotificationServiceEnabled(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ReentrantLock reentrantLock = listenersLock;
        reentrantLock.lock();
        try {
            instance = null;
            // With instance cleared, later registrations are queued until the next onCreate.
            reentrantLock.unlock();
        } catch (Throwable th) {
            reentrantLock.unlock();
            throw th;
        }
    }

    public final void addListener(NotificationListener notificationListener) {
        Intrinsics.checkNotNullParameter(notificationListener, "listener");
        this.mNotificationListeners.add(notificationListener);
    }

    public final boolean removeListener(NotificationListener notificationListener) {
        Intrinsics.checkNotNullParameter(notificationListener, "listener");
        return this.mNotificationListeners.remove(notificationListener);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification, android.service.notification.NotificationListenerService.RankingMap rankingMap) {
        // The ranking variant forwards to the one-argument method, so both entry points share the
        // fan-out below.
        onNotificationPosted(statusBarNotification);
    }

    /**
     * Removals are not forwarded to listeners in either variant.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification, android.service.notification.NotificationListenerService.RankingMap rankingMap) {
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        // A null notification is skipped. Key, notification and package name are read again for
        // each listener, and Notification.Companion.create is called once per listener.
        if (statusBarNotification != null) {
            Iterator<NotificationListener> it = this.mNotificationListeners.iterator();
            while (it.hasNext()) {
                NotificationListener next = it.next();
                Notification.Companion companion = Notification.Companion;
                String key = statusBarNotification.getKey();
                Intrinsics.checkNotNullExpressionValue(key, "sbn.key");
                android.app.Notification notification = statusBarNotification.getNotification();
                Intrinsics.checkNotNullExpressionValue(notification, "sbn.notification");
                String packageName = statusBarNotification.getPackageName();
                Intrinsics.checkNotNullExpressionValue(packageName, "sbn.packageName");
                next.onNotification(companion.create(key, notification, packageName));
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Reads instance without the lock, so the value may change right after it is returned.
         */
        public final NotificationListenerService getInstance() {
            return NotificationListenerService.instance;
        }

        public interface OnNotificationServiceEnabledListener {
            void onNotificationServiceEnabled(NotificationListenerService notificationListenerService);
        }

        /**
         * Notifies the listener at once if the service is running, otherwise queues it.
         * Returns true when the listener was queued.
         */
        public final boolean addOnNotificationServiceEnabledListener(NotificationListenerService.Companion.OnNotificationServiceEnabledListener listener) {
            NotificationListenerService current;
            Intrinsics.checkNotNullParameter(listener, "listener");
            NotificationListenerService.listenersLock.lock();
            try {
                current = NotificationListenerService.Companion.getInstance();
                if (current == null) {
                    NotificationListenerService.enableListeners.add(listener);
                }
            } finally {
                NotificationListenerService.listenersLock.unlock();
            }
            // For example, if the service is not running, the listener is queued and true is
            // returned; if it is running, the listener is called here after unlocking and false is
            // returned.
            boolean queued = true;
            if (current != null) {
                listener.onNotificationServiceEnabled(current);
                queued = false;
            }
            return queued;
        }
    }
}
