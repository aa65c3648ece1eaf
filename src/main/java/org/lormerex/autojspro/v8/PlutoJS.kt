package org.lormerex.autojspro.v8

import app.lantato.ObjectHolder
import app.lantato.V8Runtime
import app.v8.javabridge.V8Helpers
import com.stardust.lormerex.engine.ScriptEngine
import org.lormerex.autojspro.v8.api.global.V8LormeRexGlobal
import org.lormerex.autojspro.v8.j2v8.JavaCallback
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object
import rx.disposable.DisposableContainer
import java.lang.ref.WeakReference

/**
 * One script's engine, made on the script's thread: its runtime with the Java bridge, the prelude
 * and the built-ins. run executes the script and the runtime's loop, then undoes what the script
 * registered and releases the runtime.
 */
class PlutoJS(val engine: ScriptEngine<*>?) {
    @JvmField
    val runtime = V8Runtime("global", "global")
    var wrapperCount = 0
    val wrapperRefs = ArrayList<WeakReference<ObjectHolder<V8Object>>>()
    val disposables = DisposableContainer(1)

    fun post(task: Runnable) = runtime.post(task)

    fun run(source: String, name: String) {
        current.set(this)
        try {
            // setTimeout(fn, delay): the delayed call keeps the script running until it has run.
            runtime.registerJavaMethod(JavaCallback { _, args ->
                val fn = args.getObject(0) as V8Function
                runtime.postDelayed({ fn.call(null, null); fn.release() }, args.getDouble(1).toLong(), true)
            }, "setTimeout")
            val global = V8LormeRexGlobal(this)
            global.engine = engine
            val init = runtime.executeScript(V8LormeRexGlobal.v8LormeRexSource.get(), "v8autojs.js", 0) as V8Function
            val builtIns = runtime.helper.toV8(global.BuiltInObjects(this))
            val args = V8Helpers.newV8Array(runtime, builtIns)
            init.call(null, args)
            args.release()
            builtIns.release()
            init.release()
            runtime.executeScript(source, name, 0)
            runtime.runLoop()
        } finally {
            try {
                disposables.dispose()
            } finally {
                wrapperRefs.forEach { it.get()?.value?.release() }
                runtime.close()
                current.remove()
            }
        }
    }

    companion object {
        @JvmField
        val current = ThreadLocal<PlutoJS>()
    }
}
