// Stand-in for OpenCV's Android loader (OpenCV's Android half is native code for Android only):
// initDebug loads the native library of the served org.openpnp:opencv for this machine.
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
