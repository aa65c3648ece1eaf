package rx.disposable;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The held value must be a Runnable, since dispose casts it. A null value marks the disposable as
 * disposed.
 */
public abstract class AtomicDisposable<T> extends AtomicReference<T> implements Disposable {
   private static final long serialVersionUID = 6537757548749041217L;

   public AtomicDisposable(T value) {
      // Null is refused because null means already disposed.
      super(Objects.requireNonNull(value, "value is null"));
   }

   // the held value is run once, by whichever call clears it first
   public final void dispose() {
      // This cheap read skips the atomic write when disposal is repeated.
      if(this.get() != null) {
         Runnable value = (Runnable)this.getAndSet(null);
         if(value != null) {
            value.run();
         }
      }

   }
}
