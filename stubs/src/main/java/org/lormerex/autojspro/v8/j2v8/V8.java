// Stand-in that replaces J2V8 and its native V8 library; backed by Mozilla Rhino (interpreted mode).
package org.lormerex.autojspro.v8.j2v8;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.lormerex.autojspro.v8.util.JavaException;
import org.lormerex.autojspro.v8.util.NativeLogger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;
import org.mozilla.javascript.typedarrays.NativeTypedArrayView;

/** One JS runtime (its global object). Owned by the thread that created it. */
public class V8 extends V8Object {
    private static final V8Object undefinedValue = new V8Object.UndefinedValue();
    private static final Object RUNTIMES_KEY = new Object();

    /** Thrown inside running JS once terminateExecution() was called; JS cannot catch a java.lang.Error. */
    static final class Terminated extends Error {
        Terminated() {
            super("Execution terminated", null, false, false);
        }
    }

    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        @SuppressWarnings("unchecked")
        protected void observeInstructionCount(Context cx, int instructionCount) {
            Object list = cx.getThreadLocal(RUNTIMES_KEY);
            if (list != null) {
                for (V8 v : (List<V8>) list) if (v.terminated) throw new Terminated();
            }
        }
    };

    private record Task(Runnable r, long due, long seq, boolean keep) {}

    public final Map<Long, V8Value> v8WeakReferences = new HashMap<>();
    final Thread owner;
    final Scriptable scope;
    private final Context cx;
    private final Map<Long, V8Value> live = new HashMap<>();
    private final List<ReferenceHandler> handlers = new CopyOnWriteArrayList<>();
    private final ReferenceQueue<Object> weakQueue = new ReferenceQueue<>();
    /** JS objects made weak during this task: they stay until the loop's next turn, as a task hands them to JS before V8 collects. */
    private final List<Object> weakenedThisTurn = new ArrayList<>();
    private long nextHandle = 1;
    private int depth;
    private boolean exited;
    private final Object lock = new Object();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>((a, b) ->
            a.due != b.due ? Long.compare(a.due, b.due) : Long.compare(a.seq, b.seq));
    private long taskSeq;
    private int keepAliveTasks;
    private boolean keepAlive;
    private volatile boolean terminated;

    private static final class HandleRef extends WeakReference<Object> {
        final long handle;

        HandleRef(Object js, ReferenceQueue<Object> q, long handle) {
            super(js, q);
            this.handle = handle;
        }
    }

    @SuppressWarnings("unchecked")
    public V8(String globalObjectName, String globalAlias) {
        owner = Thread.currentThread();
        cx = FACTORY.enterContext();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        // Termination takes effect only when Rhino's instruction observer fires, every 10000
        // interpreted instructions, or when a Java callback is entered; J2V8 instead asks V8
        // itself to stop the running script.
        cx.setInstructionObserverThreshold(10000);
        scope = cx.initStandardObjects();
        Object list = cx.getThreadLocal(RUNTIMES_KEY);
        if (list == null) cx.putThreadLocal(RUNTIMES_KEY, list = new CopyOnWriteArrayList<V8>());
        ((List<V8>) list).add(this);
        v8 = this;
        strong = scope;
        jsHash = System.identityHashCode(scope);
        objectHandle = nextHandle++;
        if (globalAlias != null) ScriptableObject.putProperty(scope, globalAlias, scope);
        Scriptable console = cx.newObject(scope);
        String[] names = {"log", "info", "debug", "warn", "error"};
        int[] levels = {4, 4, 3, 5, 6};
        for (int i = 0; i < names.length; i++) {
            int level = levels[i];
            ScriptableObject.putProperty(console, names[i], new LambdaFunction(scope, names[i], 0, (c, s, self, args) -> {
                StringBuilder sb = new StringBuilder();
                for (int k = 0; k < args.length; k++) sb.append(k > 0 ? " " : "").append(Context.toString(args[k]));
                NativeLogger.log(level, sb.toString());
                return Undefined.instance;
            }));
        }
        ScriptableObject.defineProperty((ScriptableObject) scope, "console", console, ScriptableObject.DONTENUM);
    }

    public static V8Object getUndefined() { return undefinedValue; }

    // ---- handles ----

    void handleCreated(V8Value v) {
        synchronized (live) {
            v.objectHandle = nextHandle++;
            live.put(v.objectHandle, v);
        }
        for (ReferenceHandler h : handlers) h.v8HandleCreated(v);
    }

    void handleDisposed(V8Value v, boolean notify) {
        boolean removed;
        synchronized (live) {
            removed = live.remove(v.objectHandle) != null;
        }
        if (removed && notify) for (ReferenceHandler h : handlers) h.v8HandleDisposed(v);
    }

    public void addReferenceHandler(ReferenceHandler h) { handlers.add(h); }

    public void setWeak(long runtimePtr, long objectHandle) {
        V8Value v;
        synchronized (live) {
            v = live.get(objectHandle);
        }
        if (v != null && v.strong != null) {
            weakenedThisTurn.add(v.strong);
            v.weak = new HandleRef(v.strong, weakQueue, objectHandle);
            v.strong = null;
        }
    }

    public void weakReferenceReleased(long objectHandle) {
        V8Value v = v8WeakReferences.remove(objectHandle);
        if (v != null) v.markReleased();
    }

    /**
     * Weak handles are marked released only when runLoop drains this queue after Java's collector
     * clears the Rhino object; J2V8 learns this from V8's own garbage collector, so here a runtime
     * whose loop never turns never releases them.
     */
    private void pollWeak() {
        Reference<?> r;
        while ((r = weakQueue.poll()) != null) weakReferenceReleased(((HandleRef) r).handle);
    }

    /**
     * Both bodies are empty, so no locking happens here; J2V8 takes and gives back the native V8
     * locker in these calls.
     */
    public void acquireLock(long ptr) {}
    public void releaseLock(long ptr) {}
    /**
     * A fixed 1 for every runtime, where J2V8 returns the address of its native runtime.
     */
    public long getV8RuntimePtr() { return 1L; }

    public void checkThread() {
        if (Thread.currentThread() != owner) {
            throw new Error("Invalid V8 thread access: current thread is " + Thread.currentThread()
                    + " while the locker has thread " + owner);
        }
    }

    @Override
    public void release() { release(true); }
    @Override
    public void close() { release(true); }

    @SuppressWarnings("unchecked")
    public void release(boolean reportMemoryLeaks) {
        if (released) return;
        List<V8Value> values;
        synchronized (live) {
            values = new ArrayList<>(live.values());
        }
        int leaks = 0;
        for (V8Value v : values) if (!v.released && v.strong != null) leaks++;
        for (V8Value v : values) v.release();
        released = true;
        strong = null;
        synchronized (lock) {
            tasks.clear();
            keepAliveTasks = 0;
            lock.notifyAll();
        }
        if (Thread.currentThread() == owner) {
            Object list = cx.getThreadLocal(RUNTIMES_KEY);
            if (list != null) ((List<V8>) list).remove(this);
            if (depth == 0) exitContext();
        }
        if (reportMemoryLeaks && leaks > 0) throw new IllegalStateException(leaks + " Object(s) still exist in runtime");
    }

    private void exitContext() {
        if (!exited) {
            exited = true;
            Context.exit();
        }
    }

    // ---- conversion and JS entry ----

    Object toJava(Object v) {
        if (v == null) return null;
        if (v == Scriptable.NOT_FOUND || Undefined.isUndefined(v)) return undefinedValue;
        if (v instanceof Boolean) return v;
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return d == (int) d && !(d == 0 && 1 / d < 0) ? (Object) (int) d : (Object) d;
        }
        if (v instanceof CharSequence) return v.toString();
        if (v instanceof NativeTypedArrayView) return new V8TypedArray(this, v);
        if (v instanceof NativeArrayBuffer) return new V8ArrayBuffer(this, v);
        if (v instanceof NativeArray) return new V8Array(this, v);
        if (v instanceof Function) return new V8Function(this, v);
        if (v instanceof Scriptable) return new V8Object(this, v);
        return v;
    }

    Object toJs(Object o) {
        if (o == null || o instanceof Boolean || o instanceof String || o instanceof Integer || o instanceof Double) return o;
        if (o instanceof V8Value) return ((V8Value) o).js();
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof Character) return o.toString();
        throw new IllegalArgumentException("Unknown return type: " + o.getClass());
    }

    Scriptable newObject() {
        checkThread();
        if (released) throw new IllegalStateException("Runtime released");
        return cx.newObject(scope);
    }

    Scriptable newArray(Object[] elements) {
        checkThread();
        if (released) throw new IllegalStateException("Runtime released");
        return cx.newArray(scope, elements);
    }

    Object[] args(V8Array a) { return a == null ? ScriptRuntime.emptyArgs : cx.getElements(a.obj()); }

    /** Runs JS-touching code on the owner thread, maps Rhino errors to V8Exception, drains microtasks at top level. */
    <T> T run(Supplier<T> body, boolean execute) {
        checkThread();
        if (released) throw new IllegalStateException("Runtime released");
        depth++;
        try {
            T result = body.get();
            if (execute && depth == 1 && !released) cx.processMicrotasks();
            return result;
        } catch (RhinoException e) {
            String stack = e.getScriptStackTrace().trim();
            throw new V8Exception(e.getMessage() + (stack.isEmpty() ? "" : "\n" + stack), e);
        } catch (Terminated e) {
            throw new V8Exception("Execution terminated", e);
        } finally {
            if (--depth == 0 && released) exitContext();
        }
    }

    Object invokeCallback(JavaCallback callback, Scriptable thisObj, Object[] args) {
        if (terminated) throw new Terminated();
        V8Object receiver = null;
        V8Array params = null;
        Object result = null;
        try {
            receiver = (V8Object) toJava(thisObj == null ? scope : thisObj);
            params = new V8Array(this, newArray(args.clone()));
            result = callback.invoke(receiver, params);
            return toJs(result);
        } catch (Throwable t) {
            if (terminated || t instanceof Terminated) throw new Terminated();
            throw ScriptRuntime.constructError("Error", JavaException.getMessage(t));
        } finally {
            if (receiver != null) receiver.release();
            if (params != null) params.release();
            if (result instanceof V8Value) ((V8Value) result).release();
        }
    }

    public Object executeScript(String source) { return executeScript(source, null, 0); }

    public Object executeScript(String source, String scriptName, int lineNumber) {
        return run(() -> toJava(cx.evaluateString(scope, source, scriptName == null ? "script" : scriptName,
                lineNumber + 1, null)), true);
    }

    // ---- task loop ----

    public void post(Runnable r) { post(r, true); }
    public void post(Runnable r, boolean keepAlive) { postDelayed(r, 0, keepAlive); }

    public boolean postDelayed(Runnable r, long delayMillis, boolean keepAlive) {
        synchronized (lock) {
            tasks.add(new Task(r, now() + Math.max(0, delayMillis), taskSeq++, keepAlive));
            if (keepAlive) keepAliveTasks++;
            lock.notifyAll();
        }
        return true;
    }

    public void runOrPost(Runnable r) {
        if (Thread.currentThread() == owner) r.run();
        else post(r);
    }

    public void setKeepAlive(boolean keep) {
        synchronized (lock) {
            keepAlive = keep;
            lock.notifyAll();
        }
    }

    public void terminateExecution() {
        terminated = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private static long now() { return System.nanoTime() / 1_000_000L; }

    /** Runs due tasks until nothing keeps the loop alive, or the runtime is terminated or released. */
    public void runLoop() {
        checkThread();
        while (true) {
            weakenedThisTurn.clear();
            pollWeak();
            Task t;
            synchronized (lock) {
                if (terminated || released || (keepAliveTasks == 0 && !keepAlive)) return;
                t = tasks.peek();
                long wait = t == null ? 1000 : t.due - now();
                if (wait > 0) {
                    try {
                        lock.wait(Math.min(wait, 1000));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    continue;
                }
                tasks.poll();
                if (t.keep) keepAliveTasks--;
            }
            try {
                run(() -> {
                    t.r.run();
                    return null;
                }, true);
            } catch (RuntimeException | Error e) {
                if (!terminated) throw e;
            }
        }
    }
}
