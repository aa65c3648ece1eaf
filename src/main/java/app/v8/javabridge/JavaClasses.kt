package app.v8.javabridge

import org.lormerex.autojspro.v8.j2v8.V8

/** The describe side of the bridge; classes registered here win over Class.forName. */
class JavaClasses(val v8: V8, val methods: JavaMethods, val fields: JavaFields) {
    val classes = HashMap<String, Class<*>>()
}
