package talbeza.cn

import android.widget.TextView
import executor.ScriptExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's start: App runs the bundled project, the launcher shows its log (README's start command). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherShowsTheBundledProjectsLog() {
        TestHost.startService()
        val activity = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        val log = findText(activity.findViewById(R.id.container))
        TestHost.idleUntil { "running on" in log.text && ScriptExecutor.instance.engineManager.getEngines().isEmpty() }
        println(log.text)
        assertTrue(log.text.startsWith("Hello from the bundled project\n1 + 2 = 3\n"))
        // a log screen opened later shows every line so far
        val again = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        assertEquals(log.text.toString(), findText(again.findViewById(R.id.container)).text.toString())
    }

    private fun findText(view: android.view.View): TextView =
        view as? TextView ?: (view as android.view.ViewGroup).let { group ->
            (0 until group.childCount).firstNotNullOf { runCatching { findText(group.getChildAt(it)) }.getOrNull() }
        }
}
