/*
 * Tests GlxaenService: running scripts through its binder, the foreground notification driven by a
 * pref, passing configuration changes to ScreenConfig, and engine-factory loading by class name.
 * It also tests runWhenConnected queuing until the remote service is bound. PlainFactory is a
 * class rather than an object, so loading it by name shows that a new instance is created and then
 * cached.
 */
package talbeza.cn

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import app.RemoteService
import com.stardust.lormerex.core.pref.Pref
import com.stardust.lormerex.execution.ExecutionConfig
import com.stardust.lormerex.execution.ScriptExecutionTask
import com.stardust.lormerex.extension.FloatingControllerView
import com.stardust.lormerex.script.ScriptSource
import display.ScreenConfig
import engine.ScriptEngineFactory
import executor.ScriptExecutor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.lormerex.autojspro.v8.V8ScriptEngine
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import talbeza.cn.TestHost.idleUntil

/**
 * An ordinary class factory, used to check that loadEngineByName instantiates it and then reuses
 * that instance.
 */
class PlainFactory : ScriptEngineFactory {
    override fun create() = V8ScriptEngine.Factory.create()
}

/**
 * Builds a task with a default ExecutionConfig and no listener.
 */
fun task(js: String) = ScriptExecutionTask(ScriptSource("t.js", js, null), null, ExecutionConfig())

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    // A normal execute returns an id above 0; the two execute calls with true below both return
    // -1.
    @Test // id or -1; hidden tasks get a floating controller only with overlay permission
    fun executeThroughBinder() {
        val log = TestHost.captureLog()
        val s = TestHost.startService()
        // onBind receives null here, and its binder is wrapped as the AIDL client would wrap it.
        val remote = RemoteService.Stub.asInterface(s.onBind(null))
        assertTrue(remote.execute(task("console.log('hi')"), false) > 0)
        idleUntil { log.contains("hi") }
        val wm = Shadow.extract<ShadowWindowManagerImpl>(s.getSystemService(Context.WINDOW_SERVICE))
        ShadowSettings.setCanDrawOverlays(false)
        // With overlay permission off, the hidden task adds no window view.
        assertEquals(-1, remote.execute(task(""), true))
        idleUntil { true }
        assertTrue(wm.views.isEmpty())
        ShadowSettings.setCanDrawOverlays(true)
        // With overlay permission on, the hidden task adds exactly one view, a
        // FloatingControllerView.
        assertEquals(-1, remote.execute(task(""), true))
        idleUntil { true }
        assertTrue(wm.views.single() is FloatingControllerView)
        s.onDestroy() // what Android calls when the service goes
        // Once the service is destroyed, execute returns -1 even for a normal task.
        assertEquals(-1, remote.execute(task("console.log('no')"), false))
    }

    @Test // pref key_foreground_service switches the foreground notification
    fun foregroundFollowsPref() {
        val service = TestHost.startService()
        // The pref is off by default, so no foreground notification is attached at start.
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached)
        // Committing the pref is enough to switch the running service to foreground; no restart is
        // involved.
        Pref.get().edit().putBoolean("key_foreground_service", true).commit()
        val n = shadowOf(service).lastForegroundNotification
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached)
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE)!!.contains("Script Host"))
        val nm = service.getSystemService(NotificationManager::class.java)!!
        // The notification's channel has to exist, or posting it would fail on API 26 and later.
        assertNotNull(nm.getNotificationChannel(n.channelId))
        Pref.get().edit().putBoolean("key_foreground_service", false).commit()
        // Turning the pref off stops foreground and removes the notification.
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).notificationShouldRemoved)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        Pref.get().edit().putBoolean("key_foreground_service", true).commit()
        // A service started while the pref is on goes foreground during its own start-up.
        assertNotNull(shadowOf(TestHost.startService()).lastForegroundNotification)
    }

    @Test // configuration reaches ScreenConfig; engine factories: singleton field, new instance, cached, unknown
    fun configAndEngines() {
        val s = TestHost.startService()
        // Orientation and screen size in dp are copied from the configuration into the
        // ScreenConfig singleton.
        s.onConfigurationChanged(Configuration().apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE; screenWidthDp = 123; screenHeightDp = 45
        })
        ScreenConfig.getInstance().run {
            assertEquals(listOf(Configuration.ORIENTATION_LANDSCAPE, 123, 45), listOf(orientation, screenWidthDp, screenHeightDp))
        }
        // ENGINE_FACTORY names V8ScriptEngine.Factory, whose singleton is returned rather than a
        // new instance.
        assertSame(V8ScriptEngine.Factory, s.loadEngineByName(s, ScriptExecutor.ENGINE_FACTORY))
        val plain = s.loadEngineByName(s, PlainFactory::class.java.name)
        assertTrue(plain is PlainFactory)
        assertSame(plain, s.loadEngineByName(s, PlainFactory::class.java.name))
        // An unknown class name surfaces as ClassNotFoundException.
        assertThrows(ClassNotFoundException::class.java) { s.loadEngineByName(s, "no.Such") }
    }

    @Test // a block waits for the binding, then runs at once while connected
    fun runWhenConnected() {
        // The static binding is cleared, so the first block has to wait for the new connection.
        GlxaenService.remoteService = null
        TestHost.startService()
        val got = ArrayList<RemoteService>()
        GlxaenService.runWhenConnected { got.add(it) }
        // The first block does not run inside the call; it runs only once the main looper
        // processes the connection.
        assertTrue(got.isEmpty())
        idleUntil { got.isNotEmpty() }
        GlxaenService.runWhenConnected { got.add(it) }
        // Now that the service is bound, the second block runs during the call itself, and both
        // get the same RemoteService.
        assertEquals(2, got.size)
        assertSame(got[0], got[1])
    }
}
