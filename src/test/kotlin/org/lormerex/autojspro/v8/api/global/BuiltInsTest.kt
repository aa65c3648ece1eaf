/*
 * Runs one script that exercises the script globals (version, engineService, properties,
 * androidContext, scriptService) and checks the log lines they print. A second engine started from
 * the script keeps itself alive with setTimeout, so the running-engine count reads 2. The executor
 * callback stops every engine, which is what lets the test wait for an empty engine list.
 * Foreground mode is then switched off by a second script.
 */
package org.lormerex.autojspro.v8.api.global

import executor.ScriptExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import talbeza.cn.TestHost

@RunWith(RobolectricTestRunner::class)
class BuiltInsTest {
    @Test
    fun scriptsUseTheBuiltIns() {
        val service = TestHost.startService()
        val log = TestHost.captureLog()
        // The second engine's self-rescheduling timer never ends on its own; only stopAll(true),
        // run later from the executor callback, ends it.
        val run = TestHost.run("""
            var Src = Java.type('com.stardust.lormerex.script.ScriptSource');
            var Task = Java.type('com.stardust.lormerex.execution.ScriptExecutionTask');
            console.log(version());
            var second = engineService.execute(new Task(new Src('second', '(function t() { setTimeout(t, 5); })()', null), null, engineService.newExecutionConfig()));
            var engines = engineService.getRunningEngines();
            console.log(engines.size() + ' ' + engines.contains(engineService.myEngine()) + ' ' + (second.getId() > 0));
            console.log(properties.get('class.notification_broadcast_receiver') + ' ' + androidContext.getPackageName());
            scriptService.setForeground(true);
            engineService.handler().post(function () { console.log('handler'); });
            engineService.executor().execute(function () { console.log('executor'); engineService.stopAll(true); });
        """).await()
        // await only waits for this script's listener, so the test also waits for the looping
        // second engine to be stopped before reading the log.
        TestHost.idleUntil { ScriptExecutor.instance.engineManager.getEngines().isEmpty() }
        // The handler line comes before the executor line, and the executor line is the last one
        // logged because its callback then stops all engines.
        assertEquals(listOf("Pro 9.0.18-0", "2 true true", "talbeza.cn.MbnrndiReceiver talbeza.cn", "handler", "executor"), log)
        assertTrue(run.ended)
        // setForeground(true) must have left a foreground notification on the service without
        // stopping it.
        assertTrue(shadowOf(service).lastForegroundNotification != null && !shadowOf(service).isForegroundStopped)
        // This runs on a fresh engine, because the earlier ones were all stopped.
        TestHost.run("scriptService.setForeground(false)").await()
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
