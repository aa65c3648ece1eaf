/*
 * Tests the Application start-up both in the main process and in a secondary ":x" process. It also
 * covers the crash handler and its report screen, and how memory callbacks clear the service's
 * engine-class cache. setUp starts GlxaenService through TestHost, so every test begins with the
 * bundled project already run and the service bound.
 */
package talbeza.cn

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.ClipboardManager
import android.content.ComponentCallbacks2
import android.os.Build
import android.os.Process
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.R
import app.launch.LaunchState
import com.stardust.lormerex.RemoteServiceConnection
import com.stardust.lormerex.core.util.CrashHandler
import com.stardust.lormerex.engine.encryption.ScriptEncryption
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lormerex.autojspro.v8.V8ScriptEngine
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var svc: GlxaenService

    @Before fun setUp() { svc = TestHost.startService() }

    // Main process: project config, fingerprint, start job, crash handler.
    @Test fun mainProcess() {
        // The bundled project's config exposes name Hello and main lib/main.js.
        assertEquals("Hello/lib/main.js", LaunchState.projectConfig!!.let { it.name + "/" + it.main })
        // The fingerprint computed at launch is the one script encryption uses.
        assertEquals(LaunchState.fingerprint(), ScriptEncryption.fingerprint)
        val job = LaunchState.job!!
        // The launch job must finish, not be cancelled.
        TestHost.idleUntil { job.isCompleted }
        assertFalse(job.isCancelled)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashHandler)
    }

    // Other process: only binds GlxaenService and installs the crash handler.
    @Test fun otherProcess() {
        // The main-process launch job has to finish before its state is reset; otherwise it could
        // write to LaunchState again.
        TestHost.idleUntil { LaunchState.job!!.isCompleted }
        // Clears earlier start records so nextStartedService below sees only what this onCreate
        // starts.
        shadowOf(app).clearStartedServices()
        // The state is nulled so the assertions show that onCreate in another process sets
        // nothing.
        LaunchState.projectConfig = null; LaunchState.job = null
        Thread.setDefaultUncaughtExceptionHandler(null)
        val am = app.getSystemService(ActivityManager::class.java)
        // The only process listed is packageName plus ":x" with this pid, so onCreate takes the
        // other-process branch.
        shadowOf(am).setProcesses(listOf(RunningAppProcessInfo(app.packageName + ":x", Process.myPid(), null)))
        app.onCreate()
        assertNull(LaunchState.projectConfig); assertNull(LaunchState.job)
        // Even outside the main process, GlxaenService is started and bound through a
        // RemoteServiceConnection.
        assertEquals(GlxaenService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(shadowOf(app).boundServiceConnections.last() is RemoteServiceConnection)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashHandler)
    }

    // Uncaught exception opens the report; Copy, Exit and Back close it.
    @Test fun crashReport() {
        val e = RuntimeException("boom")
        // Calls the installed CrashHandler directly instead of throwing, so the test thread
        // survives.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(BvtxuenuActivity::class.java.name, intent.component!!.className)
        // The handler passes the exception message and the full stack-trace string as intent
        // extras.
        assertEquals("boom", intent.getStringExtra("message"))
        assertEquals(Log.getStackTraceString(e), intent.getStringExtra("error"))
        fun open() = Robolectric.buildActivity(BvtxuenuActivity::class.java, intent).setup().get()
        val a = open()
        val text = a.findViewById<TextView>(R.id.error)!!.text.toString()
        assertTrue(text.startsWith("Version: "))
        // The first line after "Version: " is not checked; the rest is the SDK level, the message
        // and the stack trace, separated by blank lines.
        assertEquals("Android: ${Build.VERSION.SDK_INT}\n\nboom\n\n" + Log.getStackTraceString(e), text.substringAfter("\n"))
        assertEquals(a.getString(R.string.text_crash_report), a.findViewById<Toolbar>(R.id.toolbar)!!.title)
        assertFalse(a.isFinishing)
        a.findViewById<View>(R.id.copy)!!.performClick()
        assertEquals(text, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals(a.getString(R.string.text_already_copy_to_clip), ShadowToast.getTextOfLatestToast())
        // Copy closes the screen after a delay: still open at 0.5 s and finishing by 1.5 s.
        Thread.sleep(500); assertFalse(a.isFinishing)
        Thread.sleep(1000); assertTrue(a.isFinishing)
        open().run { findViewById<View>(R.id.exit)!!.performClick(); assertTrue(isFinishing) }
        open().run { onBackPressed(); assertTrue(isFinishing) }
    }

    // Low memory and trim memory empty the service's engine cache.
    @Test fun lowMemory() {
        // Both callbacks are checked in turn; each iteration refills the cache first by loading
        // the factory again.
        listOf({ app.onLowMemory() }, { app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) }).forEach {
            // The singleton V8ScriptEngine.Factory object is returned as is and stored as the
            // cache's only entry.
            assertSame(V8ScriptEngine.Factory, svc.loadEngineByName(svc, V8ScriptEngine.Factory::class.java.name))
            assertEquals(1, svc.classCache.size)
            it()
            assertTrue(svc.classCache.isEmpty())
        }
    }
}
