/*
 * Converts argument arrays to V8, and single values back to Java.
 */
package app.v8.javabridge

import org.lormerex.autojspro.v8.j2v8.V8Array

interface ValueConverter {
    fun toV8Array(args: Array<Any?>): V8Array

    fun toJava(value: Any?): Any?
}
