package m5;

/** Base of the objects that let Java call into script values. */
public abstract class AbstractBridge {
}
