package app.v8.javabridge;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import app.lantato.ProxyObject;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8ArrayBuffer;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.j2v8.V8TypedArray;
import org.lormerex.autojspro.v8.j2v8.V8Value;

/**
 * Names the type of an argument, as seen from JavaScript or Java, for the resolver's error
 * messages.
 */
public final class OverloadResolver$TypeNameFunction
        extends Lambda
        implements Function1 {
    public static final OverloadResolver$TypeNameFunction INSTANCE = new OverloadResolver$TypeNameFunction();

    public OverloadResolver$TypeNameFunction()
    {
        super(1);
    }

    @Override
    public Object invoke(Object it) {
        String typeName;
        // The order of checks matters. Arrays, functions and buffers are V8Objects, and V8Object
        // is a V8Value, so the more specific checks must come first.
        if (it == null) {
            typeName = "null";
        }
        else if (it instanceof V8TypedArray ? true : it instanceof V8Array) {
            typeName = "array";
        }
        else if (it instanceof V8Function ? true : it instanceof ProxyObject) {
            // ProxyObject values are reported as functions too.
            typeName = "function";
        }
        else if (it instanceof V8ArrayBuffer) {
            typeName = "Buffer";
        }
        else if (it instanceof V8Object) {
            typeName = "object";
        }
        else if (it instanceof V8Value) {
            V8Value value = (V8Value) it;
            if (value.isUndefined()) {
                typeName = "undefined";
            } else {
                // Other V8 values use their V8 type name in lower case.
                String stringRepresentation = V8Value.getStringRepresentation(value.getV8Type());
                typeName = stringRepresentation.toLowerCase();
            }
        }
        else {
            Class<?> type = it.getClass();
            // Counts dimensions down to the innermost component type. Example: int[][] gives
            // dimensions 2 and name "int", rendered as "int[][]".
            if (type.isArray()) {
                int dimensions = 0;
                while (true) {
                    dimensions++;
                    Class<?> componentType = type.getComponentType();
                    if (componentType == null) {
                        break;
                    }
                    type = componentType;
                    if (!componentType.isArray()) {
                        break;
                    }
                }
                String name = type.getName();
                if (dimensions == 1) {
                    return name + "[]";
                }
                // The capacity is exact: two characters per dimension plus the name.
                StringBuilder builder = new StringBuilder(dimensions * 2 + name.length());
                builder.append(name);
                while (dimensions != 0) {
                    dimensions--;
                    builder.append("[]");
                }
                return builder.toString();
            }
            typeName = type.getName();
        }

        return typeName;
    }
}
