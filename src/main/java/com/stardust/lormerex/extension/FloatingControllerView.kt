/*
 * Inflates its layout, keeps the panel and run button, and routes every button click through a
 * ControllerClickListener that is given the button's index. render follows the runner's state, and
 * toggle and collapse show or hide the panel. runOrStop either starts the runner or force-stops
 * its engine, and showLog opens the log screen.
 */
package com.stardust.lormerex.extension

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import app.floating.ControllerClickListener
import app.floating.ScriptRunner
import talbeza.cn.LogActivity
import talbeza.cn.R

/** The floating controller of a hidden task: a toggle button and a panel of run/stop, edit, log and exit. */
class FloatingControllerView(context: Context, private val runner: ScriptRunner) : FrameLayout(context) {
    var onEditClick: (() -> Unit)? = null
    var onExitClick: (() -> Unit)? = null
    private val panel: View
    private val runButton: Button

    init {
        View.inflate(context, R.layout.floating_controller, this)
        panel = findViewById(R.id.panel)
        runButton = findViewById(R.id.run)
        // The action index is the button's position in this array: toggle 0, run 1, edit 2, log 3,
        // exit 4. Reordering the array changes what each button does.
        intArrayOf(R.id.toggle, R.id.run, R.id.edit, R.id.log, R.id.exit).forEachIndexed { action, id ->
            findViewById<View>(id).setOnClickListener(ControllerClickListener(this, action))
        }
    }

    fun render(state: RunState) {
        // Any state other than RUNNING, including NONE and STOPPED, shows the run label.
        runButton.setText(if (state == RunState.RUNNING) R.string.text_stop else R.string.text_run)
    }

    fun toggle() {
        panel.visibility = if (panel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    fun collapse() {
        panel.visibility = View.GONE
    }

    fun runOrStop() {
        if (runner.state.value == RunState.RUNNING) {
            // With no current execution, this call does nothing.
            runner.currentExecution?.engine?.forceStop()
        } else {
            runner.start()
        }
    }

    fun showLog() {
        // NEW_TASK is needed because the view's context need not be an activity.
        context.startActivity(Intent(context, LogActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
