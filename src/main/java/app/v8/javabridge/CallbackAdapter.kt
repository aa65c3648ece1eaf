/*
 * Adapts one JavaCallback to three jobs, chosen by kind, which the public constructors set to 0, 1
 * or 2 from the receiver's type: describing a Java class, reading a field, or calling a method.
 * Describing walks the class's public methods and fields by reflection, takes fresh ids from the
 * shared JavaMethods and JavaFields counters and records them in their id maps. A describe call
 * must therefore come before any field read or method call that names one of those ids. The other
 * two branches only unpack args and hand off to JavaFields or JavaMethods.
 */
package app.v8.javabridge

import annotations.Hidden
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import org.lormerex.autojspro.v8.InvokeMode
import org.lormerex.autojspro.v8.j2v8.JavaCallback
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.util.V8EventSource

// kind 0 describes a Java class, 1 reads a field, 2 calls a method
class CallbackAdapter private constructor(
    val kind: Int,
    val receiver: Any,
) : JavaCallback {

    constructor(javaClasses: JavaClasses) : this(0, javaClasses)
    constructor(javaFields: JavaFields) : this(1, javaFields)
    constructor(javaMethods: JavaMethods) : this(2, javaMethods)

    /**
     * The layout of args depends on kind. For 0 it holds the class name. For 1 it holds the JS
     * object, then the field id. For 2 it holds the JS object, the method id, an InvokeMode
     * ordinal and a JS array of call arguments.
     */
    override fun invoke(target: V8Object, args: V8Array): Any? {
        return when (kind) {
            0 -> {
                val javaClasses = receiver as JavaClasses
                val name = args.getString(0)
                        // Entries in javaClasses.classes take precedence over Class.forName, and
                        // an unknown name makes the whole callback return null rather than throw.
                        val clazz = javaClasses.classes[name]
                            ?: try {
                                Class.forName(name)
                            } catch (e: ClassNotFoundException) {
                                return null
                            }
                        val result = V8Object(javaClasses.v8)
                        val javaMethods = javaClasses.methods
                        val instanceMethods = V8Array(javaMethods.context.runtime)
                        val staticMethods = V8Array(javaMethods.context.runtime)
                        val map = HashMap<String, ArrayList<Method>>()
                        // clazz.methods yields the public methods, inherited ones included.
                        // Methods marked Hidden are skipped, and so are methods whose names
                        // contain '-' or '$' or start with 'lambda'.
                        val methods = clazz.methods
                        val list = ArrayList<Method>()
                        for (method in methods) {
                            val visible = method.getAnnotation(Hidden::class.java) == null
                            if (visible) {
                                val methodName = method.name
                                if (!methodName.contains("-") &&
                                    !methodName.startsWith("lambda") &&
                                    !methodName.contains("$")
                                ) {
                                    list.add(method)
                                }
                            }
                        }
                        for (method in list) {
                            val name = method.name
                            val group = map.getOrPut(name) { ArrayList() }
                            group.add(method)
                        }
                        // Each distinct name gets one id shared by all its overloads, yet each
                        // overload still gets its own descriptor, so two static valueOf overloads
                        // yield two {name: "valueOf", id: 7} entries in staticMethods. A name with
                        // both static and instance overloads appears in both arrays under one id,
                        // and methodsById keeps the whole group for JavaMethods to choose from at
                        // call time.
                        for (entry in map.entries) {
                            val methodId = javaMethods.idCounter.incrementAndGet()
                            for (method in entry.value) {
                                val descriptor = V8Object(javaMethods.context.runtime)
                                descriptor.add("name", method.name)
                                descriptor.add("id", methodId)
                                if (Modifier.isStatic(method.modifiers)) {
                                    staticMethods.push(descriptor)
                                } else {
                                    instanceMethods.push(descriptor)
                                }
                                descriptor.release()
                            }
                            javaMethods.methodsById.put(methodId, entry.value)
                        }
                        val javaFields = javaClasses.fields
                        val instanceFields = V8Array(javaFields.context.runtime)
                        val staticFields = V8Array(javaFields.context.runtime)
                        val set = HashSet<String>()
                        val fields = clazz.fields
                        for (field in fields) {
                            // Fields are deduplicated by name, so only the first visible field
                            // with a given name in clazz.fields is exposed. A Hidden field does
                            // not claim its name.
                            if (!set.contains(field.name) && field.getAnnotation(Hidden::class.java) == null) {
                                set.add(field.name)
                                val fieldId = javaFields.idCounter.incrementAndGet()
                                val descriptor = V8Object(javaFields.context.runtime)
                                descriptor.add("name", field.name)
                                // mutable is false for final fields, so a public static final
                                // constant lands in staticFields with mutable false.
                                descriptor.add("mutable", !Modifier.isFinal(field.modifiers))
                                descriptor.add("id", fieldId)
                                if (Modifier.isStatic(field.modifiers)) {
                                    staticFields.push(descriptor)
                                } else {
                                    instanceFields.push(descriptor)
                                }
                                descriptor.release()
                                javaFields.fieldsById.put(fieldId, field)
                            }
                        }
                        result.add("methods", instanceMethods)
                        instanceMethods.release()
                        result.add("staticMethods", staticMethods)
                        staticMethods.release()
                        result.add("fields", instanceFields)
                        instanceFields.release()
                        result.add("staticFields", staticFields)
                        staticFields.release()
                        result.add("isEventSource", V8EventSource::class.java.isAssignableFrom(clazz))
                        result.add("isArray", clazz.isArray)
                        // This covers member classes of any visibility, each sent by its binary
                        // name such as a.b.Outer$Inner, which Class.forName accepts when passed
                        // back for another describe call.
                        val declaredClasses = clazz.declaredClasses
                        val classNames = ArrayList<String>(declaredClasses.size)
                        for (declaredClass in declaredClasses) {
                            classNames.add(declaredClass.name)
                        }
                        val names = classNames.toTypedArray()
                        val declaredClassesArray = V8Helpers.newV8Array(javaClasses.v8, *names)
                        result.add("declaredClasses", declaredClassesArray)
                        declaredClassesArray.release()
                        result
                    }
            1 -> {
                val javaFields = receiver as JavaFields
                val id = args.getInteger(1)
                val jsObject = args.getObject(0)
                val value = try {
                    javaFields.getFieldValue(jsObject, id)
                } catch (e: Throwable) {
                    // release without hiding the original failure
                    try {
                        jsObject?.release()
                    } catch (e1: Throwable) {
                    }
                    throw e
                }
                // On success the JS object is released only after getFieldValue has read through
                // it.
                jsObject?.release()
                value
            }
            else -> {
                val javaMethods = receiver as JavaMethods
                var flag = JavaMethods.defaultFlag
                try {
                    val jsObject = args.getObject(0)
                    val id = args.getInteger(1)
                    // The third argument indexes InvokeMode.entries, so a value outside that range
                    // throws IndexOutOfBoundsException. That exception is printed and rethrown
                    // like any other failure here.
                    val mode = InvokeMode.entries[args.getInteger(2)]
                    val methodArgs = args.getArray(3)
                    javaMethods.invokeMethod(jsObject, id, mode, methodArgs)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    throw e
                }
            }
        }
    }
}
