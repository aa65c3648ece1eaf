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
            String name = packageName != null ? packageName.toString() : null;
            if (name == null) {
                name = "";
            }
            return PackageFilter.INSTANCE.isBlocked(name) ? (AccessibilityNodeInfo) null : rootInActiveWindow;
        }
        return rootInActiveWindow;
    }

    @Override
    public void onServiceConnected() {
        int i;
        AccessibilityServiceInfo accessibilityServiceInfo = getServiceInfo();
        Pref pref = Pref.INSTANCE;
        // -3 is ~2, so only the bit with value 2 is cleared and every other flag is kept.
        if (pref.isStableModeEnabled()) {
            accessibilityServiceInfo.flags = accessibilityServiceInfo.flags & -3;
        } else {
            accessibilityServiceInfo.flags = accessibilityServiceInfo.flags | 2;
        }
        // The bit with value 4 is changed only on API 26 and above; below that it is left as it
        // is.
        if (Build.VERSION.SDK_INT >= 26) {
            if (pref.isGestureObservingEnabled()) {
                i = accessibilityServiceInfo.flags | 4;
            } else {
                i = accessibilityServiceInfo.flags & -5;
            }
            accessibilityServiceInfo.flags = i;
        }
        // The flags are written before super runs, so the base class starts with the updated
        // service info.
        setServiceInfo(accessibilityServiceInfo);
        super.onServiceConnected();
    }
}
