package m5;

/** Handed to a V8EventSource to report its events through. */
public interface EventCallback {
}
