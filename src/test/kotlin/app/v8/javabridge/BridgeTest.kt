/*
 * Robolectric tests of the Java bridge as seen from a script. Each script starts with T bound to
 * the nested Sample class, must end with exactly start then success, and is judged by the console
 * lines it printed. The tests cover member calls, describe listings, overload choice, invoke-mode
 * threads, promise rejection and script values standing in for Java interfaces.
 */
package app.v8.javabridge

import android.os.Looper
import annotations.Hidden
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import talbeza.cn.TestHost

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var log: MutableList<String>

    @Before
    fun setUp() {
        TestHost.startService()
        log = TestHost.captureLog()
    }

    /**
     * Only lines logged during this run are returned; a failing run's error text becomes the
     * assertion message.
     */
    private fun run(script: String): List<String> {
        val before = log.size
        val run = TestHost.run("var T = Java.type('app.v8.javabridge.BridgeTest\$Sample');\n$script").await()
        assertEquals(run.error?.toString(), listOf("start", "success"), run.events)
        return log.drop(before)
    }

    @Test
    fun callsMethodsAndReadsFields() {
        // The last line reads Integer.MAX_VALUE through describe's field id with a null receiver;
        // the dollar escapes give literal $java calls.
        assertEquals(listOf("7", "abc", "2147483647", "4", "2147483647"), run("""
            console.log(Java.type('java.lang.Math').max(3, 7));
            var sb = new (Java.type('java.lang.StringBuilder'))('ab'); sb.append('c'); console.log(sb.toString());
            console.log(Java.type('java.lang.Integer').MAX_VALUE);
            console.log(new (Java.type('android.graphics.Point'))(3, 4).y);
            console.log(${'$'}java.field(null, ${'$'}java.describe('java.lang.Integer').staticFields.filter(function (f) { return f.name == 'MAX_VALUE'; })[0].id));
        """))
    }

    @Test
    fun describesOnlyVisibleMembers() {
        val names = run("""
            var d = ${'$'}java.describe('app.v8.javabridge.BridgeTest${'$'}Sample');
            console.log(d.methods.map(function (m) { return m.name; }).concat(d.fields.map(function (f) { return f.name + ':' + f.mutable; })).join(','));
        """).single().split(",")
        assertTrue(names.toString(), "visible" in names && "shown:false" in names && "count:true" in names)
        // Members marked Hidden, names beginning with lambda (even a plain method like lambdaLike)
        // and names containing a dollar sign must all be left out.
        assertTrue(names.toString(), names.none { it.startsWith("hidden") || it.startsWith("lambda") || '$' in it || it.startsWith("secret") })
    }

    @Test
    fun resolvesOverloadsAndReportsFailures() {
        val lines = run("""
            console.log([T.pick(1), T.pick('s'), T.pick(true), T.pick(function () {}), T.two(null), T.two(undefined)].join(','));
            try { T.pick(null); } catch (e) { console.log(e.message); }
            try { T.pick(1, 2); } catch (e) { console.log(e.message); }
        """)
        // null and undefined both pick two's String overload, since int cannot hold them.
        assertEquals("int,String,boolean,Runnable,String,String", lines[0])
        assertTrue(lines[1], "is ambiguous" in lines[1])
        // The text checked is the message the bridge gives when no overload of pick takes two
        // arguments.
        assertTrue(lines[2], "is not matching java method signtures" in lines[2])
    }

    @Test
    fun runsEachInvokeModeWhereItSays() {
        // The inner function fixes mode for each later then callback; the 1.5 s timer keeps the
        // script alive until the promises settle.
        val lines = run("""
            for (var mode = 0; mode < 5; mode++) {
                (function (mode) {
                    var r = Java.invoke(T, 'where', mode);
                    if (r instanceof Promise) r.then(function (v) { console.log(mode + ' ' + v); }); else console.log(mode + ' ' + r);
                })(mode);
            }
            setTimeout(function () {}, 1500);
        """).sorted()
        val main = Looper.getMainLooper().thread.name
        // Sorting works because each line begins with its mode digit; mode 0 runs on the script
        // thread.
        assertTrue(lines[0], lines[0].startsWith("0 ScriptThread-"))
        // Modes 1 and 2 run on the main looper and modes 3 and 4 on kotlinx DefaultDispatcher
        // workers, matching InvokeMode's order.
        assertEquals(listOf("1 $main", "2 $main"), lines.subList(1, 3))
        assertTrue(lines.toString(), lines[3].startsWith("3 DefaultDispatcher") && lines[4].startsWith("4 DefaultDispatcher"))
    }

    @Test
    fun aJavaMethodThatThrowsRejectsItsPromise() {
        // Mode 3 calls fail on a worker; its IllegalStateException becomes the rejection value, so
        // the script reads getMessage and the run still succeeds.
        assertEquals(listOf("rejected no"), run("""
            Java.invoke(T, 'fail', 3).then(null, function (e) { console.log('rejected ' + e.getMessage()); });
            setTimeout(function () {}, 500);
        """))
    }

    @Test
    fun scriptFunctionsAndObjectsImplementJavaInterfaces() {
        val lines = run("""
            var list = new (Java.type('java.util.ArrayList'))(); list.add(1); list.add(3); list.add(2);
            Java.type('java.util.Collections').sort(list, function (a, b) { return b - a; });
            console.log(list.toString());
            console.log(T.callBoth({ n: 1, a: function (x) { return x + this.n; }, b: function (s) { return s + '!'; } }));
            try { T.callBoth({ a: function (x) { return x; } }); } catch (e) { console.log(e.message); }
        """)
        // The JS comparator sorts descending; a(1) sees this.n, giving 1 + 1 = 2, and b('x') gives
        // 'x!'.
        assertEquals(listOf("[3, 2, 1]", "2 x!"), lines.take(2))
        // An object lacking b gets through a, then fails with a NotImplementedError naming Two.b.
        assertTrue(lines[2], "NotImplementedError" in lines[2] && "Two.b(" in lines[2])
    }

    interface Two {
        fun a(x: Int): Int
        fun b(s: String): String
    }

    /**
     * Each member feeds one test: visibility rules for describe, overload sets for pick and two,
     * and helpers that report the thread or throw.
     */
    class Sample {
        fun visible() = 0
        @Hidden fun hidden() = 0
        fun lambdaLike() = 0
        fun `with$dollar`() = 0
        @JvmField val shown = 0
        @JvmField var count = 0
        @Hidden @JvmField var secret = 0

        companion object {
            @JvmStatic fun pick(x: Int) = "int"
            @JvmStatic fun pick(x: String?) = "String"
            @JvmStatic fun pick(x: Boolean) = "boolean"
            @JvmStatic fun pick(x: Runnable?) = "Runnable"
            @JvmStatic fun two(x: Int) = "int"
            @JvmStatic fun two(x: String?) = "String"
            @JvmStatic fun where(): String = Thread.currentThread().name
            @JvmStatic fun callBoth(t: Two) = t.a(1).toString() + " " + t.b("x")
            @JvmStatic fun fail(): Unit = throw IllegalStateException("no")
        }
    }
}
