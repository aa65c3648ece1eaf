// Stand-in for OpenCV's Android-only Utils class, written over the desktop OpenCV package
// (org.openpnp:opencv): only the Mat-to-Bitmap copy the app looks up by name.
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.lang.reflect.Method;

import org.opencv.core.Mat;

public class Utils {
    /** Copies a 1-, 3- (RGB) or 4-channel (RGBA) 8-bit Mat into an ARGB bitmap of the same size. */
    private static void nMatToBitmap2(long matAddr, Bitmap bitmap, boolean premultiplyAlpha) throws ReflectiveOperationException {
        // new Mat(matAddr) would delete the caller's Mat when collected; n_Mat(m, Range.all()) makes a header of its own.
        Method header = Mat.class.getDeclaredMethod("n_Mat", long.class, int.class, int.class);
        header.setAccessible(true);
        Mat mat = new Mat((Long) header.invoke(null, matAddr, Integer.MIN_VALUE, Integer.MAX_VALUE));
        for (int row = 0; row < mat.rows(); row++) {
            for (int col = 0; col < mat.cols(); col++) {
                double[] p = mat.get(row, col);
                int color = p.length == 1
                        ? Color.rgb((int) p[0], (int) p[0], (int) p[0])
                        : Color.argb(p.length > 3 ? (int) p[3] : 255, (int) p[0], (int) p[1], (int) p[2]);
                bitmap.setPixel(col, row, color);
            }
        }
    }
}
