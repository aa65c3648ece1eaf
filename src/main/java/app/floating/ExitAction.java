package app.floating;

import app.functional.Function0;

import f4.i_2;

import n4.r_2;

import v3.Unit;

/**
 * Wraps the exit() method of a FloatingWindow as a no-argument function that returns Unit.
 */
public final class ExitAction extends i_2 implements Function0 {
   public ExitAction(FloatingWindow window) {
      super(0, window, FloatingWindow.class, "exit", "exit()V", 0);
   }

   public final Object invoke() {
      FloatingWindow window = (FloatingWindow)this.receiver;
      window.getWindowManager().removeView(window.view);
      r_2.e(window.scope, null, 1);
      return Unit.a;
   }
}
