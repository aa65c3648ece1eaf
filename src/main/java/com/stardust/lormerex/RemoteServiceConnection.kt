/*
 * Links the remote service's binder to GlxaenService's shared state. On connect it stores the
 * interface and runs the queued blocks; on disconnect it clears the interface.
 */
package com.stardust.lormerex

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import app.RemoteService
import talbeza.cn.GlxaenService

/** Connection to GlxaenService: hands the binder to the blocks waiting for it. */
class RemoteServiceConnection(val context: Context) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // A null or foreign binder gives null and leaves both the state and the queue untouched.
        val service = RemoteService.Stub.asInterface(binder) ?: return
        GlxaenService.remoteService = service
        val pending = GlxaenService.pendingCallbacks
        // Blocks run in the order they were queued, and each is removed before it runs.
        while (pending.isNotEmpty()) {
            pending.removeFirst()(service)
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        GlxaenService.remoteService = null
    }
}
