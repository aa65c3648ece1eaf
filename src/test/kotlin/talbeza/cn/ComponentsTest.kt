/*
 * Tests the app's Android components as Robolectric builds them. These are the notification
 * listener service, the overlay service UnqaqService, the accessibility service and the
 * permission-request activity EmnlmxzxActivity. The listener tests check the order in which
 * callbacks fire relative to service create and destroy. The accessibility test checks how prefs
 * change the service flags and how blocked packages hide the active-window root.
 */
package talbeza.cn

import android.Manifest.permission.CAMERA
import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.IAccessibilityServiceClient
import android.accessibilityservice.IAccessibilityServiceConnection
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import com.stardust.lormerex.core.pref.Pref
import com.stardust.notification.Notification
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import p2.OverlayListener

@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() { TestHost.startService() }

    // Enable listeners queued before create, called at once while running, queued again after destroy; posts reach listeners.
    @Test fun notificationListener() {
        val seen = mutableListOf<Any>()
        val nls = NotificationListenerService.Companion
        // Added before the service exists, the listener is queued, and add returns true.
        assertTrue(nls.addOnNotificationServiceEnabledListener { seen += it })
        val ctl = Robolectric.buildService(NotificationListenerService::class.java).create()
        val svc = ctl.get()
        // Creating the service calls the queued listener with the instance.
        assertEquals(listOf(svc), seen)
        // While the service runs, add returns false and calls the listener at once, which is why
        // svc appears twice.
        assertFalse(nls.addOnNotificationServiceEnabledListener { seen += it })
        assertEquals(listOf(svc, svc), seen)
        val got = mutableListOf<Notification>()
        svc.addListener { got += it }
        val n = android.app.Notification.Builder(app, "c").setContentTitle("T").setContentText("x").build()
        // Key, package, id and content come from the StatusBarNotification; the listener receives
        // the app's own Notification.
        val sbn = StatusBarNotification("p.k", "p.k", 7, "t", 1, 0, 0, n, Process.myUserHandle(), 0)
        svc.onNotificationPosted(sbn, null)
        // The conversion keeps the StatusBarNotification key and package, and reads the title and
        // text from the Android notification's extras.
        assertEquals(listOf(sbn.key, "p.k", "T", "x"), got.single().run { listOf(key, packageName, title, text) })
        ctl.destroy()
        // After destroy, add queues again (true) and calls nothing, so seen stays at 2.
        assertTrue(nls.addOnNotificationServiceEnabledListener { seen += it })
        assertEquals(2, seen.size)
    }

    // Overlay listeners: onCreate on start or at once while running (once each), onServiceDestroy on destroy.
    @Test fun overlay() {
        val ev = mutableListOf<Any?>()
        fun l(n: String) = object : OverlayListener {
            // Records the listener name together with the service and window manager it was given,
            // so call order and arguments can both be checked.
            override fun onCreate(s: UnqaqService, wm: WindowManager) { ev.add(listOf(n, s, wm)) }
            override fun onServiceDestroy(s: UnqaqService) { ev.add(listOf(n, s)) }
        }
        val a = l("a"); val b = l("b")
        // a is added before the service exists and gets onCreate when the service is created.
        UnqaqService.addOverlayListener(a)
        val ctl = Robolectric.buildService(UnqaqService::class.java).create()
        val s = ctl.get()
        assertNotNull(s.windowManager)
        // b added while running gets onCreate at once; adding a again calls nothing and does not
        // register it twice.
        UnqaqService.addOverlayListener(b); UnqaqService.addOverlayListener(a)
        ctl.destroy()
        // Destroy calls onServiceDestroy on a and b, each once and in the order they were added.
        assertEquals(listOf(listOf("a", s, s.windowManager), listOf("b", s, s.windowManager), listOf("a", s), listOf("b", s)), ev)
        assertNull(UnqaqService.instance)
    }

    /**
     * Creates a fresh AccessibilityService and connects it through its binder with a fake
     * connection whose service info starts with the given flags. The service's flag changes land
     * in that info. Idling the main looper lets the connect handling finish before the caller
     * reads serviceInfo.
     */
    private fun connect(flags: Int): AccessibilityService {
        val s = Robolectric.buildService(AccessibilityService::class.java).create().get()
        val conn = object : IAccessibilityServiceConnection.Default() {
            var info = AccessibilityServiceInfo().also { it.flags = flags }
            override fun getServiceInfo() = info
            override fun setServiceInfo(i: AccessibilityServiceInfo) { info = i }
        }
        // init on the client stub is how the system hands the service its connection.
        IAccessibilityServiceClient.Stub.asInterface(s.onBind(Intent())).init(conn, flags, Binder())
        shadowOf(Looper.getMainLooper()).idle()
        return s
    }

    // Flags follow the stable-mode and gesture prefs; a blocked package's root is hidden.
    @Test fun accessibility() {
        val p = Pref.get()
        // The blocked-package set is written here and stays in effect for the rest of the test.
        p.edit().putBoolean("key_stable_mode", true).putBoolean("key_gesture_observing", true)
            .putStringSet("key_blocked_packages", setOf("x.b")).commit()
        val s = connect(3)
        // With both prefs on, initial flags 3 become 5.
        assertEquals(5, s.serviceInfo!!.flags)
        p.edit().putBoolean("key_stable_mode", false).putBoolean("key_gesture_observing", false).commit()
        // With both prefs off, initial flags 5 become 3.
        assertEquals(3, connect(5).serviceInfo!!.flags)
        val node = AccessibilityNodeInfo()
        shadowOf(s).setRootInActiveWindow(node)
        // The root's package is changed after it is set, so the check happens on each read of
        // rootInActiveWindow.
        node.packageName = "x.b"; assertNull(s.rootInActiveWindow)
        node.packageName = "x.a"; assertSame(node, s.rootInActiveWindow)
    }

    // Requests the given permissions and finishes on the result; none given finishes at once.
    @Test fun permissions() {
        val i = Intent(app, EmnlmxzxActivity::class.java).putExtra("permissions", arrayOf(CAMERA))
        val a = Robolectric.buildActivity(EmnlmxzxActivity::class.java, i).setup().get()
        val req = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), req.requestedPermissions)
        assertFalse(a.isFinishing)
        // Simulates the system's permission result for the request code the activity used.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(CAMERA))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(0)))
        assertTrue(a.isFinishing)
        // Started with no permissions extra, the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(EmnlmxzxActivity::class.java).setup().get().isFinishing)
    }
}
