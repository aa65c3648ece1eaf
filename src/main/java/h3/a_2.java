package h3;

import rx.disposable.Disposable;

/** A container that can delete a disposable without disposing it. */
public interface a_2 {
    boolean a(Disposable disposable);
}
