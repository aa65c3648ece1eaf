/*
 * Supplies an engine; ScriptExecutor calls create once per task it starts.
 */
package engine

import com.stardust.lormerex.engine.ScriptEngine
import com.stardust.lormerex.script.ScriptSource

interface ScriptEngineFactory {
    fun create(): ScriptEngine<ScriptSource>
}
