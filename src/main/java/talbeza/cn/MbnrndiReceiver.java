/*
 * Routes broadcasts to script callbacks through a static registry keyed by random UUID strings.
 * register ties a callback to the PlutoJS instance current on the calling thread and returns the
 * id. A broadcast whose "id" extra matches an entry has its callback posted as a DispatchTask to
 * that PlutoJS instance. The instance is held weakly, so once it is collected its broadcasts are
 * dropped, while the entry stays until unregister removes it.
 */
package talbeza.cn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import com.stardust.lormerex.core.content.BroadcastReceiverInterface;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.jvm.internal.Intrinsics;

import i5.DispatchTask;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.j2v8.V8;

import android.util.Pair;

@Keep
public final class MbnrndiReceiver extends BroadcastReceiver {
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * ConcurrentHashMap lets register, unregister and onReceive run on different threads without
     * extra locking.
     */
    private static final ConcurrentHashMap<String, Pair<WeakReference<PlutoJS>, BroadcastReceiverInterface>> registry = new ConcurrentHashMap<>();

    public static final String register(BroadcastReceiverInterface callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Must be called on a thread with an attached PlutoJS; otherwise an IllegalStateException
        // names the thread.
        PlutoJS plutoJs = PlutoJS.current.get();
        if (plutoJs == null) {
            throw new IllegalStateException(Intrinsics.stringPlus("no plutojs instance attached to ", Thread.currentThread()));
        }
        WeakReference<PlutoJS> weakRuntime = new WeakReference<>(plutoJs);
        // A fresh UUID per call means registering the same callback twice yields two ids and two
        // entries.
        String id = UUID.randomUUID().toString();
        registry.put(id, new Pair<>(weakRuntime, callback));
        return id;
    }

    public static final void unregister(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        registry.remove(id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String stringExtra = intent.getStringExtra("id");
        // Broadcasts with no id extra, an unknown id, or a collected runtime are ignored without
        // error.
        if (stringExtra != null) {
            Pair<WeakReference<PlutoJS>, BroadcastReceiverInterface> pair = registry.get(stringExtra);
            if (pair != null) {
                WeakReference<PlutoJS> weakReference = pair.first;
                BroadcastReceiverInterface broadcastReceiverInterface = pair.second;
                PlutoJS plutoJS = weakReference.get();
                if (plutoJS != null) {
                    // The callback is not run here; it runs when the PlutoJS instance processes
                    // the posted task.
                    plutoJS.post(new DispatchTask(broadcastReceiverInterface, context, intent));
                }
            }
        }
    }

    /**
     * Static entry that forwards to deliverReceive, which calls the callback's onReceive directly
     * on the caller's thread.
     */
    public static void dispatchReceive(BroadcastReceiverInterface callback, Context context, Intent intent, V8 runtime) {
        deliverReceive(callback, context, intent, runtime);
    }

    private static final void deliverReceive(BroadcastReceiverInterface callback, Context context, Intent intent, V8 runtime) {
        Intrinsics.checkNotNullParameter(callback, "$callback");
        Intrinsics.checkNotNullParameter(context, "$context");
        Intrinsics.checkNotNullParameter(intent, "$intent");
        callback.onReceive(context, intent);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
        }
    }
}
