/*
 * Declares the single hook through which an EventCallback is registered with an object that
 * produces events.
 */
package org.lormerex.autojspro.v8.util;

import androidx.annotation.Keep;

import m5.EventCallback;

@Keep
public interface V8EventSource {
    void addEventCallback(EventCallback eventCallback);
}
