package com.stardust.lormerex.engine

import com.stardust.lormerex.execution.ScriptExecution
import com.stardust.lormerex.script.ScriptSource

/** Runs the source of one execution on a thread of its own. */
interface ScriptEngine<S : ScriptSource> {
    fun execute(execution: ScriptExecution)

    fun forceStop()

    fun join()
}
