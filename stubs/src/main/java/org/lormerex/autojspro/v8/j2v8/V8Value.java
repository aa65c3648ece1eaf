// Stand-in that replaces J2V8 and its native V8 library; backed by Mozilla Rhino (interpreted mode).
package org.lormerex.autojspro.v8.j2v8;

import java.lang.ref.WeakReference;

import org.mozilla.javascript.Context;

/** A handle on one JS value of a runtime. Holds the JS object strongly until setWeak(). */
public abstract class V8Value implements Releasable {
    public static final int NULL = 0;
    public static final int INTEGER = 1;
    public static final int DOUBLE = 2;
    public static final int BOOLEAN = 3;
    public static final int STRING = 4;
    public static final int V8_ARRAY = 5;
    public static final int V8_OBJECT = 6;
    public static final int V8_FUNCTION = 7;
    public static final int V8_TYPED_ARRAY = 8;
    public static final int V8_ARRAY_BUFFER = 10;
    public static final int UNDEFINED = 99;

    protected V8 v8;
    protected long objectHandle;
    protected boolean released;
    Object strong;
    WeakReference<Object> weak;
    int jsHash;

    protected V8Value() {}

    V8Value(V8 v8, Object js) {
        this.v8 = v8;
        this.strong = js;
        this.jsHash = System.identityHashCode(js);
        v8.handleCreated(this);
    }

    Object peek() { return released ? null : strong != null ? strong : weak != null ? weak.get() : null; }

    Object js() {
        Object o = peek();
        if (o == null) throw new IllegalStateException("Object released");
        return o;
    }

    public long getObjectHandle() { return objectHandle; }
    public V8 getRuntime() { return v8; }
    public boolean isUndefined() { return false; }

    public int getV8Type() {
        if (isUndefined()) return UNDEFINED;
        if (this instanceof V8TypedArray) return V8_TYPED_ARRAY;
        if (this instanceof V8Array) return V8_ARRAY;
        if (this instanceof V8Function) return V8_FUNCTION;
        if (this instanceof V8ArrayBuffer) return V8_ARRAY_BUFFER;
        return V8_OBJECT;
    }

    public static String getStringRepresentation(int type) {
        switch (type) {
            case NULL: return "Null";
            case INTEGER: return "Integer";
            case DOUBLE: return "Double";
            case BOOLEAN: return "Boolean";
            case STRING: return "String";
            case V8_ARRAY: return "V8Array";
            case V8_OBJECT: return "V8Object";
            case V8_FUNCTION: return "V8Function";
            case V8_TYPED_ARRAY: return "V8TypedArray";
            case V8_ARRAY_BUFFER: return "V8ArrayBuffer";
            case UNDEFINED: return "Undefined";
            default: throw new IllegalArgumentException("Invalid V8 type: " + type);
        }
    }

    @Override
    public void release() {
        if (released) return;
        released = true;
        strong = null;
        if (v8 != null) v8.handleDisposed(this, true);
    }

    @Override
    public void close() { release(); }
    public boolean isReleased() { return released; }

    public V8Value setWeak() {
        v8.v8WeakReferences.put(objectHandle, this);
        v8.setWeak(v8.getV8RuntimePtr(), objectHandle);
        return this;
    }

    public void markReleased() {
        released = true;
        strong = null;
        if (v8 != null) v8.handleDisposed(this, false);
    }

    public V8Value twin() {
        v8.checkThread();
        return (V8Value) v8.toJava(js());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof V8Value && peek() != null && peek() == ((V8Value) o).peek();
    }

    @Override
    public int hashCode() { return jsHash; }

    /** The kind of value only: String() of a JS object may run script code. */
    @Override
    public String toString() {
        if (isUndefined()) return "undefined";
        if (released) return "[Object released]";
        // J2V8's toString returns the JS String() of the object; here only the kind in brackets
        // comes back, for example "[V8Array]", so code that reads object text from toString gets
        // no content.
        return "[" + getStringRepresentation(getV8Type()) + "]";
    }
}
