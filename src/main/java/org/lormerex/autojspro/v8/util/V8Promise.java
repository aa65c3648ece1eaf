/*
 * Carries a value back to a V8 runtime as a one-shot promise. resolve hands a PromiseTask to
 * runtime.runOrPost, and reject always hands one to runtime.post. invokeResolve and invokeReject
 * are the static entry points that run handleResolve or handleReject, which convert the value with
 * runtime.helper, store it and call any registered callback. When keepRunning is true, the promise
 * holds an id in the runtime's IdPool until it settles. The runtime is given an IdPoolTask when
 * that pool goes from empty to one id, and again when it empties.
 */
package org.lormerex.autojspro.v8.util;

import androidx.annotation.Keep;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.lantato.IdPoolTask;
import app.lantato.V8Runtime;

import kotlin.jvm.internal.Intrinsics;

import m5.PromiseTask;

@Keep
public final class V8Promise {
    public static final Companion Companion = new Companion(null);
    /**
     * Sentinel for a result or error that is not set yet. It differs from null, so a converted
     * null result still counts as settled and is delivered.
     */
    private static final Object UNSET = new Object();
    private final boolean keepRunning;
    /**
     * The volatile fields are written by the handle methods and read by onResolve and onReject,
     * which may run on other threads.
     */
    private volatile Object mError;
    private volatile Callback mRejectCallback;
    private volatile Object mResult;
    private volatile Callback mResolveCallback;
    /**
     * Id held in runtime.idPool while this promise is pending; null when keepRunning is false.
     */
    private final Integer keepRunningId;
    private final V8Runtime runtime;

    public interface Callback {
        void call(Object obj);
    }

    public V8Promise(V8Runtime runtime, boolean keepRunning) {
        Integer num;
        Intrinsics.checkNotNullParameter(runtime, "runtime");
        this.runtime = runtime;
        this.keepRunning = keepRunning;
        this.mResult = UNSET;
        this.mError = UNSET;
        if (keepRunning) {
            // Reserve a keep-running id; the runtime is notified when the pool becomes non-empty
            V8Runtime.IdPool idPool = runtime.idPool;
            int id;
            boolean first;
            // nextId is bumped under the pool lock, so concurrent promises get distinct ids. For
            // example, with nextId 5 and an empty set, this promise takes 5, nextId becomes 6, the
            // size is 1 and first is true.
            synchronized (idPool) {
                id = idPool.nextId;
                idPool.nextId = id + 1;
                idPool.ids.add(id);
                first = idPool.ids.size() == 1;
            }
            // Only the promise that made the set non-empty posts the IdPoolTask with argument 1,
            // and it does so outside the lock.
            if (first) {
                V8Runtime owner = this.runtime;
                owner.runOrPost(new IdPoolTask(idPool, owner, 1));
            }
            num = id;
        } else {
            num = null;
        }
        this.keepRunningId = num;
    }

    public V8Promise(V8Runtime runtime) {
        this(runtime, false);
    }

    /**
     * Kotlin default-argument constructor. When bit 2 of i is set, keepRunning was omitted and
     * defaults to false.
     */
    public V8Promise(V8Runtime v8Runtime, boolean z, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(v8Runtime, (i & 2) != 0 ? false : z);
    }

    /**
     * The callback is stored before the stored result is checked, so a callback set after settling
     * still fires at once. A later call replaces the callback for future settlement.
     */
    public final void onResolve(Callback callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.mResolveCallback = callback;
        Object result = this.mResult;
        if (result != UNSET) {
            callback.call(result);
        }
    }

    public final void onReject(Callback callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.mRejectCallback = callback;
        Object error = this.mError;
        if (error != UNSET) {
            callback.call(error);
        }
    }

    /**
     * Uses runOrPost, whereas reject always goes through post.
     */
    public final void resolve(Object result) {
        this.runtime.runOrPost(new PromiseTask(this, result, 1));
    }

    /**
     * The keep-running id is released first. The converted value, not the raw one, is stored and
     * then passed to the callback.
     */
    private final void handleResolve(Object result) {
        cancelKeepRunning();
        this.mResult = this.runtime.helper.convert(result);
        Callback callback = this.mResolveCallback;
        if (callback != null) {
            callback.call(this.mResult);
        }
    }

    public final void reject(Object error) {
        this.runtime.post(new PromiseTask(this, error, 0));
    }

    private final void handleReject(Object error) {
        cancelKeepRunning();
        this.mError = this.runtime.helper.convert(error);
        Callback callback = this.mRejectCallback;
        if (callback != null) {
            callback.call(this.mError);
        }
    }

    /**
     * Removing an id that is already gone returns false. So a second settle, for example resolve
     * followed by reject, posts no further IdPoolTask.
     */
    private final void cancelKeepRunning() {
        Integer id = this.keepRunningId;
        if (id != null) {
            // Release the id; the runtime is notified when the pool becomes empty
            V8Runtime.IdPool idPool = this.runtime.idPool;
            boolean emptied;
            synchronized (idPool) {
                // emptied is true only when this id was present and was the last one. For example,
                // ids {5} with id 5 removed leaves an empty set, and the task is posted with
                // argument 0.
                emptied = idPool.ids.remove(id) && idPool.ids.isEmpty();
            }
            if (emptied) {
                V8Runtime owner = this.runtime;
                owner.runOrPost(new IdPoolTask(idPool, owner, 0));
            }
        }
    }

    /**
     * Runs handleResolve directly on the caller's thread without posting.
     */
    public static final void invokeResolve(V8Promise instance, Object result) {
        Intrinsics.checkNotNullParameter(instance, "instance");
        instance.handleResolve(result);
    }

    public static final void invokeReject(V8Promise instance, Object error) {
        Intrinsics.checkNotNullParameter(instance, "instance");
        instance.handleReject(error);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
        }
    }
}
