package talbeza.cn

import android.content.Intent
import callbacks.ResultCallback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import talbeza.cn.TestHost.idleUntil

/** Own class: the companion registers its receiver once per JVM with the app of the moment. */
@RunWith(RobolectricTestRunner::class)
class WhitelistTest {
    @Test // each waiting callback gets the list of one broadcast only
    fun broadcastReachesCallbacksOnce() {
        TestHost.startService() // the app's start binds it; also loads the companion
        val got = ArrayList<Any>()
        repeat(2) { i -> GlxaenService.whitelistCallbacks.add(ResultCallback { got.add("$i$it") }) }
        val app = RuntimeEnvironment.getApplication()
        repeat(2) {
            app.sendBroadcast(Intent("rs.wl").setPackage(app.packageName).putStringArrayListExtra("wl", arrayListOf("a", "b")))
            idleUntil { true }
        }
        assertEquals(listOf("0[a, b]", "1[a, b]"), got)
    }
}
