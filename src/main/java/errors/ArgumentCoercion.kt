/*
 * coerceArguments walks the argument array and hands each position to coerce, which converts one
 * value and recurses for array elements. A script handle replaced by its conversion is released
 * there, so callers keep only the handles that came back unchanged.
 */
package errors

import app.v8.javabridge.JavaBridgeContext
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.j2v8.V8Value

object ArgumentCoercion {
    /** Turns each converted argument into the type of its parameter, in place. */
    fun coerceArguments(args: Array<Any?>, context: JavaBridgeContext, types: Array<Class<*>>) {
        // Positions beyond either array stay untouched: three args with two types leave the third
        // arg as it is.
        for (i in types.indices) {
            if (i < args.size) args[i] = coerce(args[i], types[i], context)
        }
    }

    /** Numbers to the parameter's number type, JS arrays to Java arrays, JS functions and objects to interfaces. */
    fun coerce(value: Any?, type: Class<*>, context: JavaBridgeContext): Any? {
        val result = when {
            value is V8Value && value.isUndefined -> null
            // javaObjectType boxes primitive classes, so int and Integer take one branch; 3.9
            // passed for an int becomes 3 through toLong then toInt.
            value is Number -> when (type.kotlin.javaObjectType) {
                java.lang.Integer::class.java -> value.toLong().toInt()
                java.lang.Long::class.java -> value.toLong()
                java.lang.Double::class.java -> value.toDouble()
                java.lang.Float::class.java -> value.toFloat()
                java.lang.Short::class.java -> value.toShort()
                java.lang.Byte::class.java -> value.toByte()
                java.lang.Character::class.java -> value.toInt().toChar()
                else -> value
            }
            value is String && value.length == 1 && type.kotlin.javaObjectType == java.lang.Character::class.java -> value[0]
            value is V8Array && type.isArray -> java.lang.reflect.Array.newInstance(type.componentType, value.length()).also {
                for (i in 0 until value.length()) {
                    java.lang.reflect.Array.set(it, i, coerce(context.toJava(value.get(i)), type.componentType, context))
                }
            }
            value is V8Object && type.isInterface && !type.isInstance(value) -> context.toProxy(value, type)
            else -> value
        }
        // Undefined turned into null and objects turned into proxies also release their original
        // handle here.
        if (result !== value && value is V8Value) value.release()
        return result
    }
}
