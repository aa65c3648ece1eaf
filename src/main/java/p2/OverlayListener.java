/*
 * Callbacks for UnqaqService: one on creation, with its WindowManager, and one on destruction.
 */
package p2;

import android.view.WindowManager;

import talbeza.cn.UnqaqService;

public interface OverlayListener {
    void onCreate(UnqaqService service, WindowManager windowManager);

    void onServiceDestroy(UnqaqService service);
}
