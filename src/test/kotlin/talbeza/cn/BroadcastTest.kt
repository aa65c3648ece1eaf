/*
 * Drives MbnrndiReceiver with explicit broadcasts that carry an id and a message. A script
 * registers one callback, registers and then unregisters a second, and prints both ids. It keeps
 * running until the callback sets done, then ends. The test checks that only the live id reaches
 * the script, that it does so on the script's own thread, and that nothing is delivered once the
 * script has ended.
 */
package talbeza.cn

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BroadcastTest {
    @Test
    fun broadcastRunsTheScriptsCallbackUntilUnregisteredOrEnded() {
        TestHost.startService()
        val log = TestHost.captureLog()
        val app = RuntimeEnvironment.getApplication()
        // The receiver looks up the callback by the "id" extra; "msg" is the text the callback
        // logs.
        fun send(id: String) {
            app.sendBroadcast(Intent(app, MbnrndiReceiver::class.java).putExtra("id", id).putExtra("msg", "hi"))
        }
        // The script keeps itself alive with a 20 ms polling timer until the callback sets done.
        val run = TestHost.run("""
            var done = false, Thread = Java.type('java.lang.Thread');
            var id = broadcasts.register(function (context, intent) {
                console.log('got ' + intent.getStringExtra('msg') + ' on ' + Thread.currentThread().getName()); done = true;
            });
            var gone = broadcasts.register(function () { console.log('unregistered one ran'); });
            broadcasts.unregister(gone);
            console.log(id + ' ' + gone);
            (function wait() { if (!done) setTimeout(wait, 20); })();
        """)
        TestHost.idleUntil { log.isNotEmpty() }
        // The first log line is the registered id and the unregistered id, separated by a space.
        val (id, gone) = log[0].split(" ")
        // The unregistered id must produce no log line.
        send(gone)
        send(id)
        // The callback set done, so the wait loop stops and the script ends.
        run.await()
        // Sent after the script ended; this must add no line either.
        send(id)
        TestHost.idleUntil { true }
        // Exactly one callback line exists, and it ran on the thread named ScriptThread- plus the
        // execution id.
        assertEquals(listOf("got hi on ScriptThread-" + run.execution.id), log.drop(1))
        assertTrue(run.events.contains("success"))
    }
}
