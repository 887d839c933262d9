/*
 * Shows the podcast preference screen, keeps each list preference's summary equal to its selected
 * entry, and lets other code read the chosen default play mode. The change listener is registered
 * in onResume and removed in onPause, so summaries only update while the screen is in the
 * foreground.
 */
package com.Valravia.SoundsRingtones;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements OnSharedPreferenceChangeListener {
	
	private ListPreference playModePreference;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_prefs);
		
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ThemeUtils.setupActionBar(bar, true, false);
			
			ThemeUtils.setActionBarTitle(bar, getString(R.string.app_name));
			bar.setHomeButtonEnabled(false);
		}

		// The key must match the one read in getDefaultPlayMode, or the screen and the reader
		// would use different stored values.
		playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Ends the analytics session each time the screen leaves view.
		AnalyticsTracker.endSession(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Set here on every resume because the listener only reacts to changes made after it is
		// registered.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this); 
 		if (preferences != null) {
 		    preferences.registerOnSharedPreferenceChangeListener(this);
 		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// onResume registers the listener again.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The key may belong to a preference not on this screen, in which case findPreference
		// gives null and the instanceof check skips it.
		Preference pref = findPreference(key);
		
		if (pref instanceof ListPreference) {
			pref.setSummary(((ListPreference) pref).getEntry());
		}
	}
	
	
	public static PlayerType getDefaultPlayMode(Context context) {
		// STREAM is returned when no preferences object is available or nothing is stored.
		PlayerType mode = PlayerType.STREAM;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

 		if (preferences != null) {
 			// The stored string must be the exact name of a PlayerType constant, since valueOf
 			// throws IllegalArgumentException for any other value.
 			mode = PlayerType.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
 		}
 		
		return mode;
	}
}
