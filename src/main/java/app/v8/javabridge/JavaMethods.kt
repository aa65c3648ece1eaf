/*
 * Invokes Java methods that were grouped by name and given ids when their class was described to
 * JS. invokeMethod looks up the group, converts the JS arguments, finds the Java receiver through
 * the context's ObjectRegistry and picks an overload when there are several. It then hands off to
 * invokeWith, whose InvokeMode decides whether the call runs at once, blocks on the main
 * dispatcher, or runs on a dispatcher behind a returned V8Promise. On every path the converted
 * arguments are released and args and target are closed once the method finishes.
 */
package app.v8.javabridge

import android.util.SparseArray
import errors.ArgumentCoercion
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicInteger
import org.lormerex.autojspro.v8.InvokeMode
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.util.V8Promise

open class JavaMethods(val context: JavaBridgeContext) {
    /**
     * Keyed by the id CallbackAdapter assigns to a method name, and each value holds every
     * overload with that name, static or not.
     */
    val methodsById = SparseArray<ArrayList<Method>>()
    val idCounter = AtomicInteger()
    companion object {
        const val defaultFlag = 0
    }

    fun invokeMethod(target: V8Object, id: Int, mode: InvokeMode, args: V8Array): Any? {
        val list = methodsById.get(id)
        // An id that was never registered fails here with IllegalArgumentException, before any
        // argument is converted.
        require(list != null) { "method not found: id = $id" }

        val converted = context.convertArguments(args)

        // This is null when target has no $java.object_id property, and null is then passed as the
        // receiver to method.invoke.
        val javaObject = context.objectRegistry.lookup(target)

        // A lone overload skips resolution, so a mismatch shows up only when its arguments are
        // coerced or the method is invoked.
        val result = if (list.size == 1) {
            invokeWith(target, javaObject, list.single(), args, converted, mode)
        } else {
            val candidates = ArrayList<OverloadResolver.Candidate<Method>>()
            for (method in list) {
                candidates.add(OverloadResolver.MethodCandidate(method))
            }

            invokeWith(
                target = target,
                javaObject = javaObject,
                method = OverloadResolver.resolveOverload(converted, candidates).member as Method,
                args = args,
                converted = converted,
                mode = mode
            )
        }

        return context.convert(result)
    }


    fun invokeWith(
        target: V8Object,
        javaObject: Any?,
        method: Method,
        args: V8Array,
        converted: Array<Any?>,
        mode: InvokeMode
    ): Any? {
        val parameterTypes = method.parameterTypes
        // convert arguments
        ArgumentCoercion.coerceArguments(converted, context, parameterTypes)

        // A toString call with no Java receiver is answered by the JS stringifier's toString
        // applied to target itself. Cleanup happens here because resultHandler is never reached on
        // this path.
        if (method.name == "toString" && javaObject == null) {
            args.close()
            context.releaseArguments(converted)
            val globals = context.jsGlobals
            val toStringArgs = V8Helpers.newV8Array(globals.v8 as V8, target)
            val s = (globals.stringifier as V8Object).executeStringFunction("toString", toStringArgs)
            toStringArgs.release()
            target.close()
            return s
        }


        // Runs after the method returns or throws: it releases the converted arguments and closes
        // args and target. A void method yields JS undefined instead of null.
        val resultHandler: (Any?) -> Any? = { o2 ->
            context.releaseArguments(converted)
            args.close()
            target.close()
            when {
                method.returnType == Void.TYPE -> V8.getUndefined()
                else -> o2
            }
        }

        // run method
        return when (mode.ordinal) {
            0 -> {
                val result = try {
                    method.invoke(javaObject, *converted)
                } catch (e: Throwable) {
                    // Cleanup runs before rethrowing, so a throwing method still frees its
                    // arguments and closes args and target. The blocking mode below does the same.
                    resultHandler(null)
                    throw e
                }
                resultHandler(result)
            }
            1 -> {
                callAsync(method, javaObject, converted, resultHandler, Dispatchers.Main)
            }
            2 -> {
                runBlocking {
                    resultHandler(try {
                        withContext(Dispatchers.Main) {
                            method.invoke(javaObject, *converted)
                        }
                    } catch (e: Throwable) {
                        resultHandler(null)
                        throw e
                    })
                }
            }
            3 -> {
                callAsync(method, javaObject, converted, resultHandler, Dispatchers.IO)
            }
            4 -> {
                callAsync(method, javaObject, converted, resultHandler, Dispatchers.Default)
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * The promise is returned at once. block runs back in the runtime's scope after withContext
     * returns, so releasing and converting happen there, not on the dispatcher. When the method
     * throws, block still releases and the promise is rejected with the method's exception.
     */
    fun callAsync(
        method: Method,
        javaObject: Any?,
        args: Array<Any?>,
        block: (Any?) -> Any?,
        dispatcher: CoroutineDispatcher
    ): V8Promise {
        val promise = V8Promise(context.runtime)
        context.runtime.launch(
            block = {
                val result = try {
                    withContext(dispatcher) {
                        method.invoke(javaObject, *args)
                    }
                } catch (e: InvocationTargetException) {
                    block(null)
                    promise.reject(e.targetException)
                    return@launch
                }
                promise.resolve(block(result))
            }
        )
        return promise
    }
}
