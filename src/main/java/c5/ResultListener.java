/*
 * Called when a script run through an engine completes.
 */
package c5;

public interface ResultListener {
    void onComplete();
}
