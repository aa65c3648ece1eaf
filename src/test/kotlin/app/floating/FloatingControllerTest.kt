/*
 * Robolectric tests of the floating controller: each test runs a floating task through the test
 * service, takes the single view added to the window manager, and clicks its buttons. The private
 * runner is read by reflection to check its run state.
 */
package app.floating

import android.content.Context
import android.view.View
import android.widget.Button
import com.stardust.lormerex.extension.FloatingControllerView
import com.stardust.lormerex.extension.RunState
import kotlinx.coroutines.isActive
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import talbeza.cn.LogActivity
import talbeza.cn.R
import talbeza.cn.TestHost
import talbeza.cn.TestHost.idleUntil
import talbeza.cn.task

@RunWith(RobolectricTestRunner::class)
class FloatingControllerTest {
    private val service = TestHost.startService()
    private val wm = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE))

    private fun show(js: String): FloatingControllerView {
        runFloatingTask(service, task(js))
        // single fails unless the task added exactly one window view.
        return wm.views.single() as FloatingControllerView
    }

    /**
     * The field is private; reflection reads it so the tests can watch the runner's state.
     */
    private val FloatingControllerView.runner
        get() = FloatingControllerView::class.java.getDeclaredField("runner").apply { isAccessible = true }.get(this) as ScriptRunner

    private fun FloatingControllerView.v(id: Int): View = findViewById(id)!!

    private fun FloatingControllerView.click(id: Int) = v(id).performClick()

    @Test // run: NONE→RUNNING→STOPPED, button follows; start while running starts nothing
    fun runToEnd() {
        val log = TestHost.captureLog()
        val v = show("setTimeout(function () { console.log('done') }, 1000)")
        val r = v.runner
        assertEquals(RunState.NONE, r.state.value)
        v.click(R.id.run)
        val first = r.currentExecution
        assertEquals(RunState.RUNNING, r.state.value)
        // A second start while RUNNING must not replace the current execution.
        r.start()
        assertSame(first, r.currentExecution)
        idleUntil { true }
        // The one-second timer keeps the script running, so the button reads Stop here and reads
        // Run only after STOPPED.
        assertEquals("Stop", (v.v(R.id.run) as Button).text)
        idleUntil { r.state.value == RunState.STOPPED }
        assertTrue(log.contains("done"))
        assertEquals("Run", (v.v(R.id.run) as Button).text)
    }

    @Test // the run button while running stops a script kept alive by timers
    fun stopEndsLoop() {
        val log = TestHost.captureLog()
        // f reschedules itself every 10 ms, so the script never ends by itself and only the second
        // click can bring STOPPED.
        val v = show("function f() { console.log('tick'); setTimeout(f, 10) } f()")
        v.click(R.id.run)
        // More than three ticks shows the loop is alive before the stop.
        idleUntil { log.count { it == "tick" } > 3 }
        assertEquals(RunState.RUNNING, v.runner.state.value)
        v.click(R.id.run)
        idleUntil { v.runner.state.value == RunState.STOPPED }
    }

    @Test // toggle, edit, log and exit buttons
    fun buttons() {
        val v = show("")
        val panel = v.v(R.id.panel)
        v.click(R.id.toggle)
        assertEquals(View.VISIBLE, panel.visibility)
        v.click(R.id.toggle)
        assertEquals(View.GONE, panel.visibility)
        var edits = 0
        v.onEditClick = { edits++ }
        v.click(R.id.toggle)
        // The panel is opened first, so the test can see the edit button close it again.
        v.click(R.id.edit)
        assertEquals(1, edits)
        assertEquals(View.GONE, panel.visibility)
        v.click(R.id.log)
        assertEquals(LogActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
        // The window is fetched before the click so its scope can be checked afterwards.
        val window = (v.onExitClick as ExitAction).boundReceiver as FloatingWindow
        v.click(R.id.exit)
        assertTrue(wm.views.isEmpty())
        // Exit must both remove the view and cancel the window's coroutine scope.
        assertFalse(window.scope.isActive)
    }
}
