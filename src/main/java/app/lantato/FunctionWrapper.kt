/*
 * Runs a block on a V8Object for a call expecting returnType.
 */
package app.lantato

import org.lormerex.autojspro.v8.j2v8.V8Object

interface FunctionWrapper {
    fun callFunction(returnType: Class<*>, block: (V8Object) -> Any?): Any?
}
