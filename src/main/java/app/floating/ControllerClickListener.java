/*
 * Forwards a click on one floating controller button to the controller, picking the operation from
 * the action code fixed at construction. The edit and exit cases go through optional callbacks and
 * do nothing on their own when the callback is null.
 */
package app.floating;

import android.view.View;

import com.stardust.lormerex.extension.FloatingControllerView;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class ControllerClickListener implements View.OnClickListener {
   // 0 toggles, 1 runs or stops, 2 edits, 3 shows the log, any other value exits
   public final int action;
   public final FloatingControllerView controller;

   public ControllerClickListener(FloatingControllerView controller, int action) {
      this.action = action;
      this.controller = controller;
   }

   public final void onClick(View v) {
      FloatingControllerView view;
      switch(this.action) {
      case 0:
         view = this.controller;
         view.toggle();
         break;
      case 1:
         view = this.controller;
         view.runOrStop();
         break;
      case 2:
         view = this.controller;
         Function0<Unit> onEditClick = view.getOnEditClick();
         if(onEditClick != null) {
            onEditClick.invoke();
         }

         // The controller collapses after an edit click even when no edit callback is set.
         view.collapse();
         break;
      case 3:
         view = this.controller;
         view.showLog();
         break;
      // Any code outside 0 to 3, negatives included, lands here.
      default:
         view = this.controller;
         Function0<Unit> onExitClick = view.getOnExitClick();
         if(onExitClick != null) {
            onExitClick.invoke();
         }
      }

   }
}
