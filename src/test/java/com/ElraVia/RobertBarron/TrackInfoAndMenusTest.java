/*
 * Exercises the list screen's info dialog, share texts, repeat control and go-to-current-track
 * menu, plus the episode screen's matching menu items. Info is picked from a row's own long-press
 * menu. Live streams get their status from a page the host serves, files get tags from
 * Robolectric's metadata retriever, and closeInfo resets the dialog between lookups. The repeat
 * mode is checked on the audio service's playlist and in shared preferences, then across a fresh
 * launch.
 */
package com.ElraVia.RobertBarron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndMenusTest
{
	/**
	 * Live stream address; lastBadHtml is compared with it after a status page fails to parse.
	 */
	private static final String STREAM = "http://stream.example.com:8000/live";
	private static final String EPISODE_2 = "http://podcast.example.com/episodes/2.wav";
	private Host host;
	private Podcast27916 list;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		list = host.launchList();
		host.settle(200);
	}

	@After
	public void tearDown()
	{
		host.stop();
	}

	/**
	 * Hands the list screen a playlist whose last item is a live stream, through the manager's
	 * broadcast.
	 */
	private void addLiveStream() throws Exception
	{
		Playlist playlist = Podcast27916_PlaylistManager.getPlaylist();
		AudioItem.AudioItemBuilder live = new AudioItem.AudioItemBuilder();
		live.uri = STREAM;
		live.title = "Live";
		live.type = AudioItem.AudioItemType.LIVE_STREAM;
		playlist.tracks = new ArrayList<>(playlist.tracks);
		playlist.tracks.add(live.build());
		host.app.sendBroadcast(new Intent("com.ElraVia.RobertBarron.Podcast27916.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		// Three episodes plus the stream: the wait ends once the adapter reports 4 rows, which
		// puts the stream at row 3.
		host.runUntil(() -> list.recyclerView.getAdapter().getItemCount() == 4, 5000);
	}

	private String infoText(int id)
	{
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		// Returns null for a hidden view, so the assertions can tell an absent field from an empty
		// one.
		return (view.getVisibility() == View.VISIBLE ? ((TextView)view).getText().toString() : null);
	}

	/**
	 * Closes the info dialog as its OK button does. Robolectric's showDialog prepares a dialog only
	 * when it makes it, so the dialog is removed for the next info to be prepared, as Android
	 * prepares it.
	 */
	private void closeInfo()
	{
		list.showingTrackInfo = false;
		list.removeDialog(2);
	}

	/** Scrolls to the row and picks Info in its own long-press menu. */
	private void info(int position) throws Exception
	{
		// The row must be bound before its context menu can be built, hence the wait after
		// scrolling; only items titled Info are selected.
		list.recyclerView.scrollToPosition(position);
		host.runUntil(() -> list.recyclerView.findViewHolderForAdapterPosition(position) != null, 5000);
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		list.recyclerView.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if ("Info".equals(menu.getItem(i).getTitle().toString()))
				list.onContextItemSelected(menu.getItem(i));
	}

	@Test
	public void infoShowsAStreamsShoutcastStateAndABadPageIsNotAskedAgain() throws Exception
	{
		addLiveStream();
		// The page's comma fields map onto the expected text: 5 listeners, 9 peak, 100 maximum, 3
		// unique, 128 kbps, and Vespers added to the title after a blank line.
		host.serve("/7.html", 200, "text/html", "<html><body>5,1,9,100,3,128,Vespers</body></html>".getBytes());
		info(3);
		host.runUntil(() -> list.showingTrackInfo, 5000);
		assertEquals("Live\n\nVespers", infoText(R.id.title_text));
		assertEquals("Stream is online\nListeners: 5 (3 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps", infoText(R.id.shoutcast_text));

		closeInfo();
		// A page that does not parse must record the stream in lastBadHtml and leave the status
		// field hidden.
		host.serve("/7.html", 200, "text/html", "<html><body>Not a Shoutcast page</body></html>".getBytes());
		info(3);
		host.runUntil(() -> list.showingTrackInfo, 5000);
		assertEquals(STREAM, list.lastBadHtml);
		assertNull(infoText(R.id.shoutcast_text));

		closeInfo();
		// A good page served again is not used for the same stream: the title has no song line and
		// the status stays hidden.
		host.serve("/7.html", 200, "text/html", "<html><body>5,1,9,100,3,128,Vespers</body></html>".getBytes());
		info(3);
		host.runUntil(() -> list.showingTrackInfo, 5000);
		assertEquals("Live", infoText(R.id.title_text));
		assertNull(infoText(R.id.shoutcast_text));
	}

	@Test
	public void infoShowsAFilesTagsOrToastsAFailure() throws Exception
	{
		// Tags are keyed to episode 2's address; the album is left unset, so its field must be
		// hidden, and the description is not among the added tags.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE_2, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bishop Barron");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE_2, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		info(1);
		host.runUntil(() -> list.showingTrackInfo, 5000);
		assertEquals("Episode 2", infoText(R.id.title_text));
		assertEquals("Bishop Barron", infoText(R.id.artist_text));
		assertEquals("2026", infoText(R.id.year_text));
		assertNull(infoText(R.id.album_text));
		assertEquals("About episode 2", infoText(R.id.description_text));

		// An exception for episode 3's address makes the lookup fail, which must end in the
		// failure toast.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://podcast.example.com/episodes/3.wav", new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
		info(2);
		host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLoader() throws Exception
	{
		addLiveStream();
		// The slow response keeps the loader busy, so the progress dialog is still open when
		// cancelled; cancelling must clear both the loader and the pending track.
		host.serveSlowly("/7.html", "text/html", new byte[4096]);
		info(3);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(list.metadataLoader != null && progress.isShowing());
		progress.cancel();
		host.settle(100);
		assertNull(list.metadataLoader);
		assertNull(list.pendingTrack);
	}

	@Test
	public void shareTextsNameTheEpisode() throws Exception
	{
		// Group 4 is Share and the item id, 1, selects episode 2; the text holds the title, a
		// parenthesised credit and the episode's address.
		list.onContextItemSelected(new ContextMenuBuilder(list).add(4, 1, 0, "Share"));
		Intent share = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Listening to Episode 2 (Word on Fire, Robert Barron) " + EPISODE_2, share.getStringExtra(Intent.EXTRA_TEXT));

		// The toolbar share names only the podcast, with no episode.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Robert Barron", shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		list.onTrackClick(1);
		Podcast27916_Episode episode = Robolectric.buildActivity(Podcast27916_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
		episode.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		String text = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		// The episode screen's share puts more fields inside the parentheses, so only its start
		// and its closing part with the address are fixed.
		assertTrue(text, text.startsWith("Listening to Episode 2 (Robert Barron, Word on Fire, Mar"));
		assertTrue(text.endsWith(") " + EPISODE_2));
	}

	@Test
	public void theRepeatIndicatorCyclesAndTheMenuSetsTheMode() throws Exception
	{
		AudioService audio = host.service(AudioService.class);
		// Starting from OFF, each tap steps to the next mode, and the toast, the service's
		// playlist and the stored REPEAT_MODE must agree at every step.
		String[] toasts = { "Repeating the current episode", "Repeating all episodes", "Repeat is off" };
		String[] modes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
		for (int i = 0; i < 3; i++)
		{
			list.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], audio.getPlaylist().repeatMode.name());
			assertEquals(modes[i], host.app.getSharedPreferences("com.ElraVia.RobertBarron.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
		}
		// The menu item sets ALL_TRACKS directly, whatever the cycle position.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

		// The next start loads the list again and keeps the saved mode.
		Podcast27916_PlaylistManager.setPlaylist(null);
		Podcast27916 next = (Podcast27916)host.launch();
		// The adapter is checked for null before its rows are counted, since the new screen may
		// not have set it yet.
		host.runUntil(() -> next.recyclerView.getAdapter() != null && next.recyclerView.getAdapter().getItemCount() == 3, 10000);
		// A tap giving Repeat is off shows ALL_TRACKS was restored, because in the cycle above
		// ALL_TRACKS is followed by OFF.
		next.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goToCurrentTrackIsOfferedOnlyWhileTheListPlays() throws Exception
	{
		AudioService audio = host.service(AudioService.class);
		// With nothing played there is no current track: the item shows a toast, and
		// onPrepareOptionsMenu hides it.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		Toolbar toolbar = (Toolbar)list.findViewById(R.id.toolbar);
		list.onPrepareOptionsMenu(toolbar.getMenu());
		assertFalse(toolbar.getMenu().findItem(R.id.goto_current_track).isVisible());

		// After row 2 plays, the item is visible and opens the episode screen at index 2.
		list.onContextItemSelected(new ContextMenuBuilder(list).add(15, 2, 0, "Play"));
		host.runUntil(audio::isPlaying, 5000);
		list.onPrepareOptionsMenu(toolbar.getMenu());
		assertTrue(toolbar.getMenu().findItem(R.id.goto_current_track).isVisible());
		list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));

		// Reopening at index 0 lets go-to-current-track move the screen to the playing track,
		// shown 1-based as 3 of 3.
		intent.putExtra("TRACK_INDEX", 0);
		Podcast27916_Episode episode = Robolectric.buildActivity(Podcast27916_Episode.class, intent).setup().get();
		host.settle(200);
		episode.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("3 of 3", ((TextView)episode.findViewById(R.id.track_text)).getText().toString());

		// The episode menu's stop halts the service, and both screens' preferences items open
		// PodcastPreferences.
		episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.settle(100);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		episode.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
		list.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}
}
