/*
 * Collects disposables so they can be disposed together, storing them in an OpenHashSet or a
 * LinkedList depending on kind, created on the first add. Every change to the stored items happens
 * under this object's monitor, while the volatile flag lets calls on a disposed container skip the
 * lock. Once dispose sets the flag, later adds dispose their argument at once and return false,
 * and deletes return false.
 */
package rx.disposable;

import io.reactivex.rxjava3.exceptions.CompositeException;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.internal.util.ExceptionHelper;
import io.reactivex.rxjava3.internal.util.OpenHashSet;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public final class DisposableContainer implements Disposable, h3.DisposableDeleter {
   // 0: entries are kept in an OpenHashSet; any other value: entries are kept in a list
   public final int kind;
   /**
    * Null until the first add and again after dispose; an OpenHashSet when kind is 0, otherwise a
    * List.
    */
   public Object value;
   /**
    * Volatile so the unlocked check sees a dispose made on another thread; it is never reset to
    * false.
    */
   public volatile boolean disposed;

   public DisposableContainer(int kind) {
      this.kind = kind;
   }

   @Override
   public boolean delete(Disposable disposable) {
      switch(this.kind) {
         case 0:
            // A null argument throws here even when the container is already disposed.
            Objects.requireNonNull(disposable, "Disposable item is null");
            if(!this.disposed) {
               synchronized(this) {
                  // Checked again under the lock, since another thread may dispose between the
                  // first check and taking the lock.
                  if(!this.disposed) {
                     OpenHashSet<Disposable> set = (OpenHashSet<Disposable>)this.value;
                     // False when nothing has been added yet or the item isn't present.
                     if(set != null && set.remove(disposable)) {
                        return true;
                     }
                  }
               }
            }

            return false;
         default:
            Objects.requireNonNull(disposable, "Disposable item is null");
            if(!this.disposed) {
               synchronized(this) {
                  if(!this.disposed) {
                     List<?> list = (List)this.value;
                     // List.remove drops only the first equal entry: an item added twice is still
                     // held once after one delete, and dispose reaches it later.
                     if(list != null && list.remove(disposable)) {
                        return true;
                     }
                  }
               }
            }

            return false;
      }
   }

   public boolean add(Disposable disposable) {
      switch(this.kind) {
         case 0:
            if(!this.disposed) {
               synchronized(this) {
                  if(!this.disposed) {
                     OpenHashSet<Disposable> set = (OpenHashSet<Disposable>)this.value;
                     if(this.value == null) {
                        set = new OpenHashSet<>();
                        this.value = set;
                     }

                     // A set keeps one entry per item, so adding the same disposable twice stores
                     // it once.
                     set.add(disposable);
                     return true;
                  }
               }
            }

            // Reached only once the container is disposed; the new item is disposed at once so it
            // isn't left active, and false tells the caller it wasn't stored.
            disposable.dispose();
            return false;
         default:
            if(!this.disposed) {
               synchronized(this) {
                  if(!this.disposed) {
                     List<Disposable> list = (List<Disposable>)this.value;
                     if(this.value == null) {
                        list = new LinkedList<>();
                        this.value = list;
                     }

                     list.add(disposable);
                     return true;
                  }
               }
            }

            disposable.dispose();
            return false;
      }
   }

   public void dispose() {
      List<Throwable> errors = null;
      switch(this.kind) {
         case 0:
            if(!this.disposed) {
               OpenHashSet<Disposable> set;
               synchronized(this) {
                  if(this.disposed) {
                     return;
                  }

                  // Setting the flag and clearing the storage under the lock means a concurrent
                  // add either lands first and is disposed below, or sees the flag and disposes
                  // its own item.
                  this.disposed = true;
                  set = (OpenHashSet<Disposable>)this.value;
                  this.value = null;
               }

               if(set != null) {
                  // keys returns the set's backing array, whose empty slots are null; the
                  // instanceof test skips them.
                  for(Object item : set.keys()) {
                     if(item instanceof Disposable) {
                        try {
                           ((Disposable)item).dispose();
                        } catch (Throwable error) {
                           // Fatal errors are rethrown at once and end the loop; all others are
                           // collected so the remaining items still get disposed.
                           Exceptions.throwIfFatal(error);
                           if(errors == null) {
                              errors = new ArrayList<>();
                           }

                           errors.add(error);
                        }
                     }
                  }

                  // Every item is disposed before anything is thrown. For example, with three
                  // items where the second throws, the first and third are still disposed and that
                  // single error is rethrown. Two or more errors are wrapped together in a CompositeException.
                  if(errors != null) {
                     if(errors.size() == 1) {
                        throw ExceptionHelper.wrapOrThrow(errors.get(0));
                     }

                     throw new CompositeException(errors);
                  }
               }
            }

            return;
         default:
            if(!this.disposed) {
               List<Disposable> list;
               synchronized(this) {
                  if(this.disposed) {
                     return;
                  }

                  this.disposed = true;
                  list = (List<Disposable>)this.value;
                  this.value = null;
               }

               if(list != null) {
                  for(Disposable item : list) {
                     try {
                        item.dispose();
                     } catch (Throwable error) {
                        Exceptions.throwIfFatal(error);
                        if(errors == null) {
                           errors = new ArrayList<>();
                        }

                        errors.add(error);
                     }
                  }

                  if(errors != null) {
                     if(errors.size() == 1) {
                        throw ExceptionHelper.wrapOrThrow(errors.get(0));
                     }

                     throw new CompositeException(errors);
                  }
               }
            }

            return;
      }

   }

   /**
    * The item is disposed only if delete actually removed it; if the container is disposed or the
    * item absent, it is left untouched and false is returned.
    */
   public boolean removeAndDispose(Disposable disposable) {
      switch(this.kind) {
         case 0:
            if(this.delete(disposable)) {
               disposable.dispose();
               return true;
            }

            return false;
         default:
            if(this.delete(disposable)) {
               disposable.dispose();
               return true;
            }

            return false;
      }
   }
}
