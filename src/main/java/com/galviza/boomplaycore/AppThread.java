/*
 * Holds the application context stored at init and a lazily made main-looper Handler, which
 * BPRequestHelper uses to deliver results on the main thread.
 */
package com.galviza.boomplaycore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The application context that BPCore.init was given, and a Handler on the main looper.
 */
public class AppThread {
    private static Context mainContext;
    private static Handler mainHandler;

    static void setMainContext(Context context) {
        // Keeps the application context rather than the one passed, so an Activity given to init
        // is not held.
        mainContext = context.getApplicationContext();
    }

    public static Context getMainContext() {
        return mainContext;
    }

    /**
     * Synchronized so threads asking at once share a single Handler.
     */
    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
