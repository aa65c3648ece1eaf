/*
 * Wraps a V8 function object for calls from Java, keeping only a weak reference to the owning
 * PlutoJS, so once it is collected calls return the return type's default value. Construction
 * needs a current PlutoJS and its runtime thread, and registers a weak reference to the holder in
 * a shared list that is compacted every 256 wrappers. With async true, callFunction blocks the
 * caller until the block finishes in the runtime's coroutine context and returns its result;
 * otherwise it launches the block and returns the default at once.
 */
package app.lantato

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.j2v8.V8Object
import java.lang.ref.WeakReference

class WrappedFunction(obj: V8Object, val async: Boolean) : FunctionWrapper {
    val wrapped = ObjectHolder(obj)
    val runtimeRef: WeakReference<PlutoJS>

    init {
        // Throws a NullPointerException if this thread has no current PlutoJS.
        val js = PlutoJS.current.get()!!
        runtimeRef = WeakReference(js)
        js.runtime.checkThread()
        // Every 256 wrappers, prune holders that have already been collected
        if (++js.wrapperCount % 256 == 0) {
            val holders = js.wrapperRefs
            var size = holders.size
            var i = 0
            while (i < size) {
                val ref = holders[i]
                if (ref.get() != null) {
                    i++
                    continue
                }
                size--
                holders[i] = holders[size]
                holders[size] = ref
            }
            if (size < holders.size) {
                holders.subList(size, holders.size).clear()
            }
        }
        js.wrapperRefs.add(WeakReference(wrapped))
    }

    override fun callFunction(returnType: Class<*>, block: (V8Object) -> Any?): Any? {
        val runtime = runtimeRef.get()?.runtime
        if (runtime == null) {
            return returnType.defaultValue()
        }

        return if (async) {
            runBlocking {
                withContext(runtime.coroutineContext) {
                    block(wrapped.value)
                }
            }
        } else {
            runtime.launch {
                // Skipped if the runtime is released before the launched block runs.
                if (!runtime.isReleased) {
                    block(wrapped.value)
                }
            }
            returnType.defaultValue()
        }
    }

    /**
     * Gives the zero value for each primitive type and null for reference types and any other
     * primitive such as void.
     */
    fun Class<*>.defaultValue() = if (isPrimitive) {
        when {
            this == java.lang.Boolean.TYPE -> false
            this == java.lang.Byte.TYPE -> 0.toByte()
            this == java.lang.Character.TYPE -> '\u0000'
            this == java.lang.Short.TYPE -> 0.toShort()
            this == java.lang.Integer.TYPE -> 0
            this == java.lang.Long.TYPE -> 0L
            this == java.lang.Float.TYPE -> 0.0F
            this == java.lang.Double.TYPE -> 0.0
            else -> null
        }
    } else null

    override fun toString() = "[Wrapped Function]"
}
