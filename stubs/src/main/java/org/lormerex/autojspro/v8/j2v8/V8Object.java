// Stand-in that replaces J2V8 and its native V8 library; backed by Mozilla Rhino (interpreted mode).
package org.lormerex.autojspro.v8.j2v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/** A handle on a JS object. */
public class V8Object extends V8Value {

    protected V8Object() {}
    V8Object(V8 v8, Object js) { super(v8, js); }
    public V8Object(V8 v8) { this(v8, v8.newObject()); }

    Scriptable obj() {
        v8.checkThread();
        return (Scriptable) js();
    }

    Object getRaw(Object key) {
        Scriptable o = obj();
        return v8.run(() -> v8.toJava(key instanceof Integer
                ? ScriptableObject.getProperty(o, (Integer) key) : ScriptableObject.getProperty(o, (String) key)), false);
    }

    void putRaw(Object key, Object value) {
        Scriptable o = obj();
        Object js = v8.toJs(value);
        v8.run(() -> {
            if (key instanceof Integer) ScriptableObject.putProperty(o, (Integer) key, js);
            else ScriptableObject.putProperty(o, (String) key, js);
            return null;
        }, false);
    }

    /** Checks the type of a converted value; null/undefined give null when allowed. */
    @SuppressWarnings("unchecked")
    static <T> T typed(Object v, Class<T> type, boolean nullable) {
        if (nullable && (v == null || (v instanceof V8Value && ((V8Value) v).isUndefined()))) return null;
        if (type.isInstance(v)) return (T) v;
        if (v instanceof V8Value) ((V8Value) v).release();
        throw new V8ResultUndefined("Value is not of type " + type.getSimpleName());
    }

    public Object get(String key) { return getRaw(key); }
    /**
     * A null or undefined value gives null in this stub, unlike J2V8, whose getObject returns the
     * undefined handle when the key holds no object.
     */
    public V8Object getObject(String key) { return typed(getRaw(key), V8Object.class, true); }
    public String getString(String key) { return typed(getRaw(key), String.class, true); }
    public V8Object add(String key, boolean value) { putRaw(key, value); return this; }
    public V8Object add(String key, int value) { putRaw(key, value); return this; }
    public V8Object add(String key, double value) { putRaw(key, value); return this; }
    public V8Object add(String key, String value) { putRaw(key, value); return this; }
    public V8Object add(String key, V8Value value) { putRaw(key, value); return this; }
    public V8Object addNull(String key) { putRaw(key, null); return this; }
    public V8Object addUndefined(String key) { putRaw(key, V8.getUndefined()); return this; }

    public Object executeFunction(String name, V8Array args) {
        Scriptable o = obj();
        Object[] jsArgs = v8.args(args);
        return v8.run(() -> {
            Object f = ScriptableObject.getProperty(o, name);
            if (!(f instanceof Function)) throw new V8Exception("TypeError: " + name + " is not a function");
            return v8.toJava(((Function) f).call(Context.getCurrentContext(), v8.scope, o, jsArgs));
        }, true);
    }

    public V8Object executeObjectFunction(String name, V8Array args) {
        return typed(executeFunction(name, args), V8Object.class, false);
    }

    public String executeStringFunction(String name, V8Array args) {
        return typed(executeFunction(name, args), String.class, false);
    }

    public V8Object registerJavaMethod(JavaCallback callback, String name) {
        Scriptable o = obj();
        ScriptableObject.putProperty(o, name, new LambdaFunction(v8.scope, name, 0,
                (cx, scope, thisObj, args) -> v8.invokeCallback(callback, thisObj, args)));
        return this;
    }

    @Override
    public V8Object twin() { return (V8Object) super.twin(); }

    /** The single shared undefined value. */
    static final class UndefinedValue extends V8Object {
        UndefinedValue() {
            strong = org.mozilla.javascript.Undefined.instance;
            jsHash = System.identityHashCode(strong);
        }

        @Override
        public boolean isUndefined() { return true; }
        @Override
        public void release() {}
        @Override
        public void markReleased() {}
        @Override
        public V8Object twin() { return this; }
    }
}
