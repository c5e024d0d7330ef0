/*
 * Checks the play-mode preference: the preferences screen reached from the list menu, how a chosen
 * mode is stored and summarised, and how play on the episode screen follows it by streaming or by
 * downloading first. setUp serves the first episode's audio before launching the list, so a
 * download of episode 1 can complete.
 */
package com.ElraVia.RobertBarron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	private Host host;
	private Podcast27916 list;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		host.serve("/episodes/1.wav", 200, "audio/wav", Host.wav());
		list = host.launchList();
	}

	@After
	public void tearDown()
	{
		host.stop();
	}

	/**
	 * Builds the episode screen from the intent the list started for that row, then settles 200 ms
	 * for it to bind.
	 */
	private Podcast27916_Episode openEpisode(int index) throws Exception
	{
		list.onTrackClick(index);
		Podcast27916_Episode episode = Robolectric.buildActivity(Podcast27916_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
		host.settle(200);
		return episode;
	}

	@Test
	public void theChosenPlayModeIsStoredShownAndFollowedByPlay() throws Exception
	{
		list.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, shadowOf(list).getNextStartedActivity()).setup().get();
		ActionBar actionBar = preferences.getSupportActionBar();
		assertEquals("Preferences", actionBar.getTitle());
		// Home-as-up must be on, since the home item below is expected to finish the screen.
		assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference)fragment.findPreference("DEFAULT_PLAY_MODE");
		// One entry per PlayMode constant; with nothing stored, the summary shows the stream
		// choice.
		assertEquals(PlayMode.values().length, playMode.getEntries().length);
		assertEquals("Stream", playMode.getSummary().toString());

		// Runs the change listener first and stores the value only if it accepts, as a user's pick
		// would; the summary then follows the new value.
		if (playMode.callChangeListener(PlayMode.DOWNLOAD.name()))
			playMode.setValue(PlayMode.DOWNLOAD.name());
		assertEquals("Download, then play", playMode.getSummary().toString());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));
		preferences.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(preferences.isFinishing());

		AudioService audio = host.service(AudioService.class);
		AudioCacheService cache = host.service(AudioCacheService.class);
		openEpisode(0).findViewById(R.id.play).performClick();
		// Download mode caches the file before playing, so both conditions are awaited with a
		// longer 10000 ms bound, and the player must be on the local copy.
		host.runUntil(() -> cache.isCached("http://podcast.example.com/episodes/1.wav") && audio.isPlaying(), 10000);
		assertTrue(audio.isPlayingLocalFile());

		// The base fragment placed in the same container must build its list view; commitNow
		// attaches it at once so getListView is ready.
		AndromoPreferencesFragment base = new AndromoPreferencesFragment();
		preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		preferences.getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, base).commitNow();
		assertNotNull(base.getListView());
	}

	@Test
	public void streamIsTheDefaultAndDownloadingNeedsStorage() throws Exception
	{
		// With nothing stored, the default play mode is STREAM.
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
		AudioService audio = host.service(AudioService.class);
		openEpisode(1).findViewById(R.id.play).performClick();
		host.runUntil(audio::isPlaying, 5000);
		assertTrue(audio.isStreaming());
		audio.stop();

		// Writes DOWNLOAD straight into the default shared preferences and removes external
		// storage, so play must answer with a toast.
		android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		openEpisode(2).findViewById(R.id.play).performClick();
		assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
	}
}
