/*
 * Dispatches a message to its handler synchronously, on whichever thread runs this, without going
 * through the message queue.
 */
package com.stardust.lormerex.core.console;

import android.os.Handler;
import android.os.Message;

public final class MessageRunnable implements Runnable {
    private final Handler handler;
    private final Message message;

    public MessageRunnable(Handler handler, Message message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void run() {
        handler.dispatchMessage(message);
    }
}
