/*
 * An accessibility service whose event and interrupt callbacks both do nothing, so every event it
 * receives is ignored.
 */
package com.stardust.view.accessibility;

import android.view.accessibility.AccessibilityEvent;

public class AccessibilityService extends android.accessibilityservice.AccessibilityService {
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
