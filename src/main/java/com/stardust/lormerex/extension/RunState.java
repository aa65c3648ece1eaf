/*
 * The run states that FloatingControllerView renders.
 */
package com.stardust.lormerex.extension;

public enum RunState {
    NONE, RUNNING, STOPPED
}
