package com.stardust.lormerex.core.image;

import java.lang.reflect.Method;

import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * Colour search over an OpenCV Mat given by its native address. Pixels are read as R, G, B in the
 * first three channels (a one-channel Mat as grey); a colour matches when each of its R, G and B
 * differs by at most threshold. A region of width or height 0 or less reaches the Mat's edge.
 */
public final class CvExt {
    public static Point nativeFindColorOfMat(long addr, int color, int threshold, int x, int y, int width, int height) {
        return nativeFindMultiColorsOfMat(addr, color, new int[0], threshold, x, y, width, height, 0, 0);
    }

    /**
     * points holds (dx, dy, colour) triples relative to a pixel of firstColor; the first pixel, row
     * by row, where all of them match too is returned. The last two arguments are not used.
     */
    public static Point nativeFindMultiColorsOfMat(long addr, int firstColor, int[] points, int threshold,
                                                   int x, int y, int width, int height, int unused1, int unused2) {
        Mat mat = view(addr);
        int right = width > 0 ? Math.min(x + width, mat.cols()) : mat.cols();
        int bottom = height > 0 ? Math.min(y + height, mat.rows()) : mat.rows();
        for (int row = Math.max(y, 0); row < bottom; row++) {
            for (int col = Math.max(x, 0); col < right; col++) {
                if (matches(mat, col, row, firstColor, threshold) && matchesAll(mat, col, row, points, threshold)) {
                    return new Point(col, row);
                }
            }
        }
        return null;
    }

    /**
     * A Mat of its own over the pixels at addr: new Mat(addr) would delete the caller's Mat when
     * collected. OpenCV's private n_Mat(m, Range.all()) makes a new header sharing the data.
     */
    static Mat view(long addr) {
        try {
            Method header = Mat.class.getDeclaredMethod("n_Mat", long.class, int.class, int.class);
            header.setAccessible(true);
            return new Mat((Long) header.invoke(null, addr, Integer.MIN_VALUE, Integer.MAX_VALUE));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean matchesAll(Mat mat, int col, int row, int[] points, int threshold) {
        for (int i = 0; i + 2 < points.length; i += 3) {
            int px = col + points[i];
            int py = row + points[i + 1];
            if (px < 0 || py < 0 || px >= mat.cols() || py >= mat.rows() || !matches(mat, px, py, points[i + 2], threshold)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(Mat mat, int col, int row, int color, int threshold) {
        double[] pixel = mat.get(row, col);
        double red = pixel[0];
        double green = pixel.length > 2 ? pixel[1] : red;
        double blue = pixel.length > 2 ? pixel[2] : red;
        return Math.abs(red - ((color >> 16) & 0xff)) <= threshold
                && Math.abs(green - ((color >> 8) & 0xff)) <= threshold
                && Math.abs(blue - (color & 0xff)) <= threshold;
    }
}
