// Stand-in for SmartCropper's CropImageView (its library is not served and is native code): an
// ImageView that finds a document's four corners with OpenCV and crops them to an upright image.
package me.pqpo.smartcropperlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike SmartCropper's CropImageView, which draws the crop frame and lets the user drag its
 * corners, this stub neither draws the points nor handles touch. cropPoints therefore change only
 * through setImageToCrop and setFullImgCrop.
 */
public class CropImageView extends ImageView {
    private Bitmap bitmap;
    /** Corners in bitmap pixels: top-left, top-right, bottom-right, bottom-left. */
    private Point[] cropPoints;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageToCrop(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        cropPoints = findCorners(bitmap);
        if (cropPoints == null) {
            setFullImgCrop();
        }
    }

    public void setFullImgCrop() {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        cropPoints = new Point[]{new Point(0, 0), new Point(w, 0), new Point(w, h), new Point(0, h)};
        invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** True when the corners make a convex quadrilateral: every turn has the same sign. */
    public boolean canRightCrop() {
        if (cropPoints == null) {
            return false;
        }
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            Point a = cropPoints[i], b = cropPoints[(i + 1) % 4], c = cropPoints[(i + 2) % 4];
            double cross = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x);
            int turn = (int) Math.signum(cross);
            if (turn == 0 || (sign != 0 && turn != sign)) {
                return false;
            }
            sign = turn;
        }
        return true;
    }

    public Bitmap crop() {
        Point tl = cropPoints[0], tr = cropPoints[1], br = cropPoints[2], bl = cropPoints[3];
        int width = (int) Math.round(Math.max(distance(tl, tr), distance(bl, br)));
        int height = (int) Math.round(Math.max(distance(tl, bl), distance(tr, br)));
        Mat src = new Mat();
        Utils.bitmapToMat(bitmap, src);
        Mat transform = Imgproc.getPerspectiveTransform(new MatOfPoint2f(cropPoints), new MatOfPoint2f(
                new Point(0, 0), new Point(width, 0), new Point(width, height), new Point(0, height)));
        Mat dst = new Mat();
        Imgproc.warpPerspective(src, dst, transform, new Size(width, height));
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dst, result);
        return result;
    }

    /** The largest convex four-point contour of the edges, or null when there is none. */
    private static Point[] findCorners(Bitmap bitmap) {
        Mat rgba = new Mat();
        Utils.bitmapToMat(bitmap, rgba);
        Mat edges = new Mat();
        Imgproc.cvtColor(rgba, edges, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.GaussianBlur(edges, edges, new Size(5, 5), 0);
        Imgproc.Canny(edges, edges, 50, 150);
        Imgproc.dilate(edges, edges, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(edges, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Point[] best = null;
        double bestArea = bitmap.getWidth() * bitmap.getHeight() / 10.0;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approx = new MatOfPoint2f();
            Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true);
            double area = Imgproc.contourArea(approx);
            if (approx.total() == 4 && area > bestArea && Imgproc.isContourConvex(new MatOfPoint(approx.toArray()))) {
                best = order(approx.toArray());
                bestArea = area;
            }
        }
        return best;
    }

    /** Top-left has the smallest x + y, bottom-right the largest; top-right the largest x - y. */
    private static Point[] order(Point[] p) {
        Point[] sorted = new Point[4];
        for (Point point : p) {
            if (sorted[0] == null || point.x + point.y < sorted[0].x + sorted[0].y) sorted[0] = point;
            if (sorted[2] == null || point.x + point.y > sorted[2].x + sorted[2].y) sorted[2] = point;
            if (sorted[1] == null || point.x - point.y > sorted[1].x - sorted[1].y) sorted[1] = point;
            if (sorted[3] == null || point.x - point.y < sorted[3].x - sorted[3].y) sorted[3] = point;
        }
        return sorted;
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}
