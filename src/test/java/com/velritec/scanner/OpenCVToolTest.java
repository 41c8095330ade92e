/*
 * Checks each OpenCVTool filter by pixel values. A small BGR Mat is written as a PNG, the filter
 * is called with that path through host.call, and the callback's first argument, a Base64 string,
 * is decoded to a Bitmap. PNG keeps the input exact, so expected values can be worked out from the
 * input colours. Mats hold BGR, while Bitmap pixels are read as RGB, so a Scalar's first value is
 * blue. assertRgb compares each channel within a tolerance and shows the pixel in hex when a check
 * fails.
 */
package com.velritec.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.velritec.scanner.tool.Base64BitmapUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Each filter's result, decoded from the Base64 that JavaScript gets. */
@RunWith(RobolectricTestRunner.class)
public class OpenCVToolTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private ReactHostExample host;

    @Before
    public void setUp() {
        host = ReactHostExample.start();
    }

    /** A lossless BGR image of one colour, with optional 3-pixel lines of other colours at given rows. */
    private static Mat image(Scalar paper, Object... lines) {
        // 60 x 60 pixels with three 8-bit channels, filled with the paper colour.
        Mat mat = new Mat(60, 60, CvType.CV_8UC3, paper);
        // lines holds pairs of a row and a colour. Each pair draws a filled 40 x 3 band from x 10,
        // so x 30 at row y + 1 lies inside the band.
        for (int i = 0; i < lines.length; i += 2) {
            int y = (Integer) lines[i];
            Imgproc.rectangle(mat, new Rect(10, y, 40, 3), (Scalar) lines[i + 1], -1);
        }
        return mat;
    }

    /** Saves the image losslessly and runs the filter on that file. */
    private Bitmap filter(String method, Mat image) throws Exception {
        String path = new File(dir.getRoot(), "in.png").getPath();
        // Every call overwrites the same in.png.
        Imgcodecs.imwrite(path, image);
        // result[0] is the first argument that the callback received.
        Object[] result = host.call("OpenCVTool." + method, path);
        return Base64BitmapUtil.base64ToBitmap((String) result[0]);
    }

    private static void assertRgb(int r, int g, int b, int pixel, int tolerance) {
        String message = "pixel " + Integer.toHexString(pixel);
        assertEquals(message, r, Color.red(pixel), tolerance);
        assertEquals(message, g, Color.green(pixel), tolerance);
        assertEquals(message, b, Color.blue(pixel), tolerance);
    }

    @Test
    public void blackWhiteWhitensPaperBlackensInkKeepsStrongColour() throws Exception {
        // BGR: grey paper 200, dark ink 60, and red ink (R 200); gain 1.5 brightens each.
        Bitmap out = filter("blackWhite", image(new Scalar(200, 200, 200),
                15, new Scalar(60, 60, 60), 40, new Scalar(40, 40, 200)));
        assertEquals(60, out.getWidth());
        assertRgb(255, 255, 255, out.getPixel(30, 5), 0);
        assertRgb(0, 0, 0, out.getPixel(30, 16), 0);
        // Red ink's 200 times 1.5 saturates to 255, while its 40s become 60.
        assertRgb(255, 60, 60, out.getPixel(30, 41), 1);
    }

    @Test
    public void grayWeighsTheChannels() throws Exception {
        // 0.114 * 30 + 0.587 * 60 + 0.299 * 90 = 65.6
        assertRgb(66, 66, 66, filter("gray", image(new Scalar(30, 60, 90))).getPixel(5, 5), 1);
    }

    @Test
    public void shadowMapsPaperTo200AndInkTo0() throws Exception {
        Bitmap out = filter("shadow", image(new Scalar(180, 180, 180), 20, new Scalar(60, 60, 60)));
        assertRgb(200, 200, 200, out.getPixel(30, 5), 0);
        assertRgb(0, 0, 0, out.getPixel(30, 21), 0);
    }

    @Test
    public void removeShadowWhitensPaperAndKeepsInkDark() throws Exception {
        Bitmap out = filter("removeShadow", image(new Scalar(150, 150, 150), 20, new Scalar(40, 40, 40)));
        assertRgb(255, 255, 255, out.getPixel(30, 50), 0);
        // Only the ink's red channel is checked, and it must stay below 60.
        assertTrue(Color.red(out.getPixel(30, 21)) < 60);
    }

    @Test
    public void sharpenRaisesALightPixelAboveItsNeighbours() throws Exception {
        Mat mat = new Mat(20, 20, CvType.CV_8UC3, new Scalar(100, 100, 100));
        // A filled circle of radius 0 marks the single pixel (10, 10) at 120 on a field of 100.
        Imgproc.circle(mat, new Point(10, 10), 0, new Scalar(120, 120, 120), -1);
        Bitmap out = filter("sharpen", mat);
        // The expected values fit a kernel of 5 at the centre and -1 at the four neighbours: 5 *
        // 120 - 4 * 100 = 200, and 5 * 100 - 3 * 100 - 120 = 80. Pixels far from the dot stay at
        // 100.
        assertRgb(200, 200, 200, out.getPixel(10, 10), 0);
        assertRgb(80, 80, 80, out.getPixel(11, 10), 0);
        assertRgb(100, 100, 100, out.getPixel(3, 3), 0);
    }

    @Test
    public void colorfulMultipliesBy1Point2AndSaturates() throws Exception {
        // BGR 100, 50, 220 times 1.2 is 120, 60, 264, and 264 saturates to 255; read as RGB, that
        // is 255, 60, 120.
        assertRgb(255, 60, 120, filter("colorful", image(new Scalar(100, 50, 220))).getPixel(5, 5), 0);
    }

    @Test
    public void brightAdds50AndSaturates() throws Exception {
        // BGR 100, 50, 230 plus 50 is 150, 100, 280, and 280 saturates to 255; read as RGB, that
        // is 255, 100, 150.
        assertRgb(255, 100, 150, filter("bright", image(new Scalar(100, 50, 230))).getPixel(5, 5), 0);
    }
}
