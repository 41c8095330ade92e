/*
 * Starts the app. The React Native host serves the bundle's index module and registers the
 * standard package plus the scanner package. onCreate stores the Application in Config.context,
 * loads OpenCV and prepares PdfBox-Android's resources before any activity runs. It then registers
 * lifecycle callbacks so that each resumed AppCompatActivity becomes MyActivityManager's current
 * activity.
 */
package com.velritec.wrongbooker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.velritec.scanner.MyActivityManager;
import com.velritec.scanner.ScannerPackage;
import com.velritec.scanner.contants.Config;

import org.opencv.android.OpenCVLoader;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, the JavaScript comes from the packaged bundle rather
            // than a development server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new MainReactPackage(), new ScannerPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Config.context = this;
        OpenCVLoader.initDebug();
        PDFBoxResourceLoader.init(getApplicationContext());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // Only AppCompatActivity instances are recorded; any other activity resuming
                // leaves the previous one as current.
                if (activity instanceof AppCompatActivity) {
                    MyActivityManager.getInstance().setCurrentActivity((AppCompatActivity) activity);
                }
            }

            // The remaining callbacks do nothing; nothing here clears the current activity on
            // pause or destroy, and only the weak reference lets it be collected.
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }
}
