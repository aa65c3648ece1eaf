/*
 * Gets an execution's start, and its end by success or exception.
 */
package com.stardust.lormerex.execution;

public interface ScriptExecutionListener {
    void onStart(ScriptExecution execution);

    void onSuccess(ScriptExecution execution, Object result);

    void onException(ScriptExecution execution, Throwable e);
}
