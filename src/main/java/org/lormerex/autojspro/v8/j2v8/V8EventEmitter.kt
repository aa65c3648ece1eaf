package org.lormerex.autojspro.v8.j2v8

/** Emits an event to a script's listeners and returns what they returned. */
interface V8EventEmitter {
    suspend fun emit(event: String, vararg args: Any?): Any?
}
