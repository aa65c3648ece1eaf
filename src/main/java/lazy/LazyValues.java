/*
 * Factory for LazyValue, whose constructor is package-private.
 */
package lazy;

import function.NoArgFunction;

public final class LazyValues {
    public static <T> LazyValue<T> of(NoArgFunction<T> initializer) {
        return new LazyValue<>(initializer);
    }
}
