package com.Valravia.SoundsRingtones;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the analytics and ads service, which is not rebuilt: every call does nothing.
 */
public final class AnalyticsTracker {
    private AnalyticsTracker() {
    }

    public static void setupLayout(Activity activity, LinearLayout layout) { }
    public static void onStart(Activity activity) { }
    public static void onRestart() { }
    public static void onResume(Activity activity) { }
    public static void onBackPressed(Activity activity) { }
    public static void onPause(Activity activity) { }
    public static void onStop(Activity activity) { }
    public static void onDestroy(Activity activity) { }
    public static void endSession(Context context) { }
}
