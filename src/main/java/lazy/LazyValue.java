/*
 * get runs the initializer once and then drops it.
 */
package lazy;

import function.NoArgFunction;

/** A value computed once, on first get. */
public final class LazyValue<T> {
    private NoArgFunction<T> initializer;
    private T value;

    LazyValue(NoArgFunction<T> initializer) {
        this.initializer = initializer;
    }

    public synchronized T get() {
        if (initializer != null) {
            // If invoke throws, the initializer stays set and the next get tries again; a null
            // result is still cached.
            value = initializer.invoke();
            initializer = null;
        }
        return value;
    }
}
