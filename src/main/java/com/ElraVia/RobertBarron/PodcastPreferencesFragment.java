package com.ElraVia.RobertBarron;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Listens to preference changes only between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	/*
	 * Inflates the preference screen, binds it to this fragment and looks up
	 * the play mode preference.
	 */
	@Override
	public final void a() {
		// Throws when called before super.onCreate.
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		PreferenceScreen screen = this.a_4.a(d_3, this.a_4.c);
		PreferenceManager preferenceManager = this.a_4;
		boolean changed;
		// The stored screen is replaced only when it differs, and only a real change queues
		// message 1.
		if (screen != preferenceManager.c) {
			if (preferenceManager.c != null) {
				preferenceManager.c.l();
			}
			preferenceManager.c = screen;
			changed = true;
		} else {
			changed = false;
		}
		if (changed && screen != null) {
			b = true;
			// The hasMessages check keeps repeated calls from queuing message 1 twice.
			if (c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}
		// The preference XML must define DEFAULT_PLAY_MODE as a ListPreference, because onResume
		// uses it without a null check.
		playModePreference = (ListPreference)this.a_4.c.b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onResume() {
		super.onResume();
		playModePreference.a((CharSequence)playModePreference.f().toString());
		// Registered here and removed in onPause, so a paused fragment gets no callbacks.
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
		Preference preference = a(key);
		// Only list preferences react; other keys are ignored.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference)preference;
			preference.a(listPreference.f());
		}
	}
}
