package org.lormerex.autojspro.v8

/** Where a Java method called by a script runs, in the order JavaMethods switches on. */
enum class InvokeMode {
    DIRECT, MAIN_PROMISE, MAIN_BLOCKING, IO_PROMISE, DEFAULT_PROMISE
}
