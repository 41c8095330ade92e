// Stand-in for OpenCV's Android Utils (OpenCV's Android half is native code for Android only):
// copies the pixels between an 8-bit RGBA Mat and a Bitmap.
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[i * 4] = (byte) Color.red(pixels[i]);
            rgba[i * 4 + 1] = (byte) Color.green(pixels[i]);
            rgba[i * 4 + 2] = (byte) Color.blue(pixels[i]);
            rgba[i * 4 + 3] = (byte) Color.alpha(pixels[i]);
        }
        mat.create(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * Assumes four channels, whereas OpenCV's Utils also takes 1- and 3-channel mats and checks
     * that the bitmap matches the mat's size.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        byte[] rgba = new byte[(int) mat.total() * 4];
        mat.get(0, 0, rgba);
        int[] pixels = new int[(int) mat.total()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.argb(rgba[i * 4 + 3] & 0xFF, rgba[i * 4] & 0xFF, rgba[i * 4 + 1] & 0xFF, rgba[i * 4 + 2] & 0xFF);
        }
        bitmap.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
    }
}
