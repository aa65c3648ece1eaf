// Stand-in that replaces J2V8 and its native V8 library; backed by Mozilla Rhino (interpreted mode).
package org.lormerex.autojspro.v8.j2v8;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;

/** A handle on a JS array. */
public class V8Array extends V8Object {

    V8Array(V8 v8, Object js) { super(v8, js); }
    public V8Array(V8 v8) { this(v8, v8.newArray(new Object[0])); }
    public int length() { return ScriptRuntime.toInt32(ScriptableObject.getProperty(obj(), "length")); }
    public V8Array push(Object value) { putRaw(length(), value); return this; }
    public V8Array push(int value) { return push((Object) value); }
    public V8Array push(double value) { return push((Object) value); }
    public V8Array push(boolean value) { return push((Object) value); }
    public V8Array push(String value) { return push((Object) value); }
    public V8Array push(V8Value value) { return push((Object) value); }
    public Object get(int index) { return getRaw(index); }
    public String getString(int index) { return typed(getRaw(index), String.class, true); }
    /**
     * A non-integer number such as 2.5 gives 2 in this stub, because it truncates, unlike J2V8,
     * which throws V8ResultUndefined for a value that is not an integer.
     */
    public int getInteger(int index) { return (int) typed(getRaw(index), Number.class, false).doubleValue(); }
    public double getDouble(int index) { return typed(getRaw(index), Number.class, false).doubleValue(); }
    public V8Object getObject(int index) { return typed(getRaw(index), V8Object.class, true); }
    public V8Array getArray(int index) { return typed(getRaw(index), V8Array.class, true); }
    @Override
    public V8Array twin() { return (V8Array) super.twin(); }
}
