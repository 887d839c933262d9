package com.Valravia.SoundsRingtones;

import android.app.Activity;

/**
 * Stand-in for the analytics service's screen tracking, which is not rebuilt: init does nothing.
 */
public final class ScreenTracker {
    private ScreenTracker() {
    }

    public static void init(Activity activity) { }
}
