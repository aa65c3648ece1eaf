// Stand-in that replaces J2V8 and its native V8 library; backed by Mozilla Rhino (interpreted mode).
package org.lormerex.autojspro.v8.j2v8;

/** A handle on a JS ArrayBuffer (Rhino NativeArrayBuffer). */
public class V8ArrayBuffer extends V8Object {
    V8ArrayBuffer(V8 v8, Object js) { super(v8, js); }
}
