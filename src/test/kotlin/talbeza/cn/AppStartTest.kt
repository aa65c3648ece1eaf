package talbeza.cn

import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's start: App runs the bundled project (its main script in a folder), the launcher shows its log (README's start command). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherShowsTheBundledProjectsLog() {
        TestHost.startService()
        // the launcher, as Android opens it
        val activity = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        val log = findText(activity.findViewById(R.id.container))
        println(log.text)
        assertTrue(log.text.startsWith("Hello from the bundled project\n1 + 2 = 3\n"))
        // a line printed while the screen is open appears on it
        TestHost.run("console.log('live')").await()
        assertTrue(log.text.endsWith("running on Pro 9.0.18-0\nlive\n"))
    }

    private fun findText(view: android.view.View): TextView =
        view as? TextView ?: (view as android.view.ViewGroup).let { group ->
            (0 until group.childCount).firstNotNullOf { runCatching { findText(group.getChildAt(it)) }.getOrNull() }
        }
}
