/*
 * Puts one view in a system overlay window and wires up a floating controller for a task. In
 * runFloatingTask, a ScriptRunner drives a FloatingControllerView, and the view's exit click goes
 * to ExitAction. The runner's state flow is collected on the window's scope, so each state change
 * re-renders the view.
 */
package app.floating

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.View
import android.view.WindowManager
import com.stardust.lormerex.execution.ScriptExecutionTask
import com.stardust.lormerex.extension.FloatingControllerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** An overlay window holding one view; its scope ends when the window exits. */
class FloatingWindow(context: Context) {
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    @JvmField
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    lateinit var view: View

    fun show(view: View) {
        this.view = view
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
        // FLAG_NOT_FOCUSABLE lets key input reach the app behind the overlay. view is lateinit, so
        // it throws if read before show has run.
        windowManager.addView(view, WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ))
    }
}

/** Shows a floating controller that runs the task (hidden tasks run this way). */
fun runFloatingTask(context: Context, task: ScriptExecutionTask) {
    val window = FloatingWindow(context)
    val runner = ScriptRunner(task)
    val view = FloatingControllerView(context, runner)
    @Suppress("UNCHECKED_CAST")
    view.onExitClick = ExitAction(window) as () -> Unit
    window.show(view)
    // Collection runs on Dispatchers.Main, so render touches the view on the UI thread until scope
    // is cancelled.
    window.scope.launch { runner.state.collect(view::render) }
}
