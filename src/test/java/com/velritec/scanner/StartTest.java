/*
 * Starts the app through the test host and checks what start-up leaves behind. That includes the
 * context fields in Config, the current activity, OpenCV and PdfBox ready for use, and the React
 * Native package list. The package list is read by reflection because getPackages is not public on
 * ReactNativeHost. The names that JavaScript can reach are the union of the host's modules and
 * view managers.
 */
package com.velritec.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.velritec.scanner.contants.Config;
import com.velritec.wrongbooker.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The app's start and the package that JavaScript reaches. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsLoadsItsLibrariesAndListsThePackage() throws Exception {
        ReactHostExample host = ReactHostExample.start();
        // Config keeps both the application and the React context for code that has no context
        // passed in.
        assertSame(RuntimeEnvironment.getApplication(), Config.context);
        assertSame(host.reactContext, Config.reactApplicationContext);
        assertSame(host.activity, MyActivityManager.getInstance().getCurrentActivity());
        // Creating a Mat only works once OpenCV's native library has been loaded.
        assertEquals(1, new Mat(1, 1, CvType.CV_8UC1).rows());
        assertTrue(PDFBoxResourceLoader.isReady());
        assertTrue(ReactActivity.class.isAssignableFrom(MainActivity.class));

        ReactNativeHost reactNativeHost = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
        // setAccessible is needed to invoke the non-public getPackages.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        List<?> packages = (List<?>) getPackages.invoke(reactNativeHost);
        // The order is checked: MainReactPackage comes first and ScannerPackage second.
        assertTrue(packages.get(0) instanceof MainReactPackage);
        assertTrue(packages.get(1) instanceof ScannerPackage);

        Set<String> names = new HashSet<>(host.modules.keySet());
        names.addAll(host.managers.keySet());
        // The union must be exactly these five names. The other tests call the first two with
        // host.call and drive the other three as views with host.command.
        assertEquals(Set.of("OpenCVTool", "PdfTool", "SmartCropView", "ImageEditView", "PdfView"), names);
    }
}
