package com.velritec.scanner.contants;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * App-wide contexts: the Application (set at app start) and React Native's context (set when
 * PdfTool is created), used by the views to build editors and to emit device events.
 */
public class Config {
    public static Context context;
    public static ReactApplicationContext reactApplicationContext;
}
