package org.lormerex.autojspro.v8.j2v8

import app.lantato.V8Runtime
import kotlinx.coroutines.withContext

/** Calls the script's emit function, with the emitter as receiver, on the runtime's thread. */
class ScriptEmitter(val runtime: V8Runtime, val emitter: V8Object, val emit: V8Function) : V8EventEmitter {
    override suspend fun emit(event: String, vararg args: Any?): Any? = withContext(runtime.coroutineContext) {
        val params = runtime.helper.toV8Array(arrayOf(event, *args))
        try {
            runtime.helper.toJava(emit.call(emitter, params))
        } finally {
            params.release()
        }
    }
}
