/*
 * Links JS objects to the Java objects behind them. register writes the V8 handle of the JS object
 * into a hidden, read-only property and maps that handle to the Java object, and lookup reads the
 * property back to find it. storeObject keeps a separate id table that is unrelated to handles.
 */
package app.v8.javabridge

import android.util.LongSparseArray
import android.util.SparseArray
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicInteger
import js.JsGlobals
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Object

class ObjectRegistry(v8: V8) {

    val handleToObject = LongSparseArray<Any>()
    val objectIds = IdentityHashMap<Any, Int>()
    val objectsById = SparseArray<Any>()
    val idCounter = AtomicInteger()
    val propertyDefiner = JsGlobals(v8)


    fun register(target: V8Object, o: Any) {
        val objectHandle = target.objectHandle
        handleToObject.put(objectHandle, o)
        // The handle is written as its decimal string, so 140234 becomes "140234", and lookup
        // parses it back with toLong. The defineProperty call below keeps that value but makes the
        // property non-enumerable, non-writable and non-configurable.
        target.add("\$java.object_id", objectHandle.toString())
        // Object.defineProperty(target, "$java.object_id", { enumerable: false, configurable: false, writable: false })
        val descriptor = V8Object(propertyDefiner.v8 as V8)
        descriptor.add("enumerable", false)
        descriptor.add("configurable", false)
        descriptor.add("writable", false)
        val defineArgs = V8Helpers.newV8Array(propertyDefiner.v8 as V8, target, "\$java.object_id", descriptor)
        val defined = (propertyDefiner.objectConstructor as V8Object).executeObjectFunction("defineProperty", defineArgs)
        defined?.release()
        descriptor.release()
        defineArgs.release()
        target.setWeak()
        // Registrations are counted per Java object by identity. The same object registered on two
        // JS objects reaches 2, while equal but distinct objects are counted separately.
        val value = objectIds[o] ?: 0
        objectIds[o] = value + 1
    }



    fun lookup(v8Object: V8Object): Any? {
        val o = v8Object.get("\$java.object_id")
        // A JS object never passed to register has no such property and maps to null.
        if (o == V8.getUndefined()) {
            return null
        }
        return handleToObject.get((o as String).toLong())
    }

    fun storeObject(o: Any): Int {
        // Ids start at 1 because the counter is incremented before use.
        val id = idCounter.incrementAndGet()
        objectsById.put(id, o)
        return id
    }
}
