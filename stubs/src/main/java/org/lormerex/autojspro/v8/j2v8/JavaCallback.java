// Stand-in that replaces J2V8 and its native V8 library; backed by Mozilla Rhino (interpreted mode).
package org.lormerex.autojspro.v8.j2v8;

public interface JavaCallback {
    Object invoke(V8Object receiver, V8Array parameters);
}
