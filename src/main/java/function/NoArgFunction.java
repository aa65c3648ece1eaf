/*
 * A no-argument callback returning a T; LazyValue uses it.
 */
package function;

public interface NoArgFunction<T> {
    T invoke();
}
