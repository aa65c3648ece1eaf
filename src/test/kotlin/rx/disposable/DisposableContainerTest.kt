/*
 * Checks both kinds of DisposableContainer, which are built with argument 0 or 1. The tests cover
 * removal with and without disposal, disposing only once, disposing items added after disposal,
 * and how errors from several items are gathered. A concurrency test counts how often runnables
 * run when several threads dispose the same container.
 */
package rx.disposable

import io.reactivex.rxjava3.exceptions.CompositeException
import org.junit.Assert.*
import org.junit.Test

class DisposableContainerTest {
    /**
     * Counting Disposable for the tests; when an error is given, it rethrows that error on every
     * dispose, after incrementing n.
     */
    class D(private val err: Throwable? = null) : Disposable {
        var n = 0
        override fun dispose() { n++; err?.let { throw it } }
    }

    // Both kinds: store, delete, remove-and-dispose, dispose once, late add, gathered errors.
    @Test fun kinds() = listOf(0, 1).forEach { k ->
        val c = DisposableContainer(k); val a = D(); val b = D(); val r = D()
        // Deleting an item that was never added reports false.
        assertFalse(c.delete(a))
        assertTrue(c.add(a) && c.add(b) && c.add(r))
        // delete removes b without disposing it, which is why b.n stays 0 below; a second delete
        // of b finds nothing.
        assertTrue(c.delete(b)); assertFalse(c.delete(b))
        assertTrue(c.removeAndDispose(r)); assertFalse(c.removeAndDispose(r))
        // The second dispose has no effect: a is disposed exactly once.
        c.dispose(); c.dispose()
        assertEquals(listOf(1, 0, 1), listOf(a.n, b.n, r.n))
        val late = D()
        // After disposal an add is refused, yet the item is disposed at once (late.n becomes 1);
        // removeAndDispose of a, which is already gone, neither finds nor disposes it again.
        assertFalse(c.add(late)); assertFalse(c.removeAndDispose(a))
        assertEquals(listOf(1, 1), listOf(late.n, a.n))
        val e = IllegalStateException()
        val ok = D()
        // With a single failure, the thrown error is the item's own exception, not a wrapper, and
        // the rest of the items are still disposed.
        assertSame(e, assertThrows(Throwable::class.java) { DisposableContainer(k).apply { add(D(e)); add(ok) }.dispose() })
        val two = DisposableContainer(k).apply { add(D(RuntimeException())); add(ok); add(D(AssertionError())) }
        // Two failures are gathered into one CompositeException holding both. ok sits between them
        // and is still disposed, so it reaches 2 across the two containers.
        assertEquals(2, assertThrows(CompositeException::class.java) { two.dispose() }.exceptions.size)
        assertEquals(2, ok.n)
    }

    // Concurrent dispose calls dispose each item and run each runnable once.
    @Test fun once() {
        var n = 0
        val c = DisposableContainer(0)
        // Inside this lambda, this is the test instance, so all 100 increments share one lock.
        repeat(100) { c.add(RunnableDisposable { synchronized(this) { n++ } }) }
        (1..8).map { Thread { c.dispose() }.apply { start() } }.forEach { it.join() }
        val r = RunnableDisposable { n++ }
        // A RunnableDisposable disposed twice runs its block once, so the total is 100 + 1 = 101.
        r.dispose(); r.dispose()
        assertEquals(101, n)
    }
}
