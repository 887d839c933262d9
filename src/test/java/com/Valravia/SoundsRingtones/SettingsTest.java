/*
 * Robolectric tests for the list screen's title, theme and background, the play-mode setting
 * reached from the menu, and the store links opened by Market83994. The store tests change the
 * static MarketUtils.market, and the @After method sets it back to "google". store() wraps the
 * application with Resources that return chosen values for the sublink and custom-link strings.
 * This lets each store path be tried with other links without changing the app's resources.
 */
package com.Valravia.SoundsRingtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The store sublink for this app. Each store turns it into its own link.
     */
    private static final String SUBLINK = "details?id=com.Valravia.SoundsRingtones";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void backToGooglePlay() {
        // market is a static field, so a value set in one test would otherwise still be there in
        // the next.
        MarketUtils.market = "google";
    }

    @Test
    public void listScreenShowsTheTitleThemeAndBackground() {
        Audio99640 a = new Host().start();
        ActionBar bar = a.getSupportActionBar();
        assertEquals("Sounds & Ringtones", bar.getTitle().toString());
        // The mask isolates the title flag from the other display options.
        assertEquals(ActionBar.DISPLAY_SHOW_TITLE, bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        assertEquals(com.actionbarsherlock.R.style.Theme_Sherlock, a.themeId);
        ImageView image = (ImageView) a.findViewById(R.id.background_image);
        // The background image must come from that drawable resource.
        assertEquals(R.drawable.audio99640_background_image, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void settingsFromTheMenuShowAndChangeThePlayMode() {
        Audio99640 a = new Host().start();
        // The play mode is STREAM before any change is made.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(app));
        a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.settings, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Builds the preferences screen from the intent that the menu item started.
        PodcastPreferences p = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sounds & Ringtones", p.getSupportActionBar().getTitle().toString());
        ListPreference mode = (ListPreference) p.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());

        // Clicking row 0 opens the list dialog of the first preference, which this test takes to
        // be the play mode.
        p.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picking entry 1, "Download first", must update both the summary and the stored mode.
        entries.performItemClick(entries.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download first", mode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));
    }

    @Test
    public void rateFromTheMenuOpensGooglePlay() {
        Audio99640 a = new Host().start();
        a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.rate, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://" + SUBLINK, intent.getDataString());
    }

    @Test
    public void storeLinkOpensTheWebWhereNoAppTakesIt() {
        String web = "http://play.google.com/store/apps/" + SUBLINK;
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(app).checkActivities(true);
        new Market83994().runIntent(app);
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void amazonAndCustomStoresTakeTheirLinks() {
        MarketUtils.market = "amazon";
        // For Amazon the details?id= sublink becomes an amzn link with the package as p.
        new Market83994().runIntent(store(SUBLINK, ""));
        assertEquals("amzn://apps/android?p=com.Valravia.SoundsRingtones",
                shadowOf(app).getNextStartedActivity().getDataString());
        // A search sublink is not converted: nothing starts, and a toast reports the failure.
        new Market83994().runIntent(store("search?q=tones", ""));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());

        MarketUtils.market = "custom";
        // With the custom store and an empty custom link, no activity is started.
        new Market83994().runIntent(store(SUBLINK, ""));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A custom store link is the custom prefix followed by the sublink.
        new Market83994().runIntent(store(SUBLINK, "https://store.example/"));
        assertEquals("https://store.example/" + SUBLINK, shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** The app as it would be with these store strings in its resources. */
    private Context store(String sublink, String customLink) {
        Resources base = app.getResources();
        // A Resources copy on the same assets and configuration that answers the two store strings
        // with the given values and leaves all other ids to the base.
        Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market83994_sublink ? sublink
                        : id == R.string.market_custom_link ? customLink : super.getString(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return res;
            }

            @Override
            public Context getApplicationContext() {
                // Returns the wrapper itself, so code that switches to the application context
                // still sees the overridden resources.
                return this;
            }
        };
    }
}
