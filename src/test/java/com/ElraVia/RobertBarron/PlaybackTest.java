/*
 * Drives playback end to end through the list screen, the episode screen and the services under
 * Robolectric. Each test checks the audio service's state against what the views, notifications,
 * audio focus and recorded broadcasts show. Each test gets a fresh Host from setUp, which launches
 * the list, fetches the AudioService and starts recording position and error broadcasts; tearDown
 * stops it. Steps that start playback wait on a condition through runUntil before asserting, while
 * quicker steps only settle for a fixed time.
 */
package com.ElraVia.RobertBarron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private Host host;
	private Podcast27916 list;
	private AudioService service;
	/**
	 * Broadcasts recorded since setUp; the tests treat the last entry as the latest one.
	 */
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		list = host.launchList();
		service = host.service(AudioService.class);
		broadcasts = host.record("com.ElraVia.RobertBarron.broadcast.POSITION_CHANGED", "com.ElraVia.RobertBarron.broadcast.ERROR");
	}

	@After
	public void tearDown()
	{
		host.stop();
	}

	/**
	 * Settles 100 ms after the click so the control's handlers have run before the caller asserts.
	 */
	private void click(int id) throws Exception
	{
		list.findViewById(id).performClick();
		host.settle(100);
	}

	private String rowStatus(int position)
	{
		// The row must already be laid out, or findViewHolderForAdapterPosition returns null and
		// this throws.
		return ((TextView)list.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.status_text)).getText().toString();
	}

	@Test
	public void theListsControlsPlayPauseSkipAndStopThePlaylist() throws Exception
	{
		click(R.id.play);
		host.runUntil(service::isPlaying, 5000);
		assertEquals("Episode 1", service.getCurrentTitle());
		assertTrue(service.isStreaming());
		assertEquals("Playing", rowStatus(0));
		// The first posted notification must carry the current title in its text extra, and the
		// service must have requested audio focus.
		NotificationManager notifications = (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Episode 1", shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence("android.text").toString());
		assertNotNull(shadowOf((AudioManager)host.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());

		// Pause is checked right after the click's settle, but next and prev use runUntil because
		// the new track must prepare before isPlaying turns true.
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals("Paused", rowStatus(0));
		click(R.id.next);
		host.runUntil(() -> service.isPlaying() && service.currentTrack == 1, 5000);
		click(R.id.prev);
		host.runUntil(() -> service.isPlaying() && service.currentTrack == 0, 5000);
		// Stopping must clear every notification and give up audio focus.
		click(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertNotNull(shadowOf((AudioManager)host.app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void playFromTheContextMenuResumesAtTheCachedPosition() throws Exception
	{
		// Storing 30000 ms for episode 2's address makes the context-menu play of row 1 resume
		// there, within a 1000 ms margin.
		host.service(AudioCacheService.class).setPosition("http://podcast.example.com/episodes/2.wav", 30000);
		// Group 15 is the Play action and the item id, 1, is the row index, which is why
		// currentTrack must be 1.
		list.onContextItemSelected(new ContextMenuBuilder(list).add(15, 1, 0, "Play"));
		host.runUntil(service::isPlaying, 5000);
		assertEquals(1, service.currentTrack);
		assertTrue(Math.abs(service.getPosition() - 30000) < 1000);
	}

	@Test
	public void aFinishedTrackAdvancesByTheRepeatMode() throws Exception
	{
		Playlist playlist = service.getPlaylist();
		String[] expected = { "OFF", "ONE_TRACK", "ALL_TRACKS" };
		// Expected track after row 2, the last of three, finishes: OFF stops (marked -1),
		// ONE_TRACK replays 2 and ALL_TRACKS wraps to 0.
		int[] next = { -1, 2, 0 };
		for (int i = 0; i < expected.length; i++)
		{
			playlist.repeatMode = Playlist.RepeatMode.valueOf(expected[i]);
			list.onContextItemSelected(new ContextMenuBuilder(list).add(15, 2, 0, "Play"));
			host.runUntil(() -> service.isPlaying() && service.currentTrack == 2, 5000);
			// Fires the player's completion listener directly instead of waiting out the track's
			// duration.
			shadowOf(service.controller.player).invokeCompletionListener();
			host.settle(100);
			if (next[i] == -1)
				assertEquals(AudioService.PlaybackState.Stopped, service.getState());
			else
				assertEquals(next[i], service.currentTrack);
		}
	}

	@Test
	public void seekingMovesThePositionAndAPausedTrackResumesWhereItWas() throws Exception
	{
		click(R.id.play);
		host.runUntil(service::isPlaying, 5000);
		service.seekTo(60000);
		host.settle(50);
		// The last recorded broadcast must carry the seek target, 60000, as its position extra.
		assertEquals(60000, broadcasts.get(broadcasts.size() - 1).getIntExtra("com.ElraVia.RobertBarron.extra.SEEK_POSITION", -1));
		click(R.id.pause);
		// Playing again after pause must keep track 0 and not go back before the paused position.
		int paused = service.getPosition();
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertTrue(service.getPosition() >= paused);
		assertEquals(0, service.currentTrack);
	}

	@Test
	public void aPlayerErrorIsBroadcastAndShown() throws Exception
	{
		// Every media source reports the host's duration, no preparation delay and an error 500 ms
		// in, so playback starts and then fails.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.DURATION_MILLIS, 0);
			info.scheduleErrorAtOffset(500, 1, -1004);
			return info;
		});
		click(R.id.play);
		// Waits until the last recorded broadcast is the error one rather than a position update.
		host.runUntil(() -> !broadcasts.isEmpty() && "com.ElraVia.RobertBarron.broadcast.ERROR".equals(broadcasts.get(broadcasts.size() - 1).getAction()), 5000);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertTrue(((TextView)list.findViewById(R.id.track_title)).getText().toString().startsWith("Error: Episode 1"));
	}

	@Test
	public void theEpisodeScreenPlaysPausesAndSeeksItsEpisode() throws Exception
	{
		list.onTrackClick(0);
		// Robolectric does not start activities itself, so the episode screen is built from the
		// intent the list started.
		Podcast27916_Episode episode = Robolectric.buildActivity(Podcast27916_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
		host.settle(200);
		View play = episode.findViewById(R.id.play);
		View pause = episode.findViewById(R.id.pause);
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		host.runUntil(service::isPlaying, 5000);
		host.settle(100);
		assertEquals(View.GONE, play.getVisibility());
		assertEquals(View.VISIBLE, pause.getVisibility());
		// The seek bar's range is the track duration, and a user-initiated change to 90000 must
		// move the service there, within 1000 ms.
		SeekBar seekBar = (SeekBar)episode.findViewById(R.id.seekbar);
		assertEquals(Host.DURATION_MILLIS, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
		host.settle(100);
		assertTrue(Math.abs(service.getPosition() - 90000) < 1000);

		pause.performClick();
		host.settle(100);
		assertTrue(service.isPaused());
		assertEquals("Paused", ((TextView)episode.findViewById(R.id.status_text)).getText().toString());
		assertEquals(View.VISIBLE, play.getVisibility());
		// While paused the elapsed time blinks: two samples 500 ms apart must differ in
		// visibility.
		TextView time = (TextView)episode.findViewById(R.id.time_current);
		host.settle(600);
		int first = time.getVisibility();
		host.settle(500);
		assertTrue(first != time.getVisibility());

		// Another list on the service changes track: this screen stays on its episode.
		Playlist other = new Playlist(new Playlist.PlaylistFile(service.getPlaylist()), host.app);
		// The copy has the same tracks, so only its id differs from the screen's list.
		other.id = "other";
		service.setPlaylist(other);
		service.play(new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
		host.settle(200);
		assertEquals("1 of 3", ((TextView)episode.findViewById(R.id.track_text)).getText().toString());
	}

	@Test
	public void theSoundboardAnswersItsOwnActions() throws Exception
	{
		// The soundboard service gets the same playlist and is driven only by start intents
		// carrying its actions.
		SoundboardService soundboard = host.service(SoundboardService.class);
		soundboard.setPlaylist(service.getPlaylist());
		host.app.startService(new Intent(SoundboardService.ACTION_PLAY, null, host.app, SoundboardService.class).putExtra("com.ElraVia.RobertBarron.extra.TRACK_INDEX", 0));
		host.runUntil(soundboard::isPlaying, 5000);
		// After 1200 ms the position has moved; a second play with no index starts the track over,
		// putting the position under 1000.
		host.settle(1200);
		assertTrue(soundboard.getPosition() > 0);
		host.app.startService(new Intent(SoundboardService.ACTION_PLAY, null, host.app, SoundboardService.class));
		host.settle(50);
		assertTrue(soundboard.getPosition() < 1000);
		// Each conditional action is sent from the state it names: pause while playing, then play
		// while paused.
		host.app.startService(new Intent("com.example.soundapp.soundboard.action.PAUSE_IF_PLAYING", null, host.app, SoundboardService.class));
		host.settle(50);
		assertTrue(soundboard.isPaused());
		host.app.startService(new Intent("com.example.soundapp.soundboard.action.PLAY_IF_PAUSED", null, host.app, SoundboardService.class));
		host.settle(50);
		assertTrue(soundboard.isPlaying());
		// Skip moves to track 1; stop must end in Stopped and drop the controller.
		host.app.startService(new Intent(SoundboardService.ACTION_SKIP, null, host.app, SoundboardService.class));
		host.runUntil(() -> soundboard.isPlaying() && soundboard.currentTrack == 1, 5000);
		host.app.startService(new Intent(SoundboardService.ACTION_STOP, null, host.app, SoundboardService.class));
		host.settle(50);
		assertEquals(AudioService.PlaybackState.Stopped, soundboard.getState());
		assertNull(soundboard.controller);
	}
}
