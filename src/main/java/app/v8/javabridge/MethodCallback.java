/*
 * A Kotlin one-argument lambda that forwards a stored method and argument array to
 * LantaTo.invokeMethod for the V8Object it is given, and returns null when that object is null.
 */
package app.v8.javabridge;

import java.lang.reflect.Method;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public final class MethodCallback extends Lambda implements Function1 {
    public final LantaTo bridge;
    public final Method method;
    public final Object[] args;

    public MethodCallback(LantaTo bridge, Method method, Object[] args) {
        super(1);
        this.bridge = bridge;
        this.method = method;
        this.args = args;
    }

    @Override
    public Object invoke(Object o) {
        V8Object v8Object = (V8Object) o;
        // A null object skips the call entirely and yields null.
        return v8Object == null ? null : this.bridge.invokeMethod(v8Object, this.method, this.args);
    }
}
