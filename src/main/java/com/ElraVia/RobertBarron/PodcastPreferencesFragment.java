/*
 * Shows the podcast_preferences screen and keeps each list preference's summary showing its chosen
 * entry. The play mode summary is set on resume, and a change listener registered from onResume to
 * onPause updates summaries while the screen is visible.
 */
package com.ElraVia.RobertBarron;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	/*
	 * Inflates the preference screen, binds it to this fragment and looks up
	 * the play mode preference.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
		// The screen XML must define DEFAULT_PLAY_MODE as a list preference, since onResume uses
		// this field without a null check.
		playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onResume() {
		super.onResume();
		playModePreference.setSummary(playModePreference.getEntry());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null) {
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null) {
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys with no preference on this screen, or whose preference is not a list, leave the
		// summaries unchanged.
		Preference preference = findPreference(key);
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference)preference;
			preference.setSummary(listPreference.getEntry());
		}
	}
}
