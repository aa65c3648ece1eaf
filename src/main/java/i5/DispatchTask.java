/*
 * Captures a broadcast's callback, context and intent, and when run hands them to
 * MbnrndiReceiver.dispatchReceive together with the runtime current on the running thread.
 */
package i5;

import android.content.Context;
import android.content.Intent;

import com.stardust.lormerex.core.content.BroadcastReceiverInterface;

import app.lantato.V8Runtime;
import talbeza.cn.MbnrndiReceiver;

/** Delivers a broadcast to a script's callback on the script's thread. */
public final class DispatchTask implements Runnable {
    private final BroadcastReceiverInterface callback;
    private final Context context;
    private final Intent intent;

    public DispatchTask(BroadcastReceiverInterface callback, Context context, Intent intent) {
        this.callback = callback;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        // The runtime is read when the task runs, not when it is built, so the task must run on
        // the script's thread.
        MbnrndiReceiver.dispatchReceive(callback, context, intent, V8Runtime.currentRuntime.get());
    }
}
