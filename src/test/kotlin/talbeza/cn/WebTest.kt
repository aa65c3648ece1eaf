/*
 * Tests the web screen RnuoActivity that scripts open with ui.startWebActivity. open runs the
 * script, waits for the activity intent, then builds the activity from that intent the way Android
 * would. The tests cover title, status-bar colour and start URL, events passed back to the script,
 * sync listeners that can consume back presses, closing on a listener error or an unknown id, and
 * JavaScript evaluation in the page.
 */
package talbeza.cn

import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import app.lantato.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class WebTest {
    private lateinit var log: MutableList<String>

    @Before
    fun setUp() {
        TestHost.startService()
        // The logger is captured after startService, so the bundled project's output is not in
        // log.
        log = TestHost.captureLog()
    }

    /** Runs the script and opens the screen it starts, as Android would. */
    private fun open(script: String): Pair<TestHost.Run, ActivityController<RnuoActivity>> {
        val run = TestHost.run(script)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The script starts the activity asynchronously; polling lets the engine thread post the
        // intent.
        TestHost.idleUntil { app.peekNextStartedActivity() != null }
        // The activity is built from the captured intent, so it carries the id that links it to
        // the script.
        return run to Robolectric.buildActivity(RnuoActivity::class.java, app.nextStartedActivity).setup()
    }

    @Test
    fun opensWithTitleColourAndUrl() {
        val (run, controller) = open("""
            ui.startWebActivity({ title: 'Hello', statusBarColor: '#FF0000', initialUrl: 'https://example.com/' })
                .then(function (a) { console.log('opened ' + a.getClass().getName()); });
        """)
        val activity = controller.get()
        // then runs once the screen exists, and receives the activity itself.
        TestHost.idleUntil { "opened talbeza.cn.RnuoActivity" in log }
        assertEquals("Hello", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.appbar).visibility)
        // The "#FF0000" option becomes the window's status-bar colour as opaque ARGB.
        assertEquals(0xFFFF0000.toInt(), activity.window.statusBarColor)
        assertEquals("https://example.com/", shadowOf(activity.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        controller.pause().stop().destroy()
        // The script ends successfully only after the screen is destroyed.
        assertEquals(listOf("start", "success"), run.await().events)
    }

    @Test
    fun emitsEventsAndLetsASyncListenerConsumeBack() {
        val (run, controller) = open("""
            var n = 0;
            ui.startWebActivity({})
                .on('resume', function () { console.log('resume'); })
                .onSync('back_pressed', function () { return n++ === 0; })
                .on('finish', function () { console.log('finish'); })
                .on('destroy', function () { console.log('destroy'); });
        """)
        val activity = controller.get()
        // Without a title the app bar is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.appbar).visibility)
        // The sync back_pressed listener returns true on its first call (n is 0), which consumes
        // the press.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        // The second call returns false, so back goes on and the activity finishes.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // finish is called explicitly so the finish event reaches the script before destroy.
        activity.finish()
        TestHost.idleUntil { "finish" in log }
        controller.pause().stop().destroy()
        run.await()
        // Each event may be logged more than once, so only the order of first appearance is
        // checked.
        assertEquals(listOf("resume", "finish", "destroy"), log.filter { it in setOf("resume", "finish", "destroy") }.distinct())
        // a closed screen's entry is gone: its intent opens nothing again
        assertTrue(Robolectric.buildActivity(RnuoActivity::class.java, controller.intent).create().get().isFinishing)
    }

    @Test
    fun throwingListenerOrUnknownIdClosesTheScreen() {
        // The resume listener throws during setup, and that closes the screen.
        val (_, controller) = open("ui.startWebActivity({}).onSync('resume', function () { throw new Error('no'); }).onSync('finish', function () { throw new Error('again'); });")
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        // An activity started without the script's intent finishes at once.
        assertTrue(Robolectric.buildActivity(RnuoActivity::class.java).create().get().isFinishing)
    }

    @Test
    fun evaluatesInThePageAndListsItsViews() {
        val (run, controller) = open("""
            ui.startWebActivity({}).then(function (a) {
                var views = a.__getViews();
                console.log('views ' + views.length);
                views[1].__eval('1+1').then(function (v) { console.log('eval ' + v); });
            });
        """)
        val web = shadowOf(controller.get().findViewById<WebView>(R.id.web))
        TestHost.idleUntil { web.lastEvaluatedJavascript != null }
        assertEquals("1+1", web.lastEvaluatedJavascript)
        // Robolectric does not run page JavaScript, so the test delivers the result "2" through
        // the captured callback, which resolves the script's promise.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("2")
        TestHost.idleUntil { "eval 2" in log }
        assertTrue("views 4" in log)
        controller.pause().stop().destroy()
        run.await()
    }
}
