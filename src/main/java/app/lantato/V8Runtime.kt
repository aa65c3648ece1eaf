/*
 * Subclasses V8 to bind one runtime to the thread that creates it through a thread-local, record
 * each live V8 handle with the stack that created it, and count how many handles share each Java
 * object so that object is closed or released when the last one goes. Work reaches the runtime by
 * three routes, all ending in its post methods: an Executor, an Android Handler whose timed
 * messages become delayed posts, and a coroutine dispatcher. release frees bridge values and weak
 * references before the base release, then can log what is still alive.
 */
package app.lantato

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
import app.v8.javabridge.JavaBridge
import app.v8.javabridge.ObjectRegistry
import com.stardust.lormerex.core.console.MessageRunnable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.lormerex.autojspro.v8.j2v8.ReferenceHandler
import org.lormerex.autojspro.v8.j2v8.Releasable
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Value
import java.io.Closeable
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext

class V8Runtime(globalObjectName: String, globalAlias: String?) : V8(globalObjectName, globalAlias), ReferenceHandler,
    CoroutineScope {

    companion object {
        init {
            // Runs when the class is first initialized, so the native library is loaded before any
            // runtime is constructed.
            System.loadLibrary("v8")
        }

        @JvmField
        val currentRuntime = ThreadLocal<V8Runtime>()
    }

    @JvmField
    val helper: JavaBridge
    val javaRefs = ObjectRegistry(this)
    /**
     * Keyed by V8 object handle: filled by v8HandleCreated, emptied by v8HandleDisposed and
     * setWeak, and whatever remains is reported by release as leaked.
     */
    val refs = mutableMapOf<Long, ObjectDebugInfo>()
    @JvmField
    val idPool = IdPool()

    override fun v8HandleCreated(ref: V8Value) {
        val stackTrace = Thread.currentThread().stackTrace
        // Drops the first five stack elements; a trace of five or fewer frames yields an empty
        // array.
        val objInfo = ObjectDebugInfo(ref.toString(), stackTrace.sliceArray(5 until stackTrace.size).contentToString())
        refs[ref.objectHandle] = objInfo
    }

    override fun v8HandleDisposed(ref: V8Value) {
        refs.remove(ref.objectHandle)
    }

    override fun release(reportMemoryLeaks: Boolean) {
        // Bridge globals and handle pairs are released before super.release so the base teardown
        // does not find them still live.
        helper.bridgeRoot.globalValue.release()
        helper.handles.let { it.first.release(); it.second.release() }
        javaRefs.propertyDefiner.let { it.first.release(); it.second.release() }

        // For each weak reference, the Java object count for its handle is dropped first; a
        // failing value release is swallowed so the remaining entries are still processed.
        v8WeakReferences.forEach { (k, v) ->
            releaseJavaObject(k)

            try {
                v.release()
            } catch (e: Exception) {
            }
        }

        if (currentRuntime.get() == this) {
            currentRuntime.set(null)
        }

        // An IllegalStateException from the base release is logged rather than thrown, so the leak
        // report below still runs.
        try {
            super.release(reportMemoryLeaks)
        } catch (e: IllegalStateException) {
            Log.e("PlutoV8", e.message ?: e.toString())
        }

        if (reportMemoryLeaks) {
            if (refs.size > 0) {
                Log.e("PlutoV8", "${refs.size} Object(s) still exist in runtime")
                // At most 11 entries are logged, however many remain.
                refs.values.take(11).forEach { Log.e("PlutoV8", it.toString()) }
            }

            if (javaRefs.handleToObject.size() > 0) {
                Log.e("PlutoV8", "${javaRefs.handleToObject.size()} Java Object(s) still exist in runtime")
            }
        }
    }

    // Locking is not used by this runtime.
    override fun acquireLock(ptr: Long) {}

    override fun releaseLock(ptr: Long) {}

    fun addValue(key: String, value: Any?) {
        when (value) {
            null -> addNull(key)
            // Checked before the type branches, so undefined is matched by equality rather than by
            // type.
            V8.getUndefined() -> addUndefined(key)
            is Boolean -> add(key, value)
            is Byte -> add(key, value.toInt())
            is Short -> add(key, value.toInt())
            is Int -> add(key, value)
            is Long -> add(key, value.toDouble())
            is Float -> add(key, value.toDouble())
            is Double -> add(key, value)
            is String -> add(key, value)
            is V8Value -> add(key, value)
            else -> {
                // The converted handle is released once added, so this method keeps no handle of
                // its own; a caller's V8Value stays the caller's.
                val v8Value = helper.toV8(value)
                add(key, v8Value)
                // The converted handle is released once added.
                v8Value.release()
            }
        }
    }

    override fun close() {
        super.close()
        // Cancels the SupervisorJob after the base close, so coroutines launched on this scope
        // stop too.
        cancel()
    }

    override fun setWeak(runtimePtr: Long, objectHandle: Long) {
        super.setWeak(runtimePtr, objectHandle)
        // A handle made weak is no longer tracked, so it is not reported as leaked.
        refs.remove(objectHandle)
    }

    override fun weakReferenceReleased(objectHandle: Long) {
        releaseJavaObject(objectHandle)
        val ref = v8WeakReferences[objectHandle]
        if (ref != null) {
            v8WeakReferences.remove(objectHandle)
            ref.markReleased()
        }
    }


    inner class IdPool {
        @JvmField
        val ids = HashSet<Int>()
        @JvmField
        var nextId = 1

        @Volatile
        var cachedId: Int? = null
    }


    data class ObjectDebugInfo(val obj: String, val stack: String)


    /**
     * objectIds tracks how many handles share one Java object. It is closed or released only when
     * the count reaches zero, and errors from that are swallowed.
     */
    fun releaseJavaObject(handle: Long) {
        /**
         * Example: if objectIds holds 2 for an object, the first handle's release stores 1, and
         * the second removes the entry and closes or releases it. A handle with no count is only
         * unmapped.
         */
        if (javaRefs.handleToObject[handle] != null) {
            val obj = javaRefs.handleToObject[handle]
            javaRefs.handleToObject.remove(handle)
            if (obj != null) {
                val count = javaRefs.objectIds[obj]
                if (count != null) {
                    val remaining = count - 1
                    if (remaining > 0) {
                        javaRefs.objectIds[obj] = remaining
                    } else {
                        // Last reference gone: free the Java object
                        javaRefs.objectIds.remove(obj)
                        runCatching {
                            if (obj is Closeable) {
                                obj.close()
                            } else if (obj is Releasable) {
                                obj.release()
                            }
                        }
                    }
                }
            }
        }
    }


    @JvmField
    val executor = object : Executor {
        override fun execute(command: Runnable) {
            post(command)
        }
    }

    @JvmField
    val handler = MessageHandler(this)

    override val coroutineContext: CoroutineContext = DispatchContext(this) + kotlinx.coroutines.SupervisorJob()


    /**
     * Built on the main looper, yet every send path that reaches sendMessageAtTime is redirected
     * to runtime.postDelayed with a MessageRunnable.
     */
    class MessageHandler(val runtime: V8Runtime): Handler(Looper.getMainLooper()) {

        companion object {
            const val DEFAULT_WHAT = 0
        }

        override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean {
            val r = MessageRunnable(this, msg)
            // Example: a message due at uptime 1500 when the clock reads 1000 waits 500 ms; a time
            // already passed gives 0.
            val span = (uptimeMillis - SystemClock.uptimeMillis()).coerceAtLeast(0L)
            return runtime.postDelayed(r, span, false)
        }

    }

    class DispatchContext(val runtime: V8Runtime): CoroutineDispatcher() {
        /**
         * Captured when coroutineContext is built during runtime construction, so this is the
         * thread that created the runtime.
         */
        val thread: Thread = Thread.currentThread()
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            runtime.post(block, true)
        }
        /**
         * On the constructing thread, dispatch is skipped and the block runs inline.
         */
        override fun isDispatchNeeded(context: CoroutineContext) = Thread.currentThread() != thread
    }

    init {
        @Suppress("LeakingThis")
        addReferenceHandler(this)

        // Assigned after addReferenceHandler, so handle callbacks run while the constructor
        // executes.
        helper = JavaBridge.getInstance(this)

        // Throws IllegalStateException if this thread already has a runtime.
        check(currentRuntime.get() == null)
        currentRuntime.set(this)
    }

}
