/*
 * Ids start at 1 and rise by one per started execution. An engine enters the shared set before it
 * starts, and V8ScriptEngine removes it when its run ends, so the set holds the engines the stop
 * calls can reach.
 */
package executor

import com.stardust.lormerex.engine.ScriptEngine
import com.stardust.lormerex.execution.ScriptExecution
import com.stardust.lormerex.execution.ScriptExecutionTask
import com.stardust.lormerex.script.ScriptSource
import talbeza.cn.GlxaenService
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Starts each task in a new engine that the running GlxaenService loads, and keeps the running engines. */
class ScriptExecutor private constructor() {
    @JvmField
    val engineManager = EngineManager()
    private val nextId = AtomicInteger()

    fun execute(task: ScriptExecutionTask): ScriptExecution {
        // Throws when no service is running, before any id is used.
        val service = GlxaenService.instance ?: throw IllegalStateException("GlxaenService is not running")
        val engine = service.loadEngineByName(service, ENGINE_FACTORY).create()
        val execution = ScriptExecution(nextId.incrementAndGet(), task, engine)
        task.listener?.let(execution::addScriptExecutionListener)
        // Added before execute, so a stop issued right after this call already reaches the engine.
        engineManager.getEngines().add(engine)
        engine.execute(execution)
        return execution
    }

    fun stopAllAsync() = engineManager.getEngines().forEach { it.forceStop() }

    /**
     * The snapshot lets engines remove themselves mid-loop; each is stopped and joined before the
     * next one is stopped.
     */
    fun stopAllSync() = engineManager.getEngines().toList().forEach { it.forceStop(); it.join() }

    class EngineManager {
        private val engines: MutableSet<ScriptEngine<ScriptSource>> = Collections.newSetFromMap(ConcurrentHashMap())

        fun getEngines() = engines
    }

    companion object {
        const val ENGINE_FACTORY = "org.lormerex.autojspro.v8.V8ScriptEngine\$Factory"

        @JvmField
        val instance = ScriptExecutor()
    }
}
