/*
 * Unbound service that holds a WindowManager and tells OverlayListeners when it is created and
 * destroyed. The static instance and listener set are shared. addOverlayListener calls onCreate at
 * once on a newly added listener if the service is already running, and onCreate and onDestroy
 * notify every registered listener.
 */
package talbeza.cn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import java.util.concurrent.CopyOnWriteArraySet;

import p2.OverlayListener;

public class UnqaqService extends Service {
    public static UnqaqService instance;
    public static CopyOnWriteArraySet<OverlayListener> listeners = new CopyOnWriteArraySet<>();
    public WindowManager windowManager;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    public static void addOverlayListener(OverlayListener overlayListener) {
        // Adding a listener that is already in the set does nothing, so it is not called a second
        // time.
        if (listeners.add(overlayListener)) {
            UnqaqService current = instance;
            if (current != null) {
                overlayListener.onCreate(current, current.windowManager);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // instance is set before the loop, so a listener added during the loop is called by
        // addOverlayListener, and only there.
        instance = this;
        for (OverlayListener listener : listeners) {
            listener.onCreate(this, this.windowManager);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // instance is cleared before listeners are told, so a listener added meanwhile is not
        // handed the service being destroyed. Listeners stay registered for the next onCreate.
        instance = null;
        for (OverlayListener listener : listeners) {
            listener.onServiceDestroy(this);
        }
    }
}
