package rx.disposable;

public interface Disposable {
    /** Disposes this resource. */
    void dispose();
}
