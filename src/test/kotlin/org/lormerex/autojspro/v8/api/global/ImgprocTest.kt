/*
 * Builds an OpenCV Mat inside a script and hands its native address, as a string, to imgproc. The
 * script then checks bitmap conversion, single-colour search with threshold and region, and
 * multi-colour search with a relative offset. Every result is printed as one log line, and the
 * test compares the last nine lines.
 */
package org.lormerex.autojspro.v8.api.global

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import talbeza.cn.TestHost

@RunWith(RobolectricTestRunner::class)
class ImgprocTest {
    // 8x6 RGBA Mat of (10,20,30); near-red at (1,1), red alone at (3,2), red with blue right of it at (5,4).
    private val script = """
        imgproc.initIfNeeded();
        var M = Java.type('org.opencv.core.Mat'), S = Java.type('org.opencv.core.Scalar');
        var m = new M(6, 8, Java.type('org.opencv.core.CvType').CV_8UC4, new S(10, 20, 30, 255));
        function put(x, y, r, g, b) { m.submat(y, y + 1, x, x + 1).setTo(new S(r, g, b, 255)); }
        put(1, 1, 240, 0, 0); put(3, 2, 250, 0, 0); put(5, 4, 250, 0, 0); put(6, 4, 0, 0, 250);
        var a = String(m.nativeObj), RED = 0xfa0000;
        function pt(p) { return p == null ? 'null' : p.x + ',' + p.y; }
        var bmp = imgproc.matToBitmap(a, 8, 6), px = [];
        [[0, 0], [1, 1], [3, 2], [6, 4], [7, 5]].forEach(function (c) { px.push((bmp.getPixel(c[0], c[1]) >>> 0).toString(16)); });
        console.log('bitmap ' + bmp.getWidth() + 'x' + bmp.getHeight() + ' ' + px.join(' '));
        console.log('exact ' + pt(imgproc.findColorOfMat(a, RED, 0, 0, 0, 0, 0)));
        console.log('threshold ' + pt(imgproc.findColorOfMat(a, RED, 10, 0, 0, 0, 0)));
        console.log('region ' + pt(imgproc.findColorOfMat(a, RED, 0, 4, 3, 4, 3)));
        console.log('outside ' + pt(imgproc.findColorOfMat(a, RED, 0, 0, 0, 3, 6)));
        console.log('absent ' + pt(imgproc.findColorOfMat(a, 0x00ff00, 0, 0, 0, 0, 0)));
        console.log('multi ' + pt(imgproc.findMultiColorsOfMat(a, RED, [1, 0, 0x0000fa], 0, 0, 0, 0, 0, 0, 0)));
        console.log('multi absent ' + pt(imgproc.findMultiColorsOfMat(a, RED, [-1, 0, 0x0000fa], 0, 0, 0, 0, 0, 0, 0)));
        var Sys = Java.type('java.lang.System'); Sys.gc(); Sys.runFinalization();
        console.log('after gc ' + m.rows() + 'x' + m.cols() + ' ' + pt(imgproc.findColorOfMat(a, RED, 0, 0, 0, 0, 0)));
    """

    @Test
    fun scriptCopiesMatAndFindsColours() {
        TestHost.startService()
        val log = TestHost.captureLog()
        // The script runs to completion before the log is read.
        val run = TestHost.run(script).await()
        // Prints any script error so a failed run shows its cause, even though the assertion below
        // reports only the event list.
        run.error?.printStackTrace()
        assertEquals(listOf("start", "success"), run.events)
        // Pixels go through >>> 0 so getPixel's signed ARGB prints as unsigned hex; the background
        // (10,20,30) reads ff0a141e. Exact red (250,0,0) is first found in scan order at 3,2
        // rather than 5,4, while threshold 10 also accepts (240,0,0) and returns 1,1. A region
        // beginning at 4,3 finds 5,4, and region 0,0,3,6 is expected to contain no exact red. The
        // offset [1,0,blue] matches at 5,4 because 6,4 is blue; [-1,0,blue] finds no match. After
        // gc the Mat is still 6x8 and its address still finds 3,2.
        assertEquals(listOf(
            "bitmap 8x6 ff0a141e fff00000 fffa0000 ff0000fa ff0a141e",
            "exact 3,2", "threshold 1,1", "region 5,4", "outside null", "absent null",
            "multi 5,4", "multi absent null", "after gc 6x8 3,2"), log.takeLast(9))
    }
}
