// Stand-in that replaces J2V8 and its native V8 library; backed by Mozilla Rhino (interpreted mode).
package org.lormerex.autojspro.v8.j2v8;

public class V8ResultUndefined extends RuntimeException {
    public V8ResultUndefined(String message) { super(message); }
}
