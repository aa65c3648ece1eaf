/*
 * Helpers around V8 values: a property read that must yield an object, a test for scalar Java
 * values, and a builder that pushes Java values into a new V8Array. Loading the class also makes
 * V8Value's objectHandle field accessible, and lazyField resolves another reflected field only
 * when first read.
 */
package app.v8.javabridge;

import java.lang.reflect.Field;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.j2v8.V8ResultUndefined;
import org.lormerex.autojspro.v8.j2v8.V8Value;

public final class V8Helpers {
    /**
     * Resolved on first value access; a Kotlin lazy created with only an initializer is
     * synchronized, and if the initializer throws, nothing is stored and the next access tries
     * again.
     */
    public static final kotlin.Lazy<Field> lazyField = kotlin.LazyKt.lazy(DeclaredFieldLookup.INSTANCE);

    public static final V8Object getRequiredObject(V8Object v8Object, String key) {
        V8Object object = v8Object.getObject(key);
        if (object == null) {
            // A null lookup result becomes V8ResultUndefined naming the key.
            throw new V8ResultUndefined("get " + key + " from object");
        }
        return object;
    }

    public static final boolean isScalar(Object obj) {
        // obj must be non-null, since getClass is called on it directly.
        if (obj.getClass().isPrimitive()) {
            return true;
        }
        // The list covers String, Boolean and the boxed byte, short, int, long, float and double
        // types.
        return obj instanceof String || obj instanceof Byte || obj instanceof Short || obj instanceof Integer || obj instanceof Long || obj instanceof Double || obj instanceof Float || obj instanceof Boolean;
    }

    public static final V8Array newV8Array(V8 v8, Object... elements) {
        // Elements are pushed in order, and the caller owns the returned array.
        V8Array array = new V8Array(v8);
        for (Object obj : elements) {
            array.push(obj);
        }
        return array;
    }

    static {
        try {
            // Runs once, when the class is loaded; any failure escapes unchecked and makes
            // initialization of V8Helpers fail.
            V8Value.class.getDeclaredField("objectHandle").setAccessible(true);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    /**
     * Passed to kotlin.LazyKt.lazy for V8Helpers.lazyField. It returns declared field "d" of k5.a_2
     * made accessible, and reflection failures are rethrown unchecked.
     */
    public static final class DeclaredFieldLookup
            extends Lambda
            implements Function0 {
        public static final DeclaredFieldLookup INSTANCE = new DeclaredFieldLookup();

        public DeclaredFieldLookup() {
            super(0);
        }

        @Override
        public Object invoke() {
            try {
                Field field = k5.a_2.class.getDeclaredField("d");
                field.setAccessible(true);
                return field;
            } catch (Throwable th) {
                throw sneakyThrow(th);
            }
        }
    }
}
