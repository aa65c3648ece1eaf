/*
 * The engine for one execution: execute starts a file or in-memory script thread, and run reports
 * start, builds a PlutoJS and runs the script. Any throwable is reported as an exception before
 * being rethrown.
 */
package org.lormerex.autojspro.v8

import app.thread.FileScriptThread
import app.thread.ThreadedScriptEngine
import app.thread.ScriptThread
import b5.ExecutionOptions
import b5.Script
import c5.ResultListener
import com.stardust.lormerex.engine.ScriptEngine
import com.stardust.lormerex.execution.ScriptExecution
import com.stardust.lormerex.script.ScriptSource
import engine.ScriptEngineFactory
import executor.ScriptExecutor
import java.io.File
import z4.ScriptException

/** Runs one execution's script in a PlutoJS on a script thread of its own. */
class V8ScriptEngine : ScriptEngine<ScriptSource>, ThreadedScriptEngine {
    private lateinit var execution: ScriptExecution
    private var thread: Thread? = null
    @Volatile
    private var plutoJS: PlutoJS? = null
    @Volatile
    private var stopped = false

    override fun execute(execution: ScriptExecution) {
        this.execution = execution
        val source = execution.task.source
        val listener = ResultListener { execution.notifySuccess(null) }
        val name = "ScriptThread-" + execution.id
        // A task with a path is read from its file, so that Script carries no source text.
        thread = if (source.path != null) {
            FileScriptThread(this, name, Script(source.name, null), File(source.path), listener)
        } else {
            ScriptThread(this, name, Script(source.name, source.script), ExecutionOptions(), listener)
        }.also { it.start() }
    }

    override fun execute(script: Script, options: ExecutionOptions, listener: ResultListener) =
        run(script.name, script.source)

    override fun executeWithFile(script: Script, file: File, listener: ResultListener) {
        run(script.name, file.readText())
        // Reached only when run returns normally; a failed run throws past this line.
        listener.onComplete()
    }

    private fun run(name: String, source: String) {
        try {
            execution.notifyStart()
            val js = PlutoJS(this)
            plutoJS = js
            // forceStop writes stopped and then reads plutoJS, while this code writes plutoJS and
            // then reads stopped; both are volatile, so a stop racing with startup is seen by at
            // least one side.
            if (stopped) js.runtime.terminateExecution()
            js.run(source, name)
        } catch (e: Throwable) {
            execution.notifyException(e)
            throw ScriptException(e)
        } finally {
            plutoJS = null
            // The engine leaves the executor's set however the run ends; EngineTest relies on the
            // set being empty after stopAllSync.
            ScriptExecutor.instance.engineManager.getEngines().remove(this)
        }
    }

    override fun forceStop() {
        stopped = true
        plutoJS?.runtime?.terminateExecution()
    }

    override fun join() {
        thread?.join()
    }

    object Factory : ScriptEngineFactory {
        override fun create() = V8ScriptEngine()
    }
}
