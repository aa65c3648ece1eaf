// Stand-in that replaces J2V8 and its native V8 library; backed by Mozilla Rhino (interpreted mode).
package org.lormerex.autojspro.v8.j2v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/** A handle on a JS function. */
public class V8Function extends V8Object {

    V8Function(V8 v8, Object js) { super(v8, js); }

    /** Calls the function; a null receiver means the global object, null parameters mean no arguments. */
    public Object call(V8Object receiver, V8Array parameters) {
        Function f = (Function) obj();
        Scriptable self = receiver == null || receiver.isUndefined() ? v8.scope : receiver.obj();
        Object[] args = v8.args(parameters);
        return v8.run(() -> v8.toJava(f.call(Context.getCurrentContext(), v8.scope, self, args)), true);
    }

    @Override
    public V8Function twin() { return (V8Function) super.twin(); }
}
