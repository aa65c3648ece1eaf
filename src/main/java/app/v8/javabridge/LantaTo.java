/*
 * Forwards Java method calls to a V8 object or function and converts values both ways with a
 * ValueConverter. invokeMethod calls the object itself when it is a function. Otherwise it reads
 * the property named after the Java method and calls that with the object as receiver.
 * callFunction converts the arguments to a V8 array and the result back to Java, releasing each V8
 * handle it creates. close releases impl when it is a V8 value.
 */
package app.v8.javabridge;

import java.io.Closeable;
import java.lang.reflect.Method;

import m5.AbstractBridge;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.j2v8.V8Value;

public final class LantaTo extends AbstractBridge implements Closeable {
    /**
     * The wrapped value; close releases it only when it is a V8Value.
     */
    public final Object impl;
    public final ValueConverter converter;

    public LantaTo(ValueConverter converter, Object impl) {
        super();
        this.converter = converter;
        this.impl = impl;
    }

    /**
     * The receiver is the function itself or the object it was read from. Null args passes no
     * argument array, and a built array is released after the call, also when it throws. The
     * result is converted before its handle is released.
     */
    public final Object callFunction(V8Object receiver, V8Function v8Function, Object[] args) {
        ValueConverter valueConverter = converter;
        Object result;
        if (args == null) {
            result = v8Function.call(receiver, null);
        } else {
            V8Array array = valueConverter.toV8Array(args);
            try {
                result = v8Function.call(receiver, array);
            } finally {
                array.release();
            }
        }
        // Conversion has to happen before release, because the converted value is read from the
        // live result handle.
        Object converted = valueConverter.toJava(result);
        if (result instanceof V8Value) {
            ((V8Value) result).release();
        }
        return converted;
    }

    public final Object invokeMethod(V8Object v8Object, Method method, Object[] args) {
        if (v8Object instanceof V8Function) {
            // A function object is called directly, with itself as the receiver, whatever the
            // method name.
            return callFunction(v8Object, (V8Function) v8Object, args);
        }
        // The property is looked up by the Java method's simple name, so all overloads of that
        // name reach the same JavaScript function.
        Object object = v8Object.get(method.getName());
        if (object instanceof V8Function) {
            V8Function v8Function = (V8Function) object;
            try {
                return callFunction(v8Object, v8Function, args);
            } finally {
                // Releases the handle returned by get, after callFunction has already converted
                // the result.
                v8Function.release();
            }
        }
        // An absent or non-function property ends in NotImplementedError carrying the full method
        // signature.
        throw new kotlin.NotImplementedError(method.toString());
    }

    @Override
    public void close() {
        Object obj = impl;
        if (obj instanceof V8Value) {
            ((V8Value) obj).close();
        }
    }
}
