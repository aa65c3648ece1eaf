/*
 * Robolectric tests of whole script runs through TestHost and of V8Runtime release rules; each run
 * is awaited and judged by its event list and the console lines it logged. Later gives scripts
 * promises that another thread settles after 200 ms.
 */
package org.lormerex.autojspro.v8

import app.lantato.V8Runtime
import executor.ScriptExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.util.V8Promise
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import talbeza.cn.TestHost
import java.io.Closeable
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private lateinit var log: MutableList<String>

    @Before
    fun setUp() {
        TestHost.startService()
        log = TestHost.captureLog()
    }

    @Test
    fun stringScriptPrintsAndSucceeds() {
        val run = TestHost.run("console.log(1 + 2)").await()
        assertEquals(listOf("start", "success"), run.events)
        assertEquals("3", log.last())
    }

    @Test
    fun jsErrorsEndWithException() {
        // A syntax error and a thrown Error must both end in exception with no success event, and
        // the message must carry the JS error text.
        for ((script, message) in listOf("var = ;" to "missing variable name", "throw new Error('boom')" to "Error: boom")) {
            val run = TestHost.run(script).await()
            assertEquals(listOf("start", "exception"), run.events)
            assertTrue(run.error!!.message, run.error!!.message!!.contains(message))
        }
    }

    @Test
    fun delayedWorkRunsBeforeTheEnd() {
        TestHost.run("setTimeout(function () { console.log('late'); }, 300); console.log('early');").await()
        // await returns only after the 300 ms timer has fired, so late is logged after early.
        assertEquals(listOf("early", "late"), log.takeLast(2))
    }

    @Test
    fun keepRunningPromiseHoldsTheScriptUntilSettledFromAnotherThread() {
        val run = TestHost.run("""
            var Later = Java.type('org.lormerex.autojspro.v8.EngineTest${'$'}Later');
            Later.resolve(new (Java.type('java.lang.StringBuilder'))('ab')).then(function (v) { console.log('resolved ' + v.length()); });
            Later.reject('no').then(null, function (e) { console.log('rejected ' + e); });
        """).await()
        assertEquals(listOf("start", "success"), run.events)
        // The two promises settle on separate threads, so their order is free and a set is
        // compared.
        assertEquals(setOf("resolved 2", "rejected no"), log.takeLast(2).toSet())
    }

    @Test
    fun stopAllEndsAScriptThatKeepsPostingWork() {
        val run = TestHost.run("(function tick() { setTimeout(tick, 1); })();")
        // Waiting for start means the stop reaches a script that is already running.
        TestHost.idleUntil { "start" in run.events }
        ScriptExecutor.instance.stopAllSync()
        assertTrue(run.await().ended)
        // stopAllSync joins each script thread, and V8ScriptEngine.run's finally removes the
        // engine, so the set is empty here.
        assertTrue(ScriptExecutor.instance.engineManager.getEngines().isEmpty())
    }

    @Test
    fun fileScriptRunsOnAFileScriptThread() {
        val file = File.createTempFile("script", ".js").apply { writeText("console.log(Java.type('java.lang.Thread').currentThread().getClass().getName())") }
        // A path makes V8ScriptEngine choose FileScriptThread, which the script confirms by
        // printing its thread's class.
        assertEquals(listOf("start", "success"), TestHost.run("", file.path).await().events)
        assertEquals("app.thread.FileScriptThread", log.last())
    }

    @Test
    fun releaseReportsLeaksAndClosesWeakJavaObjects() {
        val runtime = V8Runtime("global", null)
        var closed = false
        runtime.javaRefs.register(V8Object(runtime), Closeable { closed = true })
        V8Object(runtime)
        // Released with true, the runtime must close the Closeable tied to the registered object
        // and log one leftover object under tag PlutoV8.
        runtime.release(true)
        assertTrue(closed)
        assertTrue(ShadowLog.getLogsForTag("PlutoV8").any { it.msg == "1 Object(s) still exist in runtime" })
    }

    @Test
    fun addValueLeavesTheCallersHandleOpen() {
        val runtime = V8Runtime("global", null)
        val value = V8Object(runtime)
        // addValue must not release the caller's handle; the runtime is then released with false.
        runtime.addValue("key", value)
        assertFalse(value.isReleased)
        runtime.release(false)
    }

    /** Keep-running promises settled from another thread. */
    object Later {
        @JvmStatic
        fun resolve(value: Any?) = settle { it.resolve(value) }

        @JvmStatic
        fun reject(error: Any?) = settle { it.reject(error) }

        /**
         * The promise is made on the calling script's runtime with true as its second argument,
         * then settled from a new thread.
         */
        private fun settle(block: (V8Promise) -> Unit) = V8Promise(V8Runtime.currentRuntime.get(), true).also {
            Thread { Thread.sleep(200); block(it) }.start()
        }
    }
}
