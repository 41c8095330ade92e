/*
 * Registers the scanner's native side with React Native. createNativeModules hands over two native
 * modules, OpenCVTool and PdfTool, each built on the given React context, and createViewManagers
 * hands over three view managers, CropView, ImageEditView and PdfView, created anew on each call.
 */
package com.velritec.scanner;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.velritec.scanner.tool.OpenCVTool;
import com.velritec.scanner.tool.PdfTool;
import com.velritec.scanner.view.CropView;
import com.velritec.scanner.view.ImageEditView;
import com.velritec.scanner.view.PdfView;

import java.util.Arrays;
import java.util.List;

/**
 * The scanner's native modules and view managers, as the app's ReactNativeHost lists them.
 */
public class ScannerPackage implements ReactPackage {

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        return Arrays.asList(new OpenCVTool(reactContext), new PdfTool(reactContext));
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Arrays.asList(new CropView(), new ImageEditView(), new PdfView());
    }
}
