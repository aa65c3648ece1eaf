/*
 * Extends the base accessibility service in two ways. It hides the active window's node tree when
 * PackageFilter blocks that window's package, and it sets two service flags from user preferences
 * when the service connects. For a blocked package, getRootInActiveWindow returns null, so callers
 * get the same result as when no window is active.
 */
package talbeza.cn;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

import com.stardust.lormerex.core.pref.Pref;

import i2.PackageFilter;

public final class AccessibilityService extends com.stardust.view.accessibility.AccessibilityService {
    @Override
    public AccessibilityNodeInfo getRootInActiveWindow() {
        AccessibilityNodeInfo rootInActiveWindow = super.getRootInActiveWindow();
        if (rootInActiveWindow != null) {
            CharSequence packageName = rootInActiveWindow.getPackageName();
            // A missing package name is checked as the empty string instead of being skipped, so
            // PackageFilter still decides for it.
            String name = packageName != null ? packageName.toString() : null;
            if (name == null) {
                name = "";
            }
            return PackageFilter.INSTANCE.isBlocked(name) ? null : rootInActiveWindow;
        }
        return rootInActiveWindow;
    }

    @Override
    public void onServiceConnected() {
        AccessibilityServiceInfo accessibilityServiceInfo = getServiceInfo();
        Pref pref = Pref.INSTANCE;
        // Only FLAG_INCLUDE_NOT_IMPORTANT_VIEWS is cleared or set; every other flag is kept.
        if (pref.isStableModeEnabled()) {
            accessibilityServiceInfo.flags = accessibilityServiceInfo.flags & ~AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        } else {
            accessibilityServiceInfo.flags = accessibilityServiceInfo.flags | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }
        // FLAG_REQUEST_TOUCH_EXPLORATION_MODE is changed only on API 26 and above; below that it
        // is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (pref.isGestureObservingEnabled()) {
                accessibilityServiceInfo.flags = accessibilityServiceInfo.flags | AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
            } else {
                accessibilityServiceInfo.flags = accessibilityServiceInfo.flags & ~AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
            }
        }
        // The flags are applied before the base class's onServiceConnected runs.
        setServiceInfo(accessibilityServiceInfo);
        super.onServiceConnected();
    }
}
