package app.v8.javabridge

import app.lantato.ProxyObject
import app.lantato.V8Runtime
import app.lantato.WrappedFunction
import errors.ArgumentCoercion
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.j2v8.V8Value
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy

typealias JavaBridgeContext = JavaBridge

/**
 * The Java half of the bridge of one runtime. JS reaches it through the global `$java`: describe
 * (kind 0), field (kind 1) and invoke (kind 2); the prelude adds `wrap`, which makes the JS view of a
 * Java object. Values cross with convert (Java to JS) and toJava / convertArguments (JS to Java).
 */
class JavaBridge private constructor(val runtime: V8Runtime) : ValueConverter {
    val objectRegistry get() = runtime.javaRefs
    val jsGlobals get() = runtime.javaRefs.propertyDefiner
    val bridgeRoot: GlobalRef
    /** JS caches filled by the prelude: class views and instance prototypes, by class name. */
    val handles: Pair<V8Object, V8Object> = Pair(V8Object(runtime), V8Object(runtime))

    init {
        val root = V8Object(runtime)
        val classes = JavaClasses(runtime, JavaMethods(this), JavaFields(this))
        root.registerJavaMethod(CallbackAdapter(classes), "describe")
        root.registerJavaMethod(CallbackAdapter(classes.fields), "field")
        root.registerJavaMethod(CallbackAdapter(classes.methods), "invoke")
        root.add("classes", handles.first)
        root.add("prototypes", handles.second)
        runtime.add("\$java", root)
        bridgeRoot = GlobalRef(root)
    }

    class GlobalRef(val globalValue: V8Object)

    /** Java to JS: scalars stay, Java arrays become JS arrays, other objects get a registered JS view. */
    fun convert(value: Any?): Any? = when (value) {
        null, is V8Value, is Boolean, is Int, is Double, is String -> value
        is Byte, is Short -> (value as Number).toInt()
        is Number -> value.toDouble()
        is Char -> value.toString()
        else -> if (value.javaClass.isArray) {
            toV8Array(Array(java.lang.reflect.Array.getLength(value)) { java.lang.reflect.Array.get(value, it) })
        } else {
            toV8(value)
        }
    }

    /** The view is of the nearest public class: methods of a class that isn't public can't be invoked. */
    fun toV8(value: Any): V8Object {
        var type: Class<*> = value.javaClass
        while (!Modifier.isPublic(type.modifiers)) type = type.superclass
        val args = V8Helpers.newV8Array(runtime, type.name)
        val view = bridgeRoot.globalValue.executeObjectFunction("wrap", args)
        args.release()
        objectRegistry.register(view, value)
        return view
    }

    override fun toV8Array(args: Array<Any?>): V8Array {
        val array = V8Array(runtime)
        for (arg in args) {
            val value = convert(arg)
            array.push(value)
            if (value !== arg && value is V8Value) value.release()
        }
        return array
    }

    /** JS to Java: a view gives its Java object, undefined gives null, other values stay. */
    override fun toJava(value: Any?): Any? = when {
        value is V8Value && value.isUndefined -> null
        value is V8Object -> objectRegistry.lookup(value) ?: value
        else -> value
    }

    fun convertArguments(args: V8Array): Array<Any?> = Array(args.length()) { i ->
        val value = args.get(i)
        val javaObject = if (value is V8Object && !value.isUndefined) objectRegistry.lookup(value) else null
        if (javaObject != null) javaObject.also { (value as V8Value).release() } else value
    }

    fun releaseArguments(converted: Array<Any?>) = converted.forEach { (it as? V8Value)?.release() }

    /** A Java proxy of the interface whose methods call the JS function, or the JS object's methods. */
    fun toProxy(value: V8Object, type: Class<*>): Any {
        val function = WrappedFunction(value.twin(), true)
        val bridge = LantaTo(this, function.wrapped.value)
        return Proxy.newProxyInstance(ProxyObject::class.java.classLoader, arrayOf(type, ProxyObject::class.java)) { proxy, method, args ->
            when {
                method.declaringClass != Any::class.java ->
                    ArgumentCoercion.coerce(function.callFunction(method.returnType, MethodCallback(bridge, method, args)), method.returnType, this)
                method.name == "equals" -> proxy === args!![0]
                method.name == "hashCode" -> System.identityHashCode(proxy)
                else -> function.toString()
            }
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(runtime: V8Runtime) = JavaBridge(runtime)

        /** Called by the prelude for `new`: the constructor that OverloadResolver prefers for the arguments. */
        @JvmStatic
        fun createObjectInstance(className: String, args: V8Array): Any? {
            val bridge = V8Runtime.currentRuntime.get().helper
            val converted = bridge.convertArguments(args)
            val candidates = ArrayList<OverloadResolver.Candidate<java.lang.reflect.Constructor<*>>>()
            Class.forName(className).constructors.forEach { candidates.add(OverloadResolver.ConstructorCandidate(it)) }
            val constructor = OverloadResolver.resolveOverload(converted, candidates).member
            ArgumentCoercion.coerceArguments(converted, bridge, constructor.parameterTypes)
            return CreateInstanceContinuation(constructor, converted, null).invoke(null, null)
        }
    }
}
