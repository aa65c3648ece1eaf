package rx.disposable;

public final class RunnableDisposable extends AtomicDisposable<Runnable> {
   private static final long serialVersionUID = -8219729196779211169L;

   public RunnableDisposable(Runnable runnable) {
      super(runnable);
   }

   /**
    * Prints disposed=true once dispose has cleared the runnable, and the runnable then prints as null,
    * giving "RunnableDisposable(disposed=true, null)".
    */
   public String toString() {
      StringBuilder builder = new StringBuilder("RunnableDisposable(disposed=");
      boolean disposed;
      if(this.get() == null) {
         disposed = true;
      } else {
         disposed = false;
      }

      builder = builder.append(disposed);
      builder.append(", ");
      builder.append(this.get());
      builder.append(")");
      return builder.toString();
   }
}
