package com.Valravia.SoundsRingtones;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

public class ThemeUtils {
    public static class ThemeHelper {
        public ThemeHelper() {
        }

        public boolean lookup(Context context, String name) { return false; }
    }

    public static int getThemeId(Context context) { return 0; }
    public static void setupActionBar(ActionBar bar, boolean showHome, boolean classic) { }
    public static void applyTheme(Activity activity, ActionBar bar, int themeId) { }
    public static void applyActionBarTheme(ActionBar bar, int themeId) { }
    public static void setActionBarTitle(ActionBar bar, String title) { bar.setTitle(title); }
    public static String getAppName(Context context, int themeId) { return context.getString(R.string.app_name); }
    public static boolean handleOptionsItem(Activity activity, MenuItem item) { return false; }
}
