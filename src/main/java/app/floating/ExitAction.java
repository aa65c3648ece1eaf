/*
 * Kotlin function reference to the window's no-argument exit method; invoking it removes the
 * window's view from its window manager, then cancels the window's coroutine scope, and returns
 * Unit.
 */
package app.floating;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.FunctionReferenceImpl;

import kotlinx.coroutines.CoroutineScopeKt;

import kotlin.Unit;

public final class ExitAction extends FunctionReferenceImpl implements Function0 {
   public ExitAction(FloatingWindow window) {
      super(0, window, FloatingWindow.class, "exit", "exit()V", 0);
   }

   public final Object invoke() {
      FloatingWindow window = (FloatingWindow)this.receiver;
      window.getWindowManager().removeView(window.view);
      CoroutineScopeKt.cancel(window.scope, null);
      return Unit.INSTANCE;
   }
}
