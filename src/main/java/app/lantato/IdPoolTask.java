package app.lantato;

/**
 * Runs on the runtime's thread when the pool of keep-running ids became non-empty (kind 1) or empty
 * (kind 0): the runtime's loop is kept alive while the pool holds an id.
 */
public final class IdPoolTask implements Runnable {
    private final V8Runtime.IdPool pool;
    private final V8Runtime runtime;
    private final int kind;

    public IdPoolTask(V8Runtime.IdPool pool, V8Runtime runtime, int kind) {
        this.pool = pool;
        this.runtime = runtime;
        this.kind = kind;
    }

    @Override
    public void run() {
        synchronized (pool) {
            runtime.setKeepAlive(kind == 1 && !pool.ids.isEmpty());
        }
    }
}
