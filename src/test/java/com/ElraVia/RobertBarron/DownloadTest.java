/*
 * Robolectric tests of episode downloads, driven through the list screen, the episode screen and
 * AudioCacheService directly. Each test gets a fresh Host whose server answers for episode 1 with
 * Host.wav() and which launches the list. Each test also records the cache's ALREADY_IN_CACHE,
 * ERROR, CANCELLED and DELETED broadcasts in the order they arrive. Episode 2 is served only where
 * a test adds it; elsewhere the server answers it with 404.
 */
package com.ElraVia.RobertBarron;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	/**
	 * These are the enclosure URLs of the first two episodes in Host.feed. The local server
	 * answers for their host through the proxy.
	 */
	private static final String EPISODE_1 = "http://podcast.example.com/episodes/1.wav";
	private static final String EPISODE_2 = "http://podcast.example.com/episodes/2.wav";
	private Host host;
	private Podcast27916 list;
	private AudioCacheService cache;
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		host.serve("/episodes/1.wav", 200, "audio/wav", Host.wav());
		list = host.launchList();
		cache = host.service(AudioCacheService.class);
		String prefix = "com.ElraVia.RobertBarron.AudioCache.broadcast.";
		broadcasts = host.record(prefix + "ALREADY_IN_CACHE", prefix + "ERROR", prefix + "CANCELLED", prefix + "DELETED");
	}

	@After
	public void tearDown()
	{
		// Stopping the server and clearing the proxy properties keeps one test's server from
		// answering the next test.
		host.stop();
	}

	private String last()
	{
		// Throws when nothing was recorded, so callers wait for at least one broadcast first.
		return broadcasts.get(broadcasts.size() - 1).getAction().replace("com.ElraVia.RobertBarron.AudioCache.broadcast.", "");
	}

	@Test
	public void downloadAndPlayFromTheListThenDeleteFromTheEpisodeScreen() throws Exception
	{
		AudioService audio = host.service(AudioService.class);
		// The menu item is built by hand, so no long press is needed. The test expects it to
		// download episode 1 and then play the file.
		list.onContextItemSelected(new ContextMenuBuilder(list).add(11, 0, 0, "Download and play"));
		// Waits for both the cached file and playback. Playback must come from the local file,
		// whose bytes must equal what the server sent.
		host.runUntil(() -> cache.isCached(EPISODE_1) && audio.isPlaying(), 10000);
		assertTrue(audio.isPlayingLocalFile());
		File file = new File(cache.getFilePath(EPISODE_1));
		assertArrayEquals(Host.wav(), Files.readAllBytes(file.toPath()));
		audio.stop();

		list.onTrackClick(0);
		// Robolectric only records the started intent, so the test builds the episode activity
		// from that intent itself.
		Podcast27916_Episode episode = Robolectric.buildActivity(Podcast27916_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
		host.settle(200);
		Menu menu = ((Toolbar)episode.findViewById(R.id.toolbar)).getMenu();
		// With the file cached, the menu offers delete and not download. After the delete the two
		// must swap.
		assertTrue(menu.findItem(R.id.delete).isVisible());
		assertFalse(menu.findItem(R.id.download).isVisible());
		episode.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
		host.runUntil(() -> !broadcasts.isEmpty(), 5000);
		host.settle(100);
		// DELETED must be the newest broadcast. The file, the cache entry, the status text and the
		// toast must all show the deletion.
		assertEquals("DELETED", last());
		assertFalse(menu.findItem(R.id.delete).isVisible());
		assertTrue(menu.findItem(R.id.download).isVisible());
		assertFalse(file.exists());
		assertFalse(cache.isCached(EPISODE_1));
		assertEquals("Deleted", ((TextView)episode.findViewById(R.id.status_text)).getText().toString());
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theEpisodeScreenShowsTheDownloadsProgress() throws Exception
	{
		// Served slowly: the 8044-byte WAV goes out in 32 pieces and takes about 1.6 s. That keeps
		// the progress view up long enough to be seen.
		host.serveSlowly("/episodes/2.wav", "audio/wav", Host.wav());
		list.onTrackClick(1);
		Podcast27916_Episode episode = Robolectric.buildActivity(Podcast27916_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
		host.settle(200);
		episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
		View progress = episode.findViewById(R.id.download_progress);
		TextView status = (TextView)episode.findViewById(R.id.status_text);
		host.runUntil(() -> progress.getVisibility() == View.VISIBLE, 5000);
		assertTrue(status.getText().toString().startsWith("Downloading"));
		host.runUntil(() -> cache.isCached(EPISODE_2), 10000);
		host.settle(100);
		// Once the file is cached, the progress view is gone and the status reads Downloaded.
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals("Downloaded", status.getText().toString());
	}

	@Test
	public void aFileOnDiskIsNotFetchedAgain() throws Exception
	{
		cache.download(EPISODE_1, false, false);
		host.runUntil(() -> cache.isCached(EPISODE_1), 10000);
		// With no pages, every request gets 404, so a second fetch would fail. The call must
		// instead succeed from disk, report ALREADY_IN_CACHE and stay READY.
		host.pages.clear();
		assertTrue(cache.download(EPISODE_1, false, false));
		host.runUntil(() -> !broadcasts.isEmpty(), 5000);
		assertEquals("ALREADY_IN_CACHE", last());
		assertEquals(CacheItem.CacheState.READY, cache.getStatus(EPISODE_1));
	}

	@Test
	public void refusedTypesAndErrorStatusesEndInError() throws Exception
	{
		// Episode 1's page is replaced by HTML. The cache must refuse its content type and end in
		// ERROR with this message.
		host.serve("/episodes/1.wav", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
		cache.download(EPISODE_1, false, false);
		host.runUntil(() -> cache.getStatus(EPISODE_1) == CacheItem.CacheState.ERROR, 10000);
		host.runUntil(() -> !broadcasts.isEmpty(), 5000);
		assertEquals("Unacceptable content-type.", broadcasts.get(0).getStringExtra("com.ElraVia.RobertBarron.extra.ERROR_MESSAGE"));
		assertFalse(cache.isCached(EPISODE_1));

		// Episode 2 has no page here, so the server's 404 must also end in ERROR and leave no file
		// behind.
		cache.download(EPISODE_2, false, false);
		host.runUntil(() -> cache.getStatus(EPISODE_2) == CacheItem.CacheState.ERROR, 10000);
		assertFalse(new File(cache.getFilePath(EPISODE_2)).exists());
	}

	@Test
	public void offlineNothingIsQueued() throws Exception
	{
		ConnectivityManager connectivity = (ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection. The download call must return false and leave
		// the status at NONE.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(cache.download(EPISODE_1, false, true));
		assertEquals(CacheItem.CacheState.NONE, cache.getStatus(EPISODE_1));

		// commit writes synchronously, so DOWNLOAD is the default play mode before play is
		// pressed. Play then tries a download, which must fail offline with a toast.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
		list.onTrackClick(0);
		Podcast27916_Episode episode = Robolectric.buildActivity(Podcast27916_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
		host.settle(200);
		episode.findViewById(R.id.play).performClick();
		assertEquals("Unable to start the download", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		host.serveSlowly("/episodes/1.wav", "audio/wav", Host.wav());
		cache.download(EPISODE_1, false, false);
		// Waits for DOWNLOADING, so the cancel reaches a download that is actually running.
		host.runUntil(() -> cache.getStatus(EPISODE_1) == CacheItem.CacheState.DOWNLOADING, 5000);
		cache.cancelDownload(EPISODE_1);
		host.runUntil(() -> cache.getStatus(EPISODE_1) == CacheItem.CacheState.CANCELLED, 5000);
		// Two more seconds is longer than the slow body takes. The status must still be CANCELLED
		// and no file may appear.
		host.settle(2000);
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(EPISODE_1));
		assertFalse(cache.isCached(EPISODE_1));
		assertFalse(new File(cache.getFilePath(EPISODE_1)).exists());

		// A state left from an earlier run: the downloader is not running this download.
		broadcasts.clear();
		cache.setStatus(EPISODE_1, CacheItem.CacheState.DOWNLOADING);
		cache.cancelDownload(EPISODE_1);
		host.settle(500);
		// Cancelling a status with no running download sends no broadcast and leaves the status
		// unchanged.
		assertTrue(broadcasts.isEmpty());
		assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getStatus(EPISODE_1));
	}

	@Test
	public void theCacheIsSavedAndLoadedOnTheNextStart() throws Exception
	{
		// First a parcel round trip: progress, status, the downloaded flag and the path must all
		// survive writeToParcel and CREATOR.
		AudioCacheMap map = new AudioCacheMap();
		map.setItemStatusAt(EPISODE_1, 42000, CacheItem.CacheState.DOWNLOADED);
		map.setDownloaded(EPISODE_1, true);
		map.setPath(EPISODE_1, "/a/path");
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds the parcel so that reading starts at the first byte written.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		assertEquals(42000, copy.getProgress(EPISODE_1));
		assertEquals(CacheItem.CacheState.DOWNLOADED, copy.getStatus(EPISODE_1));
		assertTrue(copy.isCached(EPISODE_1));
		assertEquals("/a/path", copy.getFilePath(EPISODE_1));

		cache.setPosition(EPISODE_2, 42000);
		cache.requestCache("other_cache.dat");
		// Holds once Podcast27916_cache.dat exists and episode 2's progress reads -1 after the
		// switch to other_cache.dat.
		host.runUntil(() -> host.app.getFileStreamPath("Podcast27916_cache.dat").exists() && cache.getProgress(EPISODE_2) == -1, 5000);

		// A new service instance that loads Podcast27916_cache.dat must find episode 2 at 42000
		// again.
		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		next.requestCache("Podcast27916_cache.dat");
		host.runUntil(() -> next.getProgress(EPISODE_2) == 42000, 5000);
	}

	@Test
	public void theListsSyncPutsTheCacheRightAgainstStorageAndPlayback() throws Exception
	{
		cache.setDownloaded(EPISODE_2, true);
		cache.setStatus(EPISODE_2, CacheItem.CacheState.PLAYING);
		// A downloaded flag with no file on disk and a PLAYING status with nothing playing must
		// become not cached and STOPPED after the LOADED broadcast.
		host.app.sendBroadcast(new Intent("com.ElraVia.RobertBarron.AudioCache.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.ElraVia.RobertBarron.extra.FILENAME", "Podcast27916_cache.dat"));
		host.runUntil(() -> !cache.isCached(EPISODE_2) && cache.getStatus(EPISODE_2) == CacheItem.CacheState.STOPPED, 5000);
	}
}
