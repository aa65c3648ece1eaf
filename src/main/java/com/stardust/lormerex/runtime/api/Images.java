package com.stardust.lormerex.runtime.api;

import nu.pattern.OpenCV;

public final class Images {
    private static boolean openCvLoaded;

    /** Loads OpenCV's native library the first time it is needed. */
    public static synchronized void initOpenCvIfNeeded() {
        if (!openCvLoaded) {
            OpenCV.loadLocally();
            openCvLoaded = true;
        }
    }
}
