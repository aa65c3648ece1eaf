/*
 * A callback form of onReceive for handling broadcasts.
 */
package com.stardust.lormerex.core.content;

import android.content.Context;
import android.content.Intent;

public interface BroadcastReceiverInterface {
    void onReceive(Context context, Intent intent);
}
