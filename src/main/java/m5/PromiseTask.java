/*
 * Holds everything needed to settle a V8Promise later, so the settling can be posted as a
 * Runnable.
 */
package m5;

import org.lormerex.autojspro.v8.util.V8Promise;

/** Settles a promise on its runtime's thread: kind 1 resolves, 0 rejects. */
public final class PromiseTask implements Runnable {
    private final V8Promise promise;
    private final Object value;
    private final int kind;

    public PromiseTask(V8Promise promise, Object value, int kind) {
        this.promise = promise;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Any kind other than 1 rejects, not just 0: kind 2 would reject too.
        if (kind == 1) {
            V8Promise.invokeResolve(promise, value);
        } else {
            V8Promise.invokeReject(promise, value);
        }
    }
}
