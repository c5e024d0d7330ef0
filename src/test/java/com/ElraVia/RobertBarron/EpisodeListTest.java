/*
 * Robolectric tests of the episode list and the playlist manager. They cover expanding the feed,
 * saving and reloading the playlist, a stale saved file, opening an episode and its context menu,
 * and the manager's refresh, cancel and error statuses. Every test starts with no playlist held in
 * memory and a fresh Host serving a three-episode feed.
 */
package com.ElraVia.RobertBarron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest
{
	private static final String FEED = "http://podcast.example.com/feed.xml";
	private static final String MANAGER = "com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.";
	private Host host;
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception
	{
		// Clears the static playlist, so no test sees one left by the previous test.
		Podcast27916_PlaylistManager.setPlaylist(null);
		host = new Host();
		host.serve("/feed.xml", 200, "application/rss+xml", Host.feed(3));
	}

	@After
	public void tearDown()
	{
		host.stop();
	}

	private Podcast27916 launchList(int rows) throws Exception
	{
		Podcast27916 list = (Podcast27916)host.launch();
		// Also waits for more than one child view, so that rows 0 and 1 are laid out and
		// findViewHolderForAdapterPosition returns them.
		host.runUntil(() -> list.recyclerView.getAdapter() != null && list.recyclerView.getAdapter().getItemCount() == rows && list.recyclerView.getChildCount() > 1, 10000);
		return list;
	}

	private String rowTitle(Podcast27916 list, int position)
	{
		RecyclerView.ViewHolder row = list.recyclerView.findViewHolderForAdapterPosition(position);
		// The holder is null for a row that is not laid out, so callers only ask for rows that
		// launchList waited for.
		return ((TextView)row.itemView.findViewById(R.id.title_text)).getText().toString();
	}

	@Test
	public void theFeedIsExpandedSavedAndLoadedAgainWithoutTheNetwork() throws Exception
	{
		Podcast27916 list = launchList(3);
		assertEquals("Episode 1", rowTitle(list, 0));
		assertEquals("Episode 2", rowTitle(list, 1));
		host.runUntil(() -> Podcast27916_PlaylistManager.getStatus(list) == PlaylistStatus.SAVED, 5000);

		// With no pages and no playlist in memory, the second launch can only get its three rows
		// from the saved file.
		host.pages.clear();
		Podcast27916_PlaylistManager.setPlaylist(null);
		Podcast27916 next = launchList(3);
		assertEquals("Episode 2", rowTitle(next, 1));
	}

	@Test
	public void aTappedRowOpensItsEpisodeAndALongPressItsMenu() throws Exception
	{
		Podcast27916 list = launchList(3);
		list.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast27916_Episode.class.getName(), intent.getComponent().getClassName());
		// The tapped row's index goes in TRACK_INDEX; the -1 is only the test's default for a
		// missing extra.
		assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));

		Podcast27916_Episode episode = Robolectric.buildActivity(Podcast27916_Episode.class, intent).setup().get();
		host.settle(200);
		assertEquals("Episode 2", ((TextView)episode.findViewById(R.id.title_text)).getText().toString());
		// Position 1 of 3 shows as "2 of 3", because the track text counts from one.
		assertEquals("2 of 3", ((TextView)episode.findViewById(R.id.track_text)).getText().toString());
		// An episode screen started without TRACK_INDEX must still build and prepare its menu
		// without throwing.
		Podcast27916_Episode noTrack = Robolectric.buildActivity(Podcast27916_Episode.class, new Intent(host.app, Podcast27916_Episode.class)).setup().get();
		host.settle(200);
		noTrack.onPrepareOptionsMenu(((Toolbar)noTrack.findViewById(R.id.toolbar)).getMenu());

		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		list.recyclerView.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
		// A long press builds the row's context menu, and its header is the episode title.
		assertEquals("Episode 1", menu.getHeaderTitle().toString());
	}

	private void record(String... actions)
	{
		for (int i = 0; i < actions.length; i++)
			actions[i] = MANAGER + "broadcast." + actions[i];
		broadcasts = host.record(actions);
	}

	private Intent managerIntent(String action, String fileName)
	{
		// The extras name the file and the string-array resources the manager builds from, and ask
		// it to save after expanding.
		Intent intent = new Intent(MANAGER + "action." + action, null, host.app, Podcast27916_PlaylistManager.class);
		intent.putExtra("com.ElraVia.RobertBarron.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.ElraVia.RobertBarron.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast27916_track_files);
		intent.putExtra("com.ElraVia.RobertBarron.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast27916_track_titles);
		intent.putExtra("com.ElraVia.RobertBarron.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast27916_track_descriptions);
		intent.putExtra("com.ElraVia.RobertBarron.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast27916_track_types);
		intent.putExtra("com.ElraVia.RobertBarron.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private String lastStatus()
	{
		return broadcasts.get(broadcasts.size() - 1).getStringExtra("com.ElraVia.RobertBarron.PlaylistManager.extra.STATUS");
	}

	@Test
	public void theFeedsEpisodesBecomeItemsWithTheirDetails() throws Exception
	{
		Playlist playlist = new Playlist.PlaylistExpander("id", "title")
			.expand(new String[] { FEED, "http://podcast.example.com/extra.mp3" }, new String[] { "Feed", "Extra" }, new String[] { "", "An extra" }, new String[] { "PODCAST_FEED", "REMOTE_FILE" })
			.toPlaylist();
		// The feed expands to its three episodes and the remote file stays one item, so the count
		// is 3 + 1 = 4.
		assertEquals(4, playlist.size());
		AudioItem first = playlist.getItem(0);
		assertEquals("Episode 1", first.title);
		assertEquals("About episode 1", first.description);
		assertEquals("Sun, 01 Mar 2026 10:00:00 +0000", first.date);
		assertEquals("http://podcast.example.com/episodes/1.wav", first.uri);
		// Feed durations are "0N:30", so episode 1's 01:30 gives 90 seconds.
		assertEquals(90, first.duration);
		assertEquals("Word on Fire", first.album);
		assertEquals("Robert Barron", first.artist);
		assertEquals(AudioItem.AudioItemType.REMOTE_FILE, first.type);
		assertEquals("An extra", playlist.getItem(3).description);
		// 1:02:03 is 1*3600 + 2*60 + 3 = 3723 seconds.
		assertEquals(3723, Playlist.PlaylistExpander.parseDuration("1:02:03"));
	}

	@Test
	public void aStaleFileIsNotLoadedAndTheScreenExpandsTheFeedAgain() throws Exception
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		builder.filePath = "Podcast27916/podcast_playlist_705678_483435_27916";
		Playlist old = builder.build();
		// Dated 25 hours back; the test expects a file of this age to be refused as stale.
		old.timestamp = System.currentTimeMillis() - 25 * 3600 * 1000L;
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(host.app.openFileOutput("Podcast27916_playlist.json", 0))))
		{
			new Playlist.PlaylistFile(old).write(out);
		}
		record("PLAYLIST_NOT_LOADED");
		Podcast27916 list = launchList(3);
		// The load is refused with STALE, and the screen expands the feed again to show its rows.
		assertEquals("STALE", broadcasts.get(0).getStringExtra("com.ElraVia.RobertBarron.PlaylistManager.extra.STATUS"));
		assertEquals("Episode 1", rowTitle(list, 0));
	}

	@Test
	public void refreshSpinsUntilTheExpandEndsAndAFeedThatCannotBeFetchedEndsItWithAnError() throws Exception
	{
		Podcast27916 list = launchList(3);
		// The feed now answers 500, so the refresh's expand must fail.
		host.serve("/feed.xml", 500, "text/plain", "down".getBytes());
		record("ERROR");
		host.settle(100);
		MenuItem refresh = ((Toolbar)list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		list.onOptionsItemSelected(refresh);
		// While the expand runs, the refresh item carries an action view. The view is removed once
		// ERROR_EXPANDING arrives, and the old three rows stay.
		assertNotNull(refresh.getActionView());
		host.runUntil(() -> !broadcasts.isEmpty(), 10000);
		assertEquals("ERROR_EXPANDING", lastStatus());
		assertNull(refresh.getActionView());
		assertEquals(3, list.recyclerView.getAdapter().getItemCount());
	}

	@Test
	public void cancelStopsARunningExpandAndEmptyFileNamesFail() throws Exception
	{
		record("ERROR", "PLAYLIST_EXPANDED");
		host.serveSlowly("/feed.xml", "application/rss+xml", Host.feed(3));
		Podcast27916_PlaylistManager.setPlaylist(new Playlist.PlaylistBuilder(host.app).build());
		host.app.startService(managerIntent("EXPAND", "x"));
		host.runUntil(() -> Podcast27916_PlaylistManager.isExpanding(host.app), 5000);
		host.app.startService(managerIntent("CANCEL", "x"));
		host.runUntil(() -> broadcasts.size() == 1, 5000);
		host.settle(500);
		// Still exactly one broadcast after 500 ms more: a cancelled expand must not also report
		// PLAYLIST_EXPANDED or an error later.
		assertEquals(1, broadcasts.size());
		assertEquals("CANCELLED_EXPANDING", lastStatus());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast27916_PlaylistManager.getStatus(host.app));

		// An empty file name fails both loading and saving, each with its own error status.
		host.app.startService(managerIntent("LOAD", ""));
		host.runUntil(() -> broadcasts.size() == 2, 5000);
		assertEquals("ERROR_LOADING", lastStatus());
		host.app.startService(managerIntent("SAVE", ""));
		host.runUntil(() -> broadcasts.size() == 3, 5000);
		assertEquals("ERROR_SAVING", lastStatus());
	}
}
