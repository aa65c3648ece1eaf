package app.lantato;

/** Marks the Java proxies that stand for script functions and objects. */
public interface ProxyObject {
}
