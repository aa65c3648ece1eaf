package talbeza.cn

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import app.launch.LaunchState
import com.stardust.lormerex.execution.ExecutionConfig
import com.stardust.lormerex.execution.ScriptExecution
import com.stardust.lormerex.execution.ScriptExecutionListener
import com.stardust.lormerex.execution.ScriptExecutionTask
import com.stardust.lormerex.script.ScriptSource
import executor.ScriptExecutor
import org.lormerex.autojspro.v8.util.NativeLogger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

/** The host's part for tests: what Android would do when the app binds its service, and waiting. */
object TestHost {
    /**
     * Creates GlxaenService and makes bindService hand its binder to the app's connection, then
     * waits until the bundled project that App started has run.
     */
    fun startService(): GlxaenService {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(GlxaenService::class.java).create().get()
        val binder = service.onBind(Intent(app, GlxaenService::class.java))
        val name = ComponentName(app, GlxaenService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder)
        // a connection made before the binder was registered gets it now, as Android would hand it
        idleUntil { LaunchState.job!!.isCompleted }
        shadowOf(app).boundServiceConnections.forEach { it.onServiceConnected(name, binder) }
        idleUntil {
            GlxaenService.pendingCallbacks.isEmpty() &&
                ScriptExecutor.instance.engineManager.getEngines().isEmpty()
        }
        return service
    }

    fun idleUntil(timeoutMillis: Long = 20000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lines scripts print, captured by a logger the test installs in place of the app's. */
    fun captureLog(): MutableList<String> {
        val lines = CopyOnWriteArrayList<String>()
        NativeLogger.INSTANCE.logger = object : NativeLogger.Logger {
            override fun log(s: String) { lines.add(s) }
            override fun error(s: String) { lines.add("E: $s") }
        }
        return lines
    }

    /** Runs a script through the app's executor; the result records what the listeners heard. */
    fun run(script: String, path: String? = null): Run {
        val run = Run()
        val task = ScriptExecutionTask(ScriptSource("test.js", script, path), run, ExecutionConfig())
        run.execution = com.stardust.lormerex.LormeRex.getInstance().scriptEngineService.execute(task)
        return run
    }

    class Run : ScriptExecutionListener {
        lateinit var execution: ScriptExecution
        val events: MutableList<String> = Collections.synchronizedList(ArrayList())
        @Volatile var error: Throwable? = null
        @Volatile var ended = false
        override fun onStart(execution: ScriptExecution) { events.add("start") }
        override fun onSuccess(execution: ScriptExecution, result: Any?) { events.add("success"); ended = true }
        override fun onException(execution: ScriptExecution, e: Throwable) { error = e; events.add("exception"); ended = true }
        fun await(): Run = also { idleUntil { ended } }
    }
}
