package app.v8.javabridge;

import java.lang.reflect.Field;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Passed to v3.e_2.p for V8Helpers.lazyField. It returns declared field "d" of k5.a_2 made
 * accessible, and reflection failures are rethrown unchecked.
 */
public final class V8Helpers$DeclaredFieldLookup
        extends Lambda
        implements Function0 {
    public static final V8Helpers$DeclaredFieldLookup INSTANCE = new V8Helpers$DeclaredFieldLookup();

    public V8Helpers$DeclaredFieldLookup() {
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

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
