package com.Valravia.SoundsRingtones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The app's look and the entries every screen shares. The theme is the one the manifest gives the
 * app (Theme.Sherlock); the action bar shows the app's name; default_options_menu joins the
 * settings screen and the store link to the screen that inflates it.
 */
public class ThemeUtils {
    /**
     * Tells whether a named look is switched on. A look is a bool resource of that name, so a
     * build switches one on in its resources; a name with no resource is off.
     */
    public static class ThemeHelper {
        public ThemeHelper() {
        }

        public boolean lookup(Context context, String name) {
            Resources res = context.getResources();
            int id = res.getIdentifier(name, "bool", context.getPackageName());
            return id != 0 && res.getBoolean(id);
        }
    }

    /** The theme the manifest gives the app. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * The bar always shows the title. showHome adds the app icon, and the classic look keeps the
     * icon on every screen.
     */
    public static void setupActionBar(ActionBar bar, boolean showHome, boolean classic) {
        bar.setDisplayShowTitleEnabled(true);
        bar.setDisplayShowHomeEnabled(showHome || classic);
    }

    /** Gives the activity the theme, and its bar the app's name under that theme. */
    public static void applyTheme(Activity activity, ActionBar bar, int themeId) {
        activity.setTheme(themeId);
        applyActionBarTheme(bar, themeId);
    }

    /**
     * Shows the app's name in the bar. onStart calls it again, so the name is back after another
     * screen has had the bar.
     */
    public static void applyActionBarTheme(ActionBar bar, int themeId) {
        setActionBarTitle(bar, getAppName(bar.getThemedContext(), themeId));
    }

    public static void setActionBarTitle(ActionBar bar, String title) {
        bar.setTitle(title);
    }

    /** The name the share texts and the bar use; every theme shows the same name. */
    public static String getAppName(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }

    /**
     * Handles the entries of default_options_menu that open other screens: Settings opens
     * PodcastPreferences, Rate opens the store page of the store that values/market.xml names.
     * The store is read here, where there is a Context, because MarketUtils' checks take none.
     * Anything else is left to the screen.
     */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings:
                activity.startActivity(new Intent(activity, PodcastPreferences.class));
                return true;
            case R.id.rate:
                MarketUtils.market = activity.getString(R.string.market);
                new Market83994().runIntent(activity);
                return true;
        }
        return false;
    }
}
