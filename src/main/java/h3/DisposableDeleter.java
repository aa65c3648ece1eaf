package h3;

import rx.disposable.Disposable;

/** A container that can delete a disposable without disposing it. */
public interface DisposableDeleter {
    boolean delete(Disposable disposable);
}
