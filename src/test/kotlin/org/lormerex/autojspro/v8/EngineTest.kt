package org.lormerex.autojspro.v8

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import talbeza.cn.TestHost

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private lateinit var log: MutableList<String>

    @Before
    fun setUp() {
        TestHost.startService()
        log = TestHost.captureLog()
    }

    @Test
    fun stringScriptPrintsAndSucceeds() {
        val run = TestHost.run("console.log(1 + 2)").await()
        assertEquals(listOf("start", "success"), run.events)
        assertTrue(log.toString(), log.contains("3"))
    }
}
