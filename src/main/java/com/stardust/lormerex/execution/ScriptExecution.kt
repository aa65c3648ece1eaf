package com.stardust.lormerex.execution

import com.stardust.lormerex.engine.ScriptEngine
import com.stardust.lormerex.script.ScriptSource
import java.util.concurrent.CopyOnWriteArrayList

/** One run of a task by an engine; its listeners hear of the start and of the end. */
class ScriptExecution(val id: Int, val task: ScriptExecutionTask, val engine: ScriptEngine<ScriptSource>) {
    private val listeners = CopyOnWriteArrayList<ScriptExecutionListener>()
    private var ended = false

    /** Returns false once the execution has ended: no end callback would reach the listener. */
    @Synchronized
    fun addScriptExecutionListener(listener: ScriptExecutionListener): Boolean {
        if (ended) return false
        listeners.add(listener)
        return true
    }

    fun removeScriptExecutionListener(listener: ScriptExecutionListener) {
        listeners.remove(listener)
    }

    fun notifyStart() = listeners.forEach { it.onStart(this) }

    fun notifySuccess(result: Any?) = end().forEach { it.onSuccess(this, result) }

    fun notifyException(e: Throwable) = end().forEach { it.onException(this, e) }

    @Synchronized
    private fun end(): List<ScriptExecutionListener> {
        ended = true
        return listeners
    }
}
