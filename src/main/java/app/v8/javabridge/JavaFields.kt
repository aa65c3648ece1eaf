/*
 * Reads a field whose id a class description gave out: the id picks the Field, and a static field
 * is read with no receiver.
 */
package app.v8.javabridge

import android.util.SparseArray
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.atomic.AtomicInteger
import org.lormerex.autojspro.v8.j2v8.V8Object

/** Holds the fields whose ids were given out by class descriptions. */
class JavaFields(val context: JavaBridgeContext) {
    val fieldsById = SparseArray<Field>()
    val idCounter = AtomicInteger()

    fun getFieldValue(target: V8Object?, id: Int): Any? {
        val field = requireNotNull(fieldsById.get(id)) { "field not found: id = $id" }
        // For an instance field, the JS view is mapped back to its Java object.
        val javaObject = if (Modifier.isStatic(field.modifiers)) null else target?.let(context.objectRegistry::lookup)
        // The value is converted to its JS form; for example, a Short becomes an Int.
        return context.convert(field.get(javaObject))
    }
}
