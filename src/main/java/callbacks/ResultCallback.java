/*
 * Receives one result of type T.
 */
package callbacks;

public interface ResultCallback<T> {
    void call(T result);
}
