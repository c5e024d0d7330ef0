/*
 * Shows one podcast episode from the shared playlist and lets the user play, stream, pause, stop,
 * rewind, download, delete and share it. In onStart the activity binds to AudioService for
 * playback and to AudioCacheService for downloaded copies, cache states and saved positions, and
 * it registers three broadcast receivers; onStop saves the cache and undoes all of it. trackIndex
 * is the state everything else hangs on: showTrack sets it, getCurrentFileUri derives the episode
 * URI from it, and every receiver compares the broadcast's URI or track against it before it
 * touches the seek bar, status text, play/pause buttons or menu items. When a service is not
 * bound, downloads, deletes and cache saves go out as start-service intents instead of direct
 * calls.
 */
package com.ElraVia.RobertBarron;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Displays and plays (or streams) one podcast episode.
 */
public class Podcast27916_Episode extends AndromoActivity 
{
  /**
   * Position of this activity in the activity_000_classes array. onCreate searches for it once,
   * and it stays -1 when no entry matches.
   */
  int classIndex = -1;

  private AudioService audioService;
  private Playlist playlist;
  /**
   * audioBound turns true only after the connection delivers a non-null service.
   * audioBindRequested is set as soon as bindService is called, so onStart does not send a second
   * bind while the first is pending. onStop clears both flags after unbinding.
   */
  private boolean audioBound;
  private boolean audioBindRequested;

  private AudioCacheService audioCacheService;
  /**
   * Same pairing as the audio flags, for the cache service binding.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;

  /**
   * Index in the playlist of the episode on screen, or -1 until showTrack accepts one. It is saved
   * under "Track" across recreation, and it is compared with the service's current track to decide
   * whether a broadcast or a control applies to this screen.
   */
  private int trackIndex = -1;
  /**
   * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or removed.
   */
  private boolean shareEnabled = true;
   
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Static, so it is shared by every instance. When false, the download entries stay out of both
   * the context menu and the options menu.
   */
  private static boolean downloadsEnabled = true;
  
  private AudioCacheServiceReceiver cacheReceiver;

  /**
   * Play mode used by the play button and the context menu's Play item. onStart replaces the
   * STREAM default with the user's preference.
   */
  private PlayMode playMode = PlayMode.STREAM;  
  
  /**
   * Checks whether the parent activity can be reached.
   */
  private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
  
  private int swatchColor; // background of the controls and episode header
  
  /**
   * Views looked up lazily on first use. onStop drops statusView and seekBar so that they are
   * found again in the next visible period.
   */
  private SeekBar seekBar;  
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView statusView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  private ProgressBar downloadProgress;
  
  /**
   * Flipped by each blinker run to alternate the current-time view between visible and invisible.
   */
  private boolean blinkVisible;
  
  /**
   * Posts the delayed status restore that follows a cache deletion.
   */
  private final Handler uiHandler = new Handler();

  /**
   * Captured in onCreateOptionsMenu and null before the menu exists, so every update checks for
   * null before toggling visibility.
   */
  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  
  /**
   * Tint for the play/pause icons and the header texts. applyColors replaces it with the theme's
   * toolbar text color or with the swatch text color.
   */
  private int tintColor = 0xDFFFFFFF;

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast27916_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }  
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    // The same class list that onCreate searches when it sets classIndex.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared static checker with the "material" key.
    return reachabilityChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onBackPressed()
  {
    finish();
    super.onBackPressed();
  }
 
  /**
   * Handles the ids added by onCreateContextMenu and returns true for each of them; any other id
   * goes to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) 
  {
    boolean result = true;
    
    switch (item.getItemId())
    {
      case Podcast27916.CONTEXT_MENU_DOWNLOAD:
        // Without a bound cache service, the DOWNLOAD intent starts the service with the episode
        // URI. AUTOPLAY true makes AudioCacheServiceReceiver start playback when the DOWNLOADED or
        // ALREADY_IN_CACHE broadcast carries that flag back.
        if (audioCacheService == null)
        {
          Intent intent = new Intent("com.ElraVia.RobertBarron.AudioCache.action.DOWNLOAD", 
                                     null, 
                                     getApplicationContext(), 
                                     AudioCacheService.class);
      
          intent.putExtra("com.ElraVia.RobertBarron.extra.FROM_URI", getCurrentFileUri());
          intent.putExtra("com.ElraVia.RobertBarron.extra.AUTOPLAY", true);
          startService(intent);        
        }
        else
        {
          // The last argument mirrors the AUTOPLAY extra of the intent path: true for
          // download-and-play, false for download-only below.
          audioCacheService.download(getCurrentFileUri(), false, true);        
        } 
        
        getActivityTitleForAnalytics();          
        break;
        
      // Same as download-and-play, but with AUTOPLAY false, so the finished download only updates
      // the status to DOWNLOADED.
      case Podcast27916.CONTEXT_MENU_DOWNLOAD_ONLY:
        if (audioCacheService == null)
        {
          Intent intent = new Intent("com.ElraVia.RobertBarron.AudioCache.action.DOWNLOAD", 
                                     null, 
                                     getApplicationContext(), 
                                     AudioCacheService.class);

          intent.putExtra("com.ElraVia.RobertBarron.extra.FROM_URI", getCurrentFileUri());
          intent.putExtra("com.ElraVia.RobertBarron.extra.AUTOPLAY", false);
          startService(intent);          
        }
        else
        {
          audioCacheService.download(getCurrentFileUri(), false, false);
        }
        break;
        
      // A download can only be cancelled through a bound service, so this item does nothing
      // without one.
      case Podcast27916.CONTEXT_MENU_CANCEL_DOWNLOAD:
        if (audioCacheService != null)
        {
          audioCacheService.cancelDownload(getCurrentFileUri());          
        }
        break;
        
      // Stream ignores the preferred mode and always streams. Play below uses the preference,
      // which may mean download-then-play.
      case Podcast27916.CONTEXT_MENU_STREAM:
        playTrack(PlayMode.STREAM);
        getActivityTitleForAnalytics();
        break;

      case Podcast27916.CONTEXT_MENU_PLAY:
        playTrack(playMode);
        getActivityTitleForAnalytics();
        break;
        
      // Pause acts only when the service is playing this playlist at the shown track.
      case Podcast27916.CONTEXT_MENU_PAUSE:
        if (isCurrentTrackActive())
        {
          pausePlayback();
        }
        break;
        
      // STOP goes as an intent whenever the service holds this playlist, even if it is on a
      // different track than the one shown.
      case Podcast27916.CONTEXT_MENU_STOP:
        if (isPlaylistActive())
        {
          startService(new Intent("com.ElraVia.RobertBarron.audio.action.STOP", 
                                  null, 
                                  getApplicationContext(), 
                                  AudioService.class));
        }
        break;
        
      // isPlaylistActive guarantees a bound audioService here, so seekTo is safe to call. The
      // service restarts its current track from 0.
      case Podcast27916.CONTEXT_MENU_REWIND:
        if (isPlaylistActive())
        {
          audioService.seekTo(0);
          
          // The saved position is reset for the playlist's current item, which is the track the
          // service just rewound and may differ from the shown one.
          if (audioCacheService != null && playlist != null)
          {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem!= null)
            {
              audioCacheService.setPosition(currentItem.uri, 0);
            }
          }
      
          // The seek bar shows the shown track, so it is reset only when that track is the one the
          // service rewound.
          if (getSeekBar() != null && isCurrentTrackActive())
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }              
        }        
        break;
        
      // Deletion goes to the bound service or, without one, as a DELETE intent. The DELETED
      // broadcast then updates this screen.
      case Podcast27916.CONTEXT_MENU_DELETE:
        if (audioCacheService == null)
        {
          Intent intent = new Intent("com.ElraVia.RobertBarron.AudioCache.action.DELETE", 
                                     null, 
                                     getApplicationContext(), 
                                     AudioCacheService.class);          
      
          intent.putExtra("com.ElraVia.RobertBarron.extra.FROM_URI", getCurrentFileUri());
          startService(intent);          
        }
        else
        {
          audioCacheService.deleteItem(getCurrentFileUri());
        }
        break;
        
      default:
        result = super.onContextItemSelected(item);
        break;
    }
    
    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
     // The base onCreate is expected to set the layout through setContentView(), so the views
     // below are found after it returns.
     super.onCreate(savedInstanceState);
     
     setToolbarTitle(R.string.Podcast27916_activity_title);
     
     // Long-pressing the play or pause button or the button area opens the same episode context
     // menu.
     if (playButton == null)
     {
       playButton = (ImageButton)findViewById(R.id.play);
     }
     if (playButton != null)
     {
       playButton.setOnClickListener(playClickListener);
       registerForContextMenu(playButton);
     }
     
     if (pauseButton == null)
     {
       pauseButton = (ImageButton)findViewById(R.id.pause);
     }
     if (pauseButton != null)
     {
       pauseButton.setOnClickListener(pauseClickListener);
       registerForContextMenu(pauseButton);      
     }
     
     if (buttonsView == null)
     {
       buttonsView = findViewById(R.id.buttons);
     }
     
     if (buttonsView != null)
     {
       registerForContextMenu(buttonsView);
     }
     
     // Compares the package name plus "." plus each array entry with the fully qualified
     // Podcast27916 name. For entries {"Main", "Podcast27916"} under the matching package name,
     // classIndex becomes 1, and the labeled break leaves both loops at the first match.
     if (classIndex == -1)
     {
       // Find this activity's position in the activity class list
       int[] classArrays = { R.array.activity_000_classes };
       search:
       for (int arrayId : classArrays)
       {
         String[] classNames = getResources().getStringArray(arrayId);
         String prefix = getPackageName() + ".";
         for (int index = 0; index < classNames.length; index++)
         {
           if ("com.ElraVia.RobertBarron.Podcast27916".equals(prefix + classNames[index]))
           {
             classIndex = index;
             break search;
           }
         }
       }
     }
     
     // Restores the trackIndex written by onSaveInstanceState. onStart then shows that track once
     // it has loaded the playlist.
     if (savedInstanceState != null)
     {
       trackIndex = savedInstanceState.getInt("Track");
       if (playlist != null && 
           trackIndex != -1) 
       {
         showTrack(trackIndex);
       } 
     }
     
     if (playlist != null && trackIndex == -1)
     {
       Intent intent = getIntent();
       
       if (intent != null)
       {
         int trackToShow = intent.getIntExtra("TRACK_INDEX", 
                                               -1);        
         playlist = Podcast27916_PlaylistManager.getPlaylist();
         showTrack(trackToShow);
       }
     }
     
     // Loads the content-placement ad into contentAdLayout.
     AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
     
     // Makes the hardware volume keys adjust the music stream while this screen is in front.
     setVolumeControlStream(AudioManager.STREAM_MUSIC);	
  	    	 		 
     // With -1, applyColors takes the tint from the toolbar theme until onToolbarSwatchReady
     // supplies a text color.
     applyColors(-1);
  }
  
  /**
   * Builds the menu from the current state. A remote, uncached episode gets download, cancel,
   * stream, pause and stop entries. A local or cached episode gets play, pause and stop. Rewind
   * and delete are added in both cases. Without a bound cache service or a playlist, only the
   * header title is set.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, 
                                  View v, 
                                  ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu != null)
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      
      if (audioCacheService != null && playlist != null)
      {
        AudioItem item = playlist.getItem(trackIndex);
        // This branch covers a remote episode that has no cached copy. Download, cancel and stream
        // are offered only here.
        if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileUri()))
        {
          if (downloadsEnabled)
          {
            // isStreamable excludes QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so the download
            // entries disappear once a download is under way.
            if (isStreamable(getCurrentFileUri()))
            {
              addMenuItem(menu, Podcast27916.CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download_and_play);
              addMenuItem(menu, Podcast27916.CONTEXT_MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
            }
          }
          
          // Cancel is offered while the episode is QUEUED or DOWNLOADING.
          if (isQueuedOrDownloading(getCurrentFileUri()))
          {
            addMenuItem(menu, Podcast27916.CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);        
          }            
          
          boolean canStream = false;
          if (audioCacheService != null)
          {
            CacheItem.CacheState cstate = audioCacheService.getStatus(getCurrentFileUri());
            // Streaming is offered unless the cache state is STREAMING, DOWNLOADING, DOWNLOADED,
            // PLAYING or PAUSED. For example, a QUEUED episode still gets Stream, and a
            // DOWNLOADING one does not.
            canStream = (cstate != CacheItem.CacheState.STREAMING &&
                         cstate != CacheItem.CacheState.DOWNLOADING &&
                         cstate != CacheItem.CacheState.DOWNLOADED &&
                         cstate != CacheItem.CacheState.PLAYING &&
                         cstate != CacheItem.CacheState.PAUSED);
          }
          
          if (canStream)
          {
            addMenuItem(menu, Podcast27916.CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
          }
          
          // Pause and Stop appear only for the track the service is on: Pause while it plays, Stop
          // while it plays or is paused.
          if (isCurrentTrackActive() && audioService.isPlaying())
          {
            addMenuItem(menu, Podcast27916.CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
          }            
          
          if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
          {
            addMenuItem(menu, Podcast27916.CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
          }            
        }
        else
        {
          if (audioService != null)
          {
            // Play is offered unless this very track is already playing, so a paused or different
            // track can be started from here.
            if (!isCurrentTrackActive() || !audioService.isPlaying())
            {
              addMenuItem(menu, Podcast27916.CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
            }
            
            if (isCurrentTrackActive() && audioService.isPlaying())
            {
              addMenuItem(menu, Podcast27916.CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
            }            
            
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
            {
              addMenuItem(menu, Podcast27916.CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
            }            
          }
          else
          {              
            // Without a bound player, isCurrentTrackActive returns false, so the condition
            // short-circuits and Play is always offered.
            if (!isCurrentTrackActive() || !audioService.isPlaying())
            {
              addMenuItem(menu, Podcast27916.CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
            }              
          }
        }
  
        // Rewind appears once the seek bar is past 0 ms, whether that position comes from the
        // player or from saved progress.
        if (seekBar != null && seekBar.getProgress() > 0)
        {
          addMenuItem(menu, Podcast27916.CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
        }
        
        // audioCacheService is non-null inside this block, so the cache check can be called
        // directly.
        if (audioCacheService.isCached(getCurrentFileUri()))
        {
          addMenuItem(menu, Podcast27916.CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);        
        }
      }
    }
  }
  
  /**
   * Inflates the options menu and keeps the items whose visibility changes later.
   * onPrepareOptionsMenu and the update methods toggle them.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // When sharing is enabled, the share item is always shown in the action bar with the share
    // icon. Otherwise it is removed from the menu.
    if (shareEnabled)
    {      
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {      
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        if (shareItem != null)
        {    
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);                    
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  protected void onDestroy() 
  {
    super.onDestroy();
  }

  /**
   * Reuses this activity for a new episode request. setIntent makes later getIntent calls in
   * onStart see the new TRACK_INDEX.
   */
  @Override
  protected void onNewIntent(Intent intent)
  { 
    if (intent != null)
    {
      setIntent(intent);
      
      // A playlist from the manager replaces the current one. A null result keeps the existing
      // playlist.
      Playlist managerPlaylist = Podcast27916_PlaylistManager.getPlaylist();
      if (managerPlaylist != null)
      {
        playlist = managerPlaylist;
      }
      
      // A missing TRACK_INDEX gives -1, which leaves the shown track unchanged.
      int trackToShow = intent.getIntExtra("TRACK_INDEX", -1);
      if (trackToShow != -1)
      {
        showTrack(trackToShow);
      }
    }
  }  

  /**
   * Handles the toolbar menu. Download, stop, rewind and delete repeat the context-menu behavior,
   * and a download started here never plays automatically.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = true;
    
    switch (item.getItemId())
    {
      case R.id.download:
        if (audioCacheService == null)
        {
          Intent intent = new Intent("com.ElraVia.RobertBarron.AudioCache.action.DOWNLOAD", 
                                     null, 
                                     getApplicationContext(), 
                                     AudioCacheService.class);

          intent.putExtra("com.ElraVia.RobertBarron.extra.FROM_URI", getCurrentFileUri());
          intent.putExtra("com.ElraVia.RobertBarron.extra.AUTOPLAY", false);
          startService(intent);          
        }
        else
        {
          audioCacheService.download(getCurrentFileUri(), false, false);
        }
        break;
        
      case R.id.cancel_download:
        if (audioCacheService != null)
        {
          audioCacheService.cancelDownload(getCurrentFileUri());          
        }
        break;
        
      // Opens PodcastPreferences. The play mode chosen there is read again in the next onStart.
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        break;
    
    case R.id.stop:
      if (isPlaylistActive())
      {
        startService(new Intent("com.ElraVia.RobertBarron.audio.action.STOP", 
                                null, 
                                getApplicationContext(), 
                                AudioService.class));
      }
        break;
        
      // Same rewind as in the context menu: the service seeks to 0, the saved position of the
      // playlist's current item is cleared, and the seek bar resets only for the active track.
      case R.id.rewind:
        if (isPlaylistActive())
        {
          audioService.seekTo(0);
          
          if (audioCacheService != null && playlist != null)
          {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem!= null)
            {
              audioCacheService.setPosition(currentItem.uri, 0);
            }
          }
      
          if (getSeekBar() != null && isCurrentTrackActive())
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }              
        }        
        break;
    // Jumps to the playlist's current index. A toast explains when there is no current track
    // (index -1) or no playlist.
    case R.id.goto_current_track:
      if (playlist != null)
      {
        int currentTrack = playlist.getCurrentIndex();
        if (currentTrack != -1)
        {
          showTrack(currentTrack);  
        }
        else
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }        
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
      
    // Builds the share text as title, an optional parenthesized detail, and the URI. For example,
    // title "Ep 5" with artist "Host", no album and a parseable date gives "Ep 5 (Host, <formatted
    // date>) <uri>". With no artist, album or date the text is "Ep 5 <uri>". The result fills the
    // listening_to string.
    case R.id.share:
      {
        String songToShare = "";
        
        String title = getTitle().toString();
        
        if (playlist != null)
        {        
          AudioItem shownItem = playlist.getItem(trackIndex);
          if (shownItem != null)
          {
            songToShare = shownItem.title;
            
            String artist = shownItem.artist;
            String album = shownItem.album;
            String releaseDate = shownItem.date;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveDate = releaseDate != null && releaseDate.length() > 0;
            // Inside the parentheses, the artist comes first, then the album, then the date,
            // joined by ", ". The album or the date leads only when the entries before it are
            // empty.
            if (haveArtist || haveAlbum || haveDate)
            {
              songToShare += " (";
              
              if (haveArtist)
              {
                songToShare += artist;
                
                if (haveAlbum)
                {
                  songToShare += ", " + album;
                }
                
                // A date that DateParser cannot parse is left out of the text rather than shown
                // raw.
                if (haveDate)
                {
                  Date date = DateParser.parse(releaseDate);
                  
                  if (date != null)
                  {
                    songToShare += ", " + DateUtils.formatDateTime(this, 
                                                                   date.getTime(), 
                                                                   DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              }
              else if (haveAlbum)
              {
                songToShare += album;

                if (haveDate)
                {
                  Date date = DateParser.parse(releaseDate);
                  
                  if (date != null)
                  {
                    songToShare += ", " + DateUtils.formatDateTime(this, 
                                                                   date.getTime(), 
                                                                   DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              }
              else if (haveDate)
              {
                Date date = DateParser.parse(releaseDate);
                if (date != null)
                {
                  songToShare += DateUtils.formatDateTime(this, 
                                                          date.getTime(), 
                                                          DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }            
              }
              
              songToShare += ")";
            }
            
            songToShare += " ";
            songToShare += shownItem.uri;
          }
        }
        else
        {
          // Without a playlist, the activity title is shared instead of episode details.
          songToShare = title;
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, songToShare));
        startActivity(intent);
      }
      break;
      
    // Same delete path as the context menu: a direct call when the cache service is bound,
    // otherwise a DELETE intent.
    case R.id.delete:
      if (audioCacheService == null)
      {
        Intent intent = new Intent("com.ElraVia.RobertBarron.AudioCache.action.DELETE", 
                                   null, 
                                   getApplicationContext(), 
                                   AudioCacheService.class);  
  
        intent.putExtra("com.ElraVia.RobertBarron.extra.FROM_URI", getCurrentFileUri());
        startService(intent);          
      }
      else
      {
        audioCacheService.deleteItem(getCurrentFileUri());
      }
      break;
      
    default:
      result = super.onOptionsItemSelected(item);
    }
    
    return result;
  }
  
  @Override
  protected void onPause() 
  {
    super.onPause();
  }
  
  /**
   * Refreshes item visibility each time the menu is about to be shown. The hooks here compute the
   * same conditions as updateGotoTrackItem and updateDownloadMenuItems.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {    
    if (gotoTrackItem != null)
    {
      if (playlist != null && audioService != null)
      {
        boolean active = playlist.sameAs(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        // For example, when the service plays track 3 of this playlist and the screen shows track
        // 1, the goto item appears. It is hidden when there is no current track (-1) or when the
        // current track is already shown.
        gotoTrackItem.setVisible(active &&
                                 currentTrack != -1 && currentTrack != trackIndex);
      }
      else
      {
        gotoTrackItem.setVisible(false);
      }
    }
    
    // Download, cancel and delete are hidden together when downloads are disabled, the cache
    // service is unbound or there is no playlist.
    if (downloadsEnabled && audioCacheService != null && playlist != null)
    {
    	String fileUri = getCurrentFileUri();
    	
    	AudioItem item = playlist.getItem(trackIndex);
      boolean canDownload = (item != null && item.isRemote() && !audioCacheService.isCached(fileUri));
    	
      if (downloadItem != null)
      {
        downloadItem.setVisible(canDownload && isStreamable(fileUri));
      }    		
  	
      if (cancelDownloadItem != null)
      {
        // Cancel shows for a remote, uncached episode that is QUEUED or DOWNLOADING.
        cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileUri));
      }    		
  	
  		if (deleteItem != null)
  		{		
  			// Delete requires a remote item whose copy is already cached.
  			deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileUri()));  			
  		}  		
    }
    else
    {
      if (downloadItem != null)
      {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null)
      {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null)
      {
        deleteItem.setVisible(false);
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) 
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() 
  {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    // Written after the base state so that onCreate can restore the track from the same bundle.
    savedInstanceState.putInt("Track", trackIndex);    
  }    
  
  /**
   * Each visible period loads the playlist, shows the track, reads the play mode, binds both
   * services, registers the receivers and syncs the controls. Showing the track here sets
   * trackIndex before the connection callbacks, which read it, run.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    
    if (playlist == null)
    {
      playlist = Podcast27916_PlaylistManager.getPlaylist();
      playlist = Podcast27916_PlaylistManager.getPlaylist();
    }
    
    if (playlist != null)
    {
      // A trackIndex kept from before the stop, or restored in onCreate, takes priority over the
      // intent's TRACK_INDEX.
      if (trackIndex != -1) 
      {
        showTrack(trackIndex);
      } 
      else
      {
        Intent intent = getIntent();
        
        if (intent != null)
        {
          int trackToShow = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackToShow != -1)
          {
            showTrack(trackToShow);
          }
        }
      }
    }
    
    // Re-read on every start, so a change made in PodcastPreferences applies when the user
    // returns.
    playMode = PodcastPreferences.getDefaultPlayMode(this);

    // Binds only when neither bound nor pending. BIND_AUTO_CREATE creates the service if it is not
    // running, and audioConnection receives it asynchronously.
    if (!audioBound && !audioBindRequested)
    {
      audioBindRequested = true;      
      Intent startIntent = new Intent("com.ElraVia.RobertBarron.audio.action.START", 
                                      null, 
                                      getApplicationContext(), 
                                      AudioService.class);
      
      // The same player type goes on every PLAY intent and into audioService.playerType.
      // AudioServiceReceiver ignores state broadcasts carrying any other value.
      startIntent.putExtra("com.ElraVia.RobertBarron.extra.PLAYER_TYPE", Podcast27916.PLAYER_AUDIO_TRACK);  
      
      bindService(startIntent,
                  this.audioConnection, 
                  Context.BIND_AUTO_CREATE);
    } 
    
    // The cache service is bound the same way. cacheConnection loads this screen's cache file once
    // it connects.
    if (!cacheBound && !cacheBindRequested)
    {
      cacheBindRequested = true;      
      Intent startIntent = new Intent("com.ElraVia.RobertBarron.AudioCache.action.START", 
                                      null, 
                                      getApplicationContext(), 
                                      AudioCacheService.class);
            
      bindService(startIntent, 
                  this.cacheConnection, 
                  Context.BIND_AUTO_CREATE);
    } 
    
    // Each receiver is created and registered only while its field is null. onStop unregisters it
    // and nulls the field, so a receiver is never registered twice.
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ElraVia.RobertBarron.broadcast.STATE_CHANGED");
      filter.addAction("com.ElraVia.RobertBarron.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ElraVia.RobertBarron.broadcast.POSITION_CHANGED"); 
      filter.addAction("com.ElraVia.RobertBarron.broadcast.TRACK_CHANGED"); 
      filter.addAction("com.ElraVia.RobertBarron.broadcast.ERROR"); 
      // Adds CATEGORY_DEFAULT to the filter, so broadcasts sent with that category also match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();

      if (audioReceiver != null)
      {
        registerReceiver(audioReceiver, filter);                      
      } 
    }    
    
    if (downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ElraVia.RobertBarron.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.ElraVia.RobertBarron.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.ElraVia.RobertBarron.FileDownloader.broadcast.CANCELLED"); 
      filter.addAction("com.ElraVia.RobertBarron.FileDownloader.broadcast.ERROR"); 
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();

      if (downloaderReceiver != null)
      {
        registerReceiver(downloaderReceiver, filter);                      
      } 
    }
     
    if (cacheReceiver == null)
    {      
      IntentFilter filter = new IntentFilter("com.ElraVia.RobertBarron.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.ElraVia.RobertBarron.AudioCache.broadcast.LOADED");
      filter.addAction("com.ElraVia.RobertBarron.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.ElraVia.RobertBarron.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.ElraVia.RobertBarron.AudioCache.broadcast.ALREADY_IN_CACHE"); 
      filter.addAction("com.ElraVia.RobertBarron.AudioCache.broadcast.DELETED");                  
      filter.addAction("com.ElraVia.RobertBarron.AudioCache.broadcast.CANCELLED"); 
      filter.addAction("com.ElraVia.RobertBarron.AudioCache.broadcast.ERROR"); 
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();

      if (cacheReceiver != null)
      {
        registerReceiver(cacheReceiver, filter);                      
      } 
    }
    
    // Refreshes the seek bar from the saved state. The player-dependent part runs again from
    // audioConnection after the bind completes.
    syncWithService();
  }
  
  /**
   * Persists the cache to "Podcast27916_cache.dat", the same file cacheConnection requests on
   * connect. It then unbinds both services, unregisters the receivers and drops the cached views,
   * so the next onStart rebuilds all of it.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    
    // Save the cache state
    if (audioCacheService != null)
    {
      // Without a bound service, the save is sent as a SAVE_CACHE intent that carries the same
      // file name.
      audioCacheService.saveCache("Podcast27916_cache.dat");      
    }
    else
    {
      Intent intent = new Intent("com.ElraVia.RobertBarron.AudioCache.action.SAVE_CACHE", 
                                 null, 
                                 getApplicationContext(), 
                                 AudioCacheService.class);    
      intent.putExtra("com.ElraVia.RobertBarron.extra.FILENAME", "Podcast27916_cache.dat");
      startService(intent);                  
    }    

    // The requested flags are cleared together with the bound flags, so the next onStart binds
    // again.
    if (audioBound)
    {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
      audioService = null;
    }
    
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }
    
    if (audioReceiver != null)
    {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }    
 
    if (downloaderReceiver != null)
    {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }    
    
    if (cacheReceiver != null)
    {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }    
    
    // The layout can be rebuilt before the next start, so these views are looked up again rather
    // than reused.
    statusView = null;
    seekBar = null;    
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // -1 means no swatch color, and the backgrounds keep their layout colors. The text color is
    // still passed on, where -1 selects the theme color.
    if (swatchColor != -1)
    {
      this.swatchColor = swatchColor;
      
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(this.swatchColor);        
      }      

      LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
      if (header != null)
      {
        header.setBackgroundColor(this.swatchColor);        
      }      
    }   
    
    applyColors(textColor);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);   
  }

  /**
   * Adds the entry only if no item with that id is present, so a repeated call leaves a single
   * entry.
   */
  private static void addMenuItem(ContextMenu menu, 
                                  int item, 
                                  int resourceId)
  {
    if (menu.findItem(item) == null)
    {
      menu.add(Menu.NONE, item, Menu.NONE, resourceId);    	
    }
  }
  
  /**
   * Chooses the tint and applies it to the controls and header texts. The buttons are looked up
   * fresh here rather than through the cached fields.
   */
  private void applyColors(int textColor)
  {
    if (textColor == -1)
    {
      int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      // A zero result means the attribute did not resolve, and the previous tintColor is kept.
      if (toolbarTheme != 0)
      {
        tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                                                                         toolbarTheme));
      }
    }
    else
    {
      tintColor = textColor;
    }
  
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null)
    {
      // SRC_IN keeps the icon's shape and alpha and replaces its color with the tint.
      playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);           
    }        
    
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);           
    }        
    
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null)
    {
      currentTime.setTextColor(tintColor);           
    } 
    
    TextView status = (TextView)findViewById(R.id.status_text);
    if (status != null)
    {
      status.setTextColor(tintColor);           
    } 
    
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null)
    {
      totalTime.setTextColor(tintColor);           
    } 
    
    TextView trackText = (TextView)findViewById(R.id.track_text);
    if (trackText != null)
    {
      trackText.setTextColor(tintColor);           
    }
    
    TextView dateText = (TextView)findViewById(R.id.date_text);
    if (dateText != null)
    {
      dateText.setTextColor(tintColor);           
    }     
  }

  /**
   * Receives broadcast messages from the AudioService
   */
  public class AudioServiceReceiver extends BroadcastReceiver 
  { 
    /**
     * Routes AudioService broadcasts by action. Each branch first checks that the broadcast
     * concerns this playlist or the shown file.
     */
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      String action = intent.getAction();
      
      if ("com.ElraVia.RobertBarron.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.ElraVia.RobertBarron.extra.STATE");
        int playerType = intent.getIntExtra("com.ElraVia.RobertBarron.extra.PLAYER_TYPE", 0);
        // A state change applies only to this player type and only when the playlist's current
        // item, which must be the shown track, matches the broadcast item. Any other state change
        // resets this screen's controls to idle.
        AudioItem currentItem = intent.getParcelableExtra("com.ElraVia.RobertBarron.extra.CURRENT_ITEM");
        
        // Only update if we're the podcast player and the current track is 
        // the one that this activity is displaying.
        if (playerType == Podcast27916.PLAYER_AUDIO_TRACK && 
            playlist != null && 
            currentItem != null && 
            playlist.getCurrentIndex() == trackIndex && 
            AudioItem.sameTrack(currentItem, playlist.getCurrentItem()))
        {            
          // Enum.valueOf throws on a null or unknown state name, so the service must send a
          // PlaybackState constant name.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          // The pause button shows only in the Playing state. Paused, Stopped and Preparing all
          // show play.
          updatePlayPauseButtons((playbackState == AudioService.PlaybackState.Playing));
          
          if (playbackState == AudioService.PlaybackState.Playing)
          {                      
            syncWithService();
            stopBlinking();
            // getCacheStatus falls back to PLAYING when the cache has no entry (NONE) or is
            // unbound, so a streamed or downloaded state from the cache wins over the generic
            // label.
            setStatusText(getCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));              
          }
          else if (playbackState == AudioService.PlaybackState.Paused)
          {
            // While paused, the current time blinks and the status reads PAUSED.
            startBlinking();
            setStatusText(CacheItem.CacheState.PAUSED);
          } 
          else if (playbackState == AudioService.PlaybackState.Stopped)
          {              
            // Stopped rewinds the display to 0:00. With no cache entry the fallback is STOPPED,
            // which setStatusText shows as empty text.
            resetProgress();
            stopBlinking();
            setStatusText(getCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
          } 
          else if (playbackState == AudioService.PlaybackState.Preparing)
          {              
            // "Buffering" is shown only for a remote item with no cached copy, since a local or
            // cached file needs no network buffering.
            stopBlinking();

            if (playlist != null)
            {
              AudioItem item = playlist.getItem(trackIndex);
              if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri)))
              {
                setStatusMessage(getString(R.string.buffering));                                
              }
            }
          }
          
          // Once playback starts, the goto-track item is rechecked because the service's current
          // index may now differ.
          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
          {   
            updateGotoTrackItem();
          }
        }
        else
        {
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();
        }
      }
      else if ("com.ElraVia.RobertBarron.broadcast.POSITION_CHANGED".equals(action))
      { 
        // Position updates apply only to the shown file, and isCurrentFile rejects null or empty
        // URIs.
        String uriString = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FILE");
        
        if (isCurrentFile(uriString))
        {    
          // The position is in milliseconds, the same unit as the seek bar maximum set from
          // getDuration or from duration × 1000.
          int pos = intent.getIntExtra("com.ElraVia.RobertBarron.extra.SEEK_POSITION", 0);
          
          if (getSeekBar() != null)
          {
            seekBar.setProgress(pos);
            setCurrentTimeText(FormatUtils.formatMillis(pos));             
          }
          
          // Stores the position against the URI in the cache service.
          if (audioCacheService != null)
          {
            audioCacheService.setPosition(uriString, pos);            
          }
        }
      }
      else if ("com.ElraVia.RobertBarron.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      { 
        // Nothing to do
      }
      else if ("com.ElraVia.RobertBarron.broadcast.TRACK_CHANGED".equals(action))
      { 
        int newTrackIndex = intent.getIntExtra("com.ElraVia.RobertBarron.extra.TRACK_INDEX", -1);
        // The screen follows the service to its new track only when the service plays this
        // playlist and the index differs, so the same track is not redrawn.
        if (newTrackIndex != trackIndex && isPlaylistActive())
        {
          showTrack(newTrackIndex);                       
        }
      }  
      else if ("com.ElraVia.RobertBarron.broadcast.ERROR".equals(action))
      { 
        // An error broadcast is shown only while this screen is bound to the player.
        if (audioService != null)
        {
          setStatusText(CacheItem.CacheState.ERROR);                       
        }        
      }  
    } 
  }
  
  /**
   * Receives broadcast messages from the FileDownloader
   */
  public class FileDownloaderReceiver extends BroadcastReceiver 
  { 
    /**
     * Handles progress, cancel and error broadcasts from the file downloader, and each is ignored
     * unless its FROM_URI is the shown episode.
     */
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      String action = intent.getAction();
      
      if ("com.ElraVia.RobertBarron.FileDownloader.broadcast.PROGRESS".equals(action))
      {        
        String fromUri = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FROM_URI");        
        if (fromUri != null && fromUri.length() > 0)
        {          
          if (fromUri.equals(getCurrentFileUri()))
          {
            long bytesDownloaded = intent.getLongExtra("com.ElraVia.RobertBarron.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.ElraVia.RobertBarron.extra.TOTAL_BYTES", 0);
    
            // With a known total, the status reads "x of y" and the progress bar is filled. When
            // the total is 0 (unknown), only the downloaded size is shown and the bar is left
            // alone.
            if (totalBytes > 0)
            {
              setStatusMessage(FormatUtils.formatProgress(context, 
                                                          bytesDownloaded, 
                                                          totalBytes, 
                                                          context.getString(R.string.downloading_x_of_y_bytesize)));

              // ProgressBar takes int values, so both byte counts go through the same
              // FormatUtils.toProgressUnits conversion and stay on one scale.
              int bytesDownloadSofar = FormatUtils.toProgressUnits(bytesDownloaded);
              int bytesTotal = FormatUtils.toProgressUnits(totalBytes);
              
              if (downloadProgress == null)
              {
                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
              }
                              
              if (downloadProgress != null)
              {
                downloadProgress.setMax(bytesTotal);
                downloadProgress.setProgress(bytesDownloadSofar);                  
                // The bar hides itself once the downloaded units reach the total.
                downloadProgress.setVisibility(bytesDownloadSofar < bytesTotal ? View.VISIBLE : View.GONE);
              }                            
            }
            else
            {
              setStatusMessage(FormatUtils.formatSize(context, 
                                                      bytesDownloaded, 
                                                      context.getString(R.string.downloading_x_bytesize)));              
            }
            
            // The download-related menu items are refreshed after each progress broadcast.
            updateDownloadMenuItems();
          }
        }        
      }
      else if ("com.ElraVia.RobertBarron.FileDownloader.broadcast.CANCELLED".equals(action))
      { 
        // A cancelled download clears the bar and restores the menu items so that Download can be
        // offered again.
        String fromUri = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FROM_URI");        
        if (fromUri != null && fromUri.length() > 0)
        {      
          if (fromUri.equals(getCurrentFileUri()))
          {     
            setStatusText(CacheItem.CacheState.CANCELLED);
            
            if (downloadProgress == null)
            {
              downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
            }
            
            if (downloadProgress != null)
            {
              downloadProgress.setVisibility(View.GONE);  
            }
            
            updateDownloadMenuItems();
          }
        }
      }  
      else if ("com.ElraVia.RobertBarron.FileDownloader.broadcast.ERROR".equals(action))
      { 
        String fromUri = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FROM_URI");        
        if (fromUri != null && fromUri.length() > 0)
        {      
          if (fromUri.equals(getCurrentFileUri()))
          {     
            // A non-empty error message from the service is shown inside error_message. Otherwise
            // the generic ERROR label is used.
            String statusFromIntent = intent.getStringExtra("com.ElraVia.RobertBarron.extra.ERROR_MESSAGE");
            if (statusFromIntent != null && statusFromIntent.length() > 0)
            {
              setStatusMessage(context.getString(R.string.error_message, statusFromIntent));                                    
            }
            else
            {              
              setStatusText(CacheItem.CacheState.ERROR);
            }
            
            if (downloadProgress == null)
            {
              downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
            }
            
            if (downloadProgress != null)
            {
              downloadProgress.setVisibility(View.GONE);  
            }       
            
            updateDownloadMenuItems();
          }
        }
      }  
    }
  }
  
  /**
   * Receives broadcast messages from the AudioCacheService
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver 
  { 
    /**
     * Handles cache-service broadcasts. Each is filtered by this screen's cache file name or by
     * the shown episode's URI before anything changes.
     */
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      String action = intent.getAction();
   
      // LOADED arrives after requestCache has read the file. Only this screen's file name triggers
      // a menu refresh, since cached states may have changed.
      if ("com.ElraVia.RobertBarron.AudioCache.broadcast.LOADED".equals(action))
      {        
        String cacheFile = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FILENAME");        
        if (cacheFile != null && cacheFile.equals("Podcast27916_cache.dat"))
        {
          updateDownloadMenuItems();
        }
      }
      else if ("com.ElraVia.RobertBarron.AudioCache.broadcast.DOWNLOADING".equals(action))
      {                
        // DOWNLOADING only refreshes the menu, which swaps Download for Cancel.
        String fromUri = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0)
        {          
          if (fromUri.equals(getCurrentFileUri()))
          {
            updateDownloadMenuItems();
          }
        }        
      }
      else if ("com.ElraVia.RobertBarron.AudioCache.broadcast.DOWNLOADED".equals(action) ||
               "com.ElraVia.RobertBarron.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {        
        // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the copy is now available locally, so
        // the progress bar hides and the menu shows Delete.
        String fromUri = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FROM_URI");        
        if (fromUri != null && fromUri.length() > 0)
        {      
          if (fromUri.equals(getCurrentFileUri()))
          {
            if (downloadProgress == null)
            {
              downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
            }
            
            if (downloadProgress != null)
            {
              downloadProgress.setVisibility(View.GONE);  
            } 
            
            updateDownloadMenuItems();

            // AUTOPLAY is read from the broadcast and decides between playing now and only marking
            // the episode downloaded.
            boolean autoPlay = intent.getBooleanExtra("com.ElraVia.RobertBarron.extra.AUTOPLAY", false);
                       
            if (autoPlay)
            {                                  
              Intent playIntent = new Intent("com.ElraVia.RobertBarron.audio.action.PLAY", 
                                          null, 
                                          getApplicationContext(), 
                                          AudioService.class);                          
     
              setStatusText(CacheItem.CacheState.PLAYING);
              
              if (fromUri != null && audioCacheService != null && playlist != null)
              {
                // The status is recorded at the player's position when the player is bound,
                // otherwise without a position. For example, with the player at 42000 ms this
                // calls setItemStatusAt(uri, 42000, PLAYING).
                int trackPosition = audioService != null ? audioService.getPosition() : -1;
                if (trackPosition != -1)
                {
                  audioCacheService.setItemStatusAt(fromUri, trackPosition, CacheItem.CacheState.PLAYING);
                }
                else
                {
                  audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);                      
                }
              }              
   
              // The PLAY intent names the shown track, so the service plays the episode that just
              // finished downloading.
              playIntent.putExtra("com.ElraVia.RobertBarron.extra.TRACK_INDEX", trackIndex);                  
              playIntent.putExtra("com.ElraVia.RobertBarron.extra.PLAYER_TYPE", Podcast27916.PLAYER_AUDIO_TRACK);  
              
              // Starts the service and binds to it if needed, so the new state reaches this
              // screen.
              startAndBindService(playIntent);
            }
            else
            {           
              setStatusText(CacheItem.CacheState.DOWNLOADED);
              
              if (fromUri != null && audioCacheService != null && playlist != null)
              {
                // Same position-or-plain choice as the autoplay branch, recording DOWNLOADED
                // instead.
                int pos = audioService != null ? audioService.getPosition() : -1;
                if (pos != -1)
                {
                  audioCacheService.setItemStatusAt(fromUri, pos, CacheItem.CacheState.DOWNLOADED);
                }
                else
                {
                  audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);                      
                }
              }              
            }
          }
        }        
      }
      else if ("com.ElraVia.RobertBarron.AudioCache.broadcast.DELETED".equals(action))
      { 
        // After a deletion, "deleted" shows at once, together with a toast, and the normal status
        // returns 4500 ms later.
        String fromUri = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FROM_URI");        
        if (fromUri != null && fromUri.length() > 0)
        {      
          if (fromUri.equals(getCurrentFileUri()))
          {     
            setStatusMessage(context.getString(R.string.status_deleted));
            
            if (uiHandler != null)
            {
              // The runnable reads audioService and audioCacheService when it runs, not when it is
              // posted, so it uses whatever is bound at that moment. With neither bound, it only
              // hides the download items.
              uiHandler.postDelayed(new Runnable()
              {
                @Override
                public void run()
                {
                  // Player state wins over cache state: playing or paused is shown first, and the
                  // cache status is used only otherwise.
                  if (audioService != null)
                  {
                    if (audioService.isPlaying())
                    {
                      setStatusText(CacheItem.CacheState.PLAYING);
                    }
                    else if (audioService.isPaused())
                    {
                      setStatusText(CacheItem.CacheState.PAUSED);                    
                    }
                    else if (audioCacheService != null)
                    {
                      setStatusText(audioCacheService.getStatus(getCurrentFileUri()));                                              
                    }
                  }
                  else if (audioCacheService != null)
                  {
                    setStatusText(audioCacheService.getStatus(getCurrentFileUri()));                      
                  }
                  
                  updateDownloadMenuItems();
                }                      
              }, 4500L); 
            }
            
            Toast.makeText(Podcast27916_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("com.ElraVia.RobertBarron.AudioCache.broadcast.CANCELLED".equals(action))
      { 
        // A cache-side cancel shows CANCELLED and refreshes the menu. The progress bar is left to
        // the downloader's own CANCELLED broadcast.
        String fromUri = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FROM_URI");        
        if (fromUri != null && fromUri.length() > 0)
        {      
          if (fromUri.equals(getCurrentFileUri()))
          {     
            setStatusText(CacheItem.CacheState.CANCELLED);
            
            updateDownloadMenuItems();
          }
        }
      }  
      else if ("com.ElraVia.RobertBarron.AudioCache.broadcast.ERROR".equals(action))
      { 
        String fromUri = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FROM_URI");        
        if (fromUri != null && fromUri.length() > 0)
        {      
          if (fromUri.equals(getCurrentFileUri()))
          {     
            String statusFromIntent = intent.getStringExtra("com.ElraVia.RobertBarron.extra.ERROR_MESSAGE");
            if (statusFromIntent != null && statusFromIntent.length() > 0)
            {
              setStatusMessage(context.getString(R.string.error_message, statusFromIntent));                                    
            }
            else
            {              
              setStatusText(CacheItem.CacheState.ERROR);
            }
            
            updateDownloadMenuItems();
          }
        }
      } 
      else if ("com.ElraVia.RobertBarron.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      { 
        // STATUS_CHANGE carries its URI in the FILE extra, not in FROM_URI, and STATUS must name a
        // CacheState constant because valueOf throws otherwise.
        String fromUri = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FILE");        
        if (fromUri != null && fromUri.length() > 0)
        {      
          if (fromUri.equals(getCurrentFileUri()))
          {    
            String statusFromIntent = intent.getStringExtra("com.ElraVia.RobertBarron.extra.STATUS");
            if (statusFromIntent != null)
            {
              CacheItem.CacheState newState = CacheItem.CacheState.valueOf(statusFromIntent);                   
              setStatusText(newState);                      
              updateDownloadMenuItems();
            }
          }
        }
      }  
    } 
  }
  
  /**
   * Service connection that defines the relationship with the AudioService
   */ 
  private ServiceConnection audioConnection = new ServiceConnection() 
  {
    // Takes the service from the binder, marks it bound and syncs the controls, then reconciles
    // playlists. An equal playlist is replaced by the service's instance. Ours is handed over when
    // the service has none, or when it holds another list and is idle. A busy service is left
    // alone.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) 
    { 
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
    
      // When serviceRef yields null, nothing is marked bound, and audioService stays null for the
      // null checks elsewhere.
      if (audioService != null)
      {
        audioBound = true;
        syncWithService();
        
        if (playlist != null)
        {
          // A null or empty service playlist counts as nothing loaded, and ours is handed over
          // without a busy check.
          Playlist serviceList = audioService.getPlaylist();
            
          if (serviceList != null && 
              serviceList.size() != 0)
          {
            // Use service's playlist instead of this activity's if
            // the two match.
            if (playlist.sameAs(serviceList))
            {
              playlist = serviceList;
            }
            else
            {
              // If service is busy, leave it alone
              if ((serviceList.status != AudioService.PlaybackState.Preparing) && 
                  (serviceList.status != AudioService.PlaybackState.Playing) &&
                  (serviceList.status != AudioService.PlaybackState.Paused))
              {
                // Otherwise hand our playlist to the service
                audioService.setPlaylist(playlist);
                audioService.playerType = Podcast27916.PLAYER_AUDIO_TRACK;
              }
            }
          }
          else
          {              
            // Hand our playlist to the service
            audioService.setPlaylist(playlist);
            audioService.playerType = Podcast27916.PLAYER_AUDIO_TRACK;
          }
           
          // The playlist may have changed, so the menu is rebuilt and the goto and download items
          // are re-evaluated.
          supportInvalidateOptionsMenu(); 
   
          // If we have an active playlist and were paused return
          // it to the paused state and start blinking.
          if (audioService != null && 
              playlist.getCurrentIndex() == trackIndex && 
              audioService.playbackState == AudioService.PlaybackState.Paused)
          {
            // Blinking resumes only when the paused service item is the same track as the one
            // shown.
            AudioItem currentTrack = playlist.getCurrentItem();
             
            if (AudioItem.sameTrack(currentTrack, audioService.getCurrentItem())) 
            {
              startBlinking();
            }
          }
        }
        else
        {
          // See if there's an active playlist
          Playlist serviceList = audioService.getPlaylist();
          
          // Without a local playlist, the service's list is adopted only when it is non-empty and
          // was started by this player type.
          if (serviceList != null &&
              serviceList.size() > 0 &&
              audioService.getPlayerType() == Podcast27916.PLAYER_AUDIO_TRACK)
          {
            // Check that the podcast player was started for this activity
            String activityClassName = getClass().getName();
            // The owner must be this class by exact name, or its ownerName must appear in this
            // class name. Then the display jumps to the service's current track.
            if (activityClassName.equals(serviceList.ownerClassName) || activityClassName.contains(serviceList.ownerName))
            {
              // If so, update the display with the current track
              playlist = serviceList;              
              showTrack(playlist.getCurrentIndex());              
            }
          }
        }
      }
    }
    
    // The system calls this when the service connection is lost. Dropping the reference makes
    // every player call elsewhere skip.
    @Override
    public void onServiceDisconnected(ComponentName name) 
    {
      audioBound = false;
      audioService = null;
    }
  };
    
  /**
   * Service connection that defines the relationship with the AudioCacheService
   */ 
  private ServiceConnection cacheConnection = new ServiceConnection() 
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) 
    { 
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceRef.get();
    
      // Unlike the audio connection, the cache binding is marked bound even when serviceRef yields
      // null.
      cacheBound = true;
            
      if (audioCacheService != null)
      {
        // Load cache file, if it exists
        audioCacheService.requestCache("Podcast27916_cache.dat");
        
        // If we have a playlist, display this
        if (playlist != null)
        {
          // The shown episode gets its cache status. Its saved position is restored only when the
          // service is not playing this playlist at this track.
          AudioItem item = playlist.getItem(trackIndex);    
          if (item != null)
          {
            updateCacheStatus(item.uri);
            
            boolean resumePlaying = false;
            
            if (audioService != null)
            {
              // When the service is playing our playlist at the shown track, syncWithService
              // supplies the live position, and the saved one would be stale.
              Playlist serviceList = playlist.sameAs(audioService.getPlaylist()) ? playlist : null;
              
              // If the player is active and is playing our track then get
              // the track position from the audio service otherwise get 
              // it from the cache.              
              resumePlaying = (serviceList != null && audioService.currentTrack == trackIndex);              
            }

            if (!resumePlaying)
            {            
              restoreSavedProgress(item.uri); 
            }
          }
    
          // Cache states are now available, so the menu items are re-evaluated.
          updateDownloadMenuItems();
        }
      }
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) 
    {
      cacheBound = false;
      audioCacheService = null;
    }
  };  

  /**
   * The play button and the idle button area start the shown track in the preferred mode.
   */
  private final class PlayClickListener implements View.OnClickListener
  {
    @Override
    public final void onClick(View view)
    {
      playTrack(playMode);    
      getActivityTitleForAnalytics();
    } 
  }
  
  /**
   * Pauses only when this screen's track is the one playing. Otherwise the click does nothing.
   */
  private final class PauseClickListener implements View.OnClickListener
  {
    @Override
    public final void onClick(View view)
    {
      pausePlayback();
    } 
  }

  /**
   * Listeners that determine what happens when the play and pause buttons are clicked
   */ 
  private PlayClickListener playClickListener = new PlayClickListener();   
  /**
   * updatePlayPauseButtons switches buttonsView between these two instances, so the whole button
   * area acts as play or pause.
   */
  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Returns the seek bar from the view, if it's available.
   */
  private SeekBar getSeekBar()
  {
    // Looked up again after onStop has cleared the field. Returns null when the layout has no seek
    // bar.
    if (seekBar == null)
    {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }    
    
    return seekBar;
  }
  
  /**
   * The current seek position in milliseconds, or 0 without a seek bar. playTrack sends it as
   * SEEK_TO, so playback starts where the bar shows.
   */
  private int getSeekPosition()
  {
    return getSeekBar() != null ? seekBar.getProgress() : 0;
  }
  
  /**
   * Gives the cache state, with NONE or an unbound service replaced by the caller's default. For
   * example, getCacheStatus(uri, PLAYING) returns PLAYING for an untracked stream and DOWNLOADED
   * for a stored copy.
   */
  private CacheItem.CacheState getCacheStatus(String fromUri, CacheItem.CacheState defaultState)
  {
    CacheItem.CacheState result = audioCacheService != null ? audioCacheService.getStatus(fromUri) : CacheItem.CacheState.NONE;
    
    if (result == CacheItem.CacheState.NONE)
    {
      result = defaultState;
    }
    
    return result;
  }
  
  private String getCurrentFileUri()
  {
    // Returns an empty string without a playlist or a shown track. The receivers require non-empty
    // URIs, so no broadcast matches in that case.
    return playlist != null ? playlist.getUri(trackIndex) : "";
  }

  /**
   * Returns whether the playlist currently being played is ours AND
   * whether the track we're viewing is the one being played.
   */
  private boolean isCurrentTrackActive()
  {
    // True only when the service holds this playlist and its currentTrack field equals the shown
    // index.
    return (audioService != null && playlist != null && 
            playlist.sameAs(audioService.getPlaylist()) && 
            audioService.currentTrack == trackIndex);
  }
  
  /**
   * True when the service holds this playlist, whichever track it is on.
   */
  private boolean isPlaylistActive()
  {
    return (audioService != null &&
            playlist != null && 
            playlist.sameAs(audioService.getPlaylist()));
  }
  
  /**
   * Null and empty URIs never match, so broadcasts without a file are ignored.
   */
  private boolean isCurrentFile(String uriString)
  {
    return (uriString != null && 
            uriString.length() > 0 && 
            uriString.equals(getCurrentFileUri()));    
  }
  
  /**
   * False without a bound cache service.
   */
  private boolean isQueuedOrDownloading(String fromUri)
  {
    boolean result = false;

    if (audioCacheService != null)
    {
      CacheItem.CacheState cstate = audioCacheService.getStatus(fromUri);
      
      result = (cstate == CacheItem.CacheState.QUEUED || cstate == CacheItem.CacheState.DOWNLOADING); 
    }      
    
    return result;
  }
  
  /**
   * Returns whether the given file is neither queued, downloading, downloaded nor playing.
   */
  private boolean isStreamable(String fileName)
  {
    // False without a bound cache service, which keeps the download entries hidden. PAUSED,
    // STREAMING and NONE count as streamable.
    boolean result = false;
        
    if (audioCacheService != null)
    {
      CacheItem.CacheState cstate = audioCacheService.getStatus(fileName);
       
      if (cstate != CacheItem.CacheState.QUEUED && 
          cstate != CacheItem.CacheState.DOWNLOADING &&
          cstate != CacheItem.CacheState.DOWNLOADED &&
          cstate != CacheItem.CacheState.PLAYING)
      {
        result = true;                 
      }
    }
    
    return result;
  }

  /**
   * Applies the same active-track test as isCurrentTrackActive, then sends PAUSE.
   */
  private void pausePlayback()
  {
    if (audioService != null && playlist != null)
    {
      if (playlist.sameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex)
      {  
        if (audioCacheService != null)
        {         
          // The cache is marked PAUSED before the intent goes out, so cache status reads agree
          // with the paused player.
          audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);                      
        }     
        
        startService(new Intent("com.ElraVia.RobertBarron.audio.action.PAUSE", 
                                null, 
                                getApplicationContext(), 
                                AudioService.class));          
      }
    }
  }
  
  /**
   * Starts the shown track if its index is valid. Local files and assets play directly. A remote
   * episode needs the bound cache service: it plays from cache when cached, streams in STREAM
   * mode, or downloads and then plays. Pending items and empty URIs do nothing.
   */
  private void playTrack(PlayMode mode)
  {            
    if (playlist != null && playlist.isValidIndex(trackIndex))
    {
      // The service gets this playlist and player type before any PLAY intent, so its broadcasts
      // match this screen's STATE_CHANGED filter.
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);     
        audioService.playerType = Podcast27916.PLAYER_AUDIO_TRACK;  
        audioService.setActive(true);
      }
            
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null)
      {
        if (item.isLocalFile() || item.isAsset())
        {          
          Intent intent = new Intent("com.ElraVia.RobertBarron.audio.action.PLAY", 
                                              null, 
                                              getApplicationContext(), 
                                              AudioService.class);
          
          intent.putExtra("com.ElraVia.RobertBarron.extra.TRACK_INDEX", trackIndex);                  
          intent.putExtra("com.ElraVia.RobertBarron.extra.PLAYER_TYPE", Podcast27916.PLAYER_AUDIO_TRACK);

          // For example, a seek bar at 65000 ms sends SEEK_TO 65000, and the same value is stored
          // against the URI in the cache service.
          int seekTo = getSeekPosition();
          
          intent.putExtra("com.ElraVia.RobertBarron.extra.SEEK_TO", seekTo);
          
          if (audioCacheService != null)
          {
            audioCacheService.setPosition(item.uri, seekTo);
          }
          
          // The status is set before the service starts, so the label changes immediately rather
          // than waiting for the first state broadcast.
          setStatusText(CacheItem.CacheState.PLAYING);
          
          startAndBindService(intent);                
        } 
        else if (!item.isPending() && item.isRemote())
        {
          if (audioCacheService != null)
          {
            // A cached copy plays through the same PLAY intent. STREAMING stays on the label if
            // the service is already streaming this very file.
            if (audioCacheService.isCached(item.uri))
            {
              Intent intent = new Intent("com.ElraVia.RobertBarron.audio.action.PLAY", 
                                                  null, 
                                                  getApplicationContext(), 
                                                  AudioService.class);
  
              intent.putExtra("com.ElraVia.RobertBarron.extra.TRACK_INDEX", trackIndex);                  
              intent.putExtra("com.ElraVia.RobertBarron.extra.PLAYER_TYPE", Podcast27916.PLAYER_AUDIO_TRACK);              
              
              int seekTo = getSeekPosition();
              
              intent.putExtra("com.ElraVia.RobertBarron.extra.SEEK_TO", seekTo);              
              
              audioCacheService.setPosition(item.uri, seekTo);
              
              if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
              {                
                setStatusText(CacheItem.CacheState.STREAMING);
              }
              else
              {                
                setStatusText(CacheItem.CacheState.PLAYING);
              }
              
              startAndBindService(intent);
            }
            else
            {
              // Streaming sends PLAY without downloading. The label reads PLAYING only when the
              // service is already playing this file from a local copy.
              if (mode == PlayMode.STREAM)
              {              
                Intent intent = new Intent("com.ElraVia.RobertBarron.audio.action.PLAY", 
                                                    null, 
                                                    getApplicationContext(), 
                                                    AudioService.class);
    
                intent.putExtra("com.ElraVia.RobertBarron.extra.TRACK_INDEX", trackIndex);                  
                intent.putExtra("com.ElraVia.RobertBarron.extra.PLAYER_TYPE", Podcast27916.PLAYER_AUDIO_TRACK);
                
                int seekTo = getSeekPosition();
                intent.putExtra("com.ElraVia.RobertBarron.extra.SEEK_TO", seekTo);              
                
                audioCacheService.setPosition(item.uri, seekTo);
                
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
                {                
                  setStatusText(CacheItem.CacheState.PLAYING);
                }
                else
                {
                  setStatusText(CacheItem.CacheState.STREAMING);
                }
  
                startAndBindService(intent);                
              }
              else if (isStreamable(item.uri))
              {
                // Download then play                
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                  // Downloading needs external storage. Without it, a toast explains why nothing
                  // starts.
                  if (ConnectivityCheck.isExternalStorageAvailable())
                  {                    
                    // The current seek position is recorded against the URI before the download
                    // starts.
                    audioCacheService.setPosition(item.uri, getSeekPosition());
                    
                    // download returning false means the request was not accepted, which is
                    // reported with a toast.
                    if (!audioCacheService.download(url, false, true))
                    {
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                  }
                  else
                  {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          }
          else
          {
            // A remote episode cannot be played while the cache service is unbound, because every
            // remote path checks or updates the cache.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }  
  
  /**
   * Resets the seek bar and the current time text to the start.
   */
  private void resetProgress()
  {
    // Works whether or not the seek bar exists. The time text is reset either way.
    if (seekBar == null)
    {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    
    setCurrentTimeText("0:00");
  }
  
  /**
   * Shows a saved position only when it is above 0. Otherwise the seek bar is left as it is.
   */
  private void restoreSavedProgress(String fromUri)
  {
    if (audioCacheService != null)
    {
      int savedProgress = audioCacheService.getProgress(fromUri);
      if (savedProgress > 0)
      {
        if (getSeekBar() != null)
        {
          seekBar.setProgress(savedProgress);
          setCurrentTimeText(FormatUtils.formatMillis(savedProgress));                            
        }            
      }
    }
  }
  
  /**
   * Both time labels are looked up lazily, and a missing view is skipped silently.
   */
  private void setCurrentTimeText(String time)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    
    if (currentTimeView != null)
    {
      currentTimeView.setText(time);
    } 
  }
  
  private void setTotalTimeText(String time)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    
    if (totalTimeView != null)
    {
      totalTimeView.setText(time);
    } 
  }  
  
  /**
   * Sets the text label identifying the status of the play button.
   * 
   * @param message The new message to display
   */
  private void setStatusMessage(String message)
  {
    // Shows free text such as buffering, download progress or error messages, bypassing the
    // CacheState labels.
    if (statusView == null)
    {
      statusView = (TextView)findViewById(R.id.status_text);
    }
    
    if (statusView != null)
    {
      statusView.setText(message);
    } 
  }
  
  private void setStatusText(CacheItem.CacheState state)
  {
    if (statusView == null)
    {
      statusView = (TextView)findViewById(R.id.status_text);
    }
    
    if (statusView != null)
    {
      // STOPPED and READY clear the label. Every other state shows its own display text.
      if (state == CacheItem.CacheState.STOPPED ||
          state == CacheItem.CacheState.READY)      
      {
        statusView.setText("");
      }
      else
      {
        statusView.setText(state.getDisplayText(this));    
      }
    } 
  }

  /**
   * Displays the details for the given track index in the playlist.
   * 
   * @param track The index of the track to display
   */
  private void showTrack(int track)
  {    
    // Shows item track of the playlist. When there is no playlist or no item at that index,
    // nothing changes, including trackIndex.
    if (playlist != null) 
    {      
      AudioItem item = playlist.getItem(track);
      if (item != null) 
      {      
        // trackIndex changes only after the item lookup succeeds, so every later call in this
        // method uses the new track.
        trackIndex = track;

        String title = item.title;        
        String description = item.description;
          
        // Format the release date if it's available
        String releaseDate = "";
        if (item.date != null && item.date.length() > 0)
        {
          Date date = DateParser.parse(item.date);
          Date now = new Date();
                    
          if (date != null)
          {
            // A parseable date is shown relative to now with minute resolution and abbreviated
            // units. An unparseable date is shown as the raw string, and an empty date hides the
            // date line.
            releaseDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();  
          }
          else
          {          
            releaseDate = item.date;
          }
        }          
        
        TextView titleView = (TextView)findViewById(R.id.title_text);        
        if (titleView != null)
        {
          titleView.setText(title);
        }

        TextView trackView = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null)
        {
          // The index is 0-based and the label 1-based. For example, index 0 in a 12-item playlist
          // passes 1 and 12 to x_of_y.
          String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
          
          if (trackView != null)
          {
            trackView.setText(trackText);                  
            trackView.setVisibility(View.VISIBLE);
          }                    
        }
        else
        {
          if (trackView != null)
          {
            trackView.setVisibility(View.GONE);
          } 
        }
        
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (releaseDate != null && releaseDate.length() > 0)
        {          
          if (dateText != null)
          {
            dateText.setText(releaseDate);
            dateText.setVisibility(View.VISIBLE);
          }                    
        }
        else
        {
          if (dateText != null)
          {
            dateText.setVisibility(View.GONE);
          } 
        }
        
        TextView descriptionText = (TextView)findViewById(R.id.description_text);        
        if (descriptionText != null)
        {
          // A null description shows the no_description text instead of an empty area.
          if (description != null)
          {
            descriptionText.setText(description);
          }
          else
          {
            descriptionText.setText(getString(R.string.no_description));
          }
        }
        
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        
        String artist = "";
        
        if (artist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(artist);              
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);              
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);              
          }      
        }      
              
        // The cache status and saved position are loaded before the player state below, which can
        // override both.
        updateCacheStatus(item.uri);              
        restoreSavedProgress(item.uri); 
          
        // Set the total track time
        if (item.duration > 0)
        {            
          // The duration is in seconds, and the seek bar works in milliseconds. For example, 1800
          // s sets the maximum to 1800000.
          setTotalTimeText(FormatUtils.formatSeconds(item.duration));
          
          if (getSeekBar() != null)
          {
            seekBar.setMax(item.duration * 1000);              
          }  
        }       
        
        updateGotoTrackItem();
        updateDownloadMenuItems();
        
        // When bound, this mirrors the STATE_CHANGED handling using the service's current state.
        if (audioService != null) 
        {                  
          updatePlayPauseButtons(audioService.isPlaying());
          
          AudioService.PlaybackState state = audioService.getState();
          if (state == AudioService.PlaybackState.Playing)
          {              
            syncWithService();
            stopBlinking();
            setStatusText(getCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
          }
          else if (state == AudioService.PlaybackState.Paused)
          {
            startBlinking();
            setStatusText(CacheItem.CacheState.PAUSED);                      
          } 
          else if (state == AudioService.PlaybackState.Stopped)
          {
            resetProgress();  
            stopBlinking();
            setStatusText(getCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));            
          } 
          else if (state == AudioService.PlaybackState.Preparing)
          {
            stopBlinking();
            
            if (playlist != null)
            {
            	AudioItem shownItem = playlist.getItem(trackIndex);
            	if (shownItem != null && shownItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(shownItem.uri)))
            	{
                	setStatusMessage(getString(R.string.buffering));            	  
            	}            	
            }
          }          
        }                   
        
        getActivityTitleForAnalytics();
        new StringBuilder().append("Podcast (").append(NavigationHelper.getActivityName(this, classIndex)).append(")");        
      }
    }    
  }
  
  /**
   * Always starts the service, then binds if not already bound. A service that is both started and
   * bound keeps running after this screen unbinds.
   */
  private void startAndBindService(Intent intent)
  {
    startService(intent);  
    if (!audioBound)
    {      
      audioBindRequested = true;      
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);        
    } 
    else
    {
      // When already bound, no connection callback follows, so the controls are synced right away.
      syncWithService();      
    }
  }
  
  /**
   * Starts the blinking indicator of current playing time.
   */
  private void startBlinking()
  {
    // The running flag prevents a second post while the blink task is pending.
    if (blinker != null)
    {
      BlinkTimer timer = blinker;
      if (!timer.running)
      {
        timer.handler.postDelayed(timer.task, timer.interval);
        timer.running = true;
      }
    }
  }
  
  /**
   * Stops the blinking indicator of current playing time.
   */
  private void stopBlinking()
  {
    // Removes any pending blink, then forces the time visible so it is not left hidden partway
    // through a blink.
    if (blinker != null && currentTimeView != null)
    {
      BlinkTimer timer = blinker;
      timer.handler.removeCallbacks(timer.task);
      timer.running = false;
      currentTimeView.setVisibility(View.VISIBLE);
    }    
  }
  
  /**
   * Updates the seek bar, the times and the play/pause buttons from the 
   * current playing status of the audio service.
   */
  private void syncWithService()
  { 
    // Re-finds the seek bar on each call, since onStop clears it. Nothing happens until both the
    // bar and the player are available.
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null && audioService != null)
    {
      // Flag indicating whether our playlist is the active one and is playing
      // the track we're displaying
      boolean activeTrack = (playlist != null && playlist.sameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex);
      
      // The live player position is shown only when the service is prepared and on this screen's
      // track. Otherwise the saved cache position is shown.
      if (audioService.isPrepared() && activeTrack)
      {      	     	
        // getDuration and getPosition are in milliseconds, the unit of every seek bar value in
        // this class.
        seekBar.setMax(audioService.getDuration());
          
        // Restore play position
        int position = audioService.getPosition();
        
        if (position > 0)
        {                
          seekBar.setProgress(position);  
          setCurrentTimeText(FormatUtils.formatMillis(position));                
        } 
        else
        {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        
        int duration = audioService.getDuration();
        if (duration > 0)
        {     
          setTotalTimeText(FormatUtils.formatMillis(duration));         
        }
        else
        {
          setTotalTimeText("0:00");          
        }
        
        // Starts the once-per-second progress loop only while playing. progressUpdater reposts
        // itself while playback continues.
        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else
      {     
        // For an inactive track, the bar shows the position saved in the cache, or 0 when nothing
        // is saved or the cache is unbound.
        AudioItem item = null;
        
        if (playlist != null)
        {
          item = playlist.getItem(trackIndex);
        }        
        
        // If song not active, move bar to track's save position        
        if (audioCacheService != null && item != null)
        {
          int savedProgress = audioCacheService.getProgress(item.uri);
          if (savedProgress > 0)
          {
            seekBar.setProgress(savedProgress);
            setCurrentTimeText(FormatUtils.formatMillis(savedProgress));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");                                    
          }
        }
        else
        {
          seekBar.setProgress(0); 
        }                
      }
    
      // A new listener replaces the previous one on each sync.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {   
        }
        
        @Override
        public void onProgressChanged(SeekBar seekBar, 
                                      int progress, 
                                      boolean fromUser)
        {
          // Only user drags act. Programmatic setProgress calls from the sync and progress updates
          // report fromUser false, so they do not seek the player back into itself.
          if (fromUser)
          {
            if (audioService != null)
            {
              boolean activeTrack = (playlist != null && playlist.sameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex);
              if (activeTrack)
              {
                // Seeks the player only when it is on the shown track. Otherwise the dragged
                // position is just saved for later.
                audioService.seekTo(progress);
              }              
              
              setCurrentTimeText(FormatUtils.formatMillis(progress));    
              
              if (audioCacheService != null)
              {
                // The position is saved even for an inactive track, and playTrack later sends the
                // bar value as SEEK_TO.
                audioCacheService.setPosition(getCurrentFileUri(), progress);
              }
            }
          }
        }
      
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
      });
      
      // The pause button shows only when the player is playing this screen's track.
      updatePlayPauseButtons(audioService.isPlaying() && activeTrack);
    }
  }
  
  /**
   * Updates the play button to make it match the current playing status of the Audio service.
   * 
   * @param show true if we should display the pause button; otherwise the play button is displayed 
   */
  private void updatePlayPauseButtons(boolean show)
  {
    // true shows pause and makes the button area pause. false shows play and makes the area start
    // playback.
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);      
    }
    
    if (buttonsView == null)
    {
      buttonsView = findViewById(R.id.buttons);      
    }
    
    if (buttonsView != null)
    {
      buttonsView.setOnClickListener(show ? pauseClickListener : playClickListener);            
    }
    
    if (playButton != null)
    {
      playButton.setVisibility(show ? View.GONE : View.VISIBLE);      
    }
    
    if (pauseButton != null)
    {
      pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }
  
  /**
   * Unlike getCacheStatus there is no fallback here, so NONE is shown through its own display
   * text.
   */
  private void updateCacheStatus(String fromUri)
  {         
    if (audioCacheService != null)
    {
      CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
      setStatusText(status);      
    } 
  }
  
  /**
   * Changes only the items whose visibility differs from the computed value, and rebuilds the menu
   * once at the end if anything changed.
   */
  private void updateDownloadMenuItems()
  {
    boolean menuInvalidated = false;
    
    if (audioCacheService != null && playlist != null)
    {
      String fromUri = getCurrentFileUri();
      
      AudioItem item = playlist.getItem(trackIndex);
      boolean canDownload = (item != null && item.isRemote() && !audioCacheService.isCached(fromUri));
        
      if (downloadItem != null)
      {      
        boolean visible = downloadItem.isVisible();
        boolean doShow = canDownload && isStreamable(fromUri);

        if (visible != doShow)
        {
          downloadItem.setVisible(doShow);
          menuInvalidated = true;
        }
      }         
      
      if (cancelDownloadItem != null)
      {
        boolean visible = cancelDownloadItem.isVisible();

        boolean doShow = false;
        
        if (canDownload)
        {
          if (audioCacheService != null)
          {            
            CacheItem.CacheState cstate = audioCacheService.getStatus(fromUri);
            
            // Cancel shows only while the state is DOWNLOADING.
            doShow = (cstate == CacheItem.CacheState.DOWNLOADING);      
          }                       
        }      
        
        if (visible != doShow)
        {
          cancelDownloadItem.setVisible(doShow);
          menuInvalidated = true;
        }
      }           
  
      if (deleteItem != null)
      {
        boolean visible = deleteItem.isVisible();
        boolean doShow = item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileUri());
        
        if (visible != doShow)
        {
          deleteItem.setVisible(doShow);        
          menuInvalidated = true;
        }
      }
    }
    else
    {
      // Without a cache service or a playlist, any visible download item is hidden.
      if (downloadItem != null && downloadItem.isVisible())
      {
        downloadItem.setVisible(false);
        menuInvalidated = true;
      }         
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
      {
        cancelDownloadItem.setVisible(false);
        menuInvalidated = true;
      }
      if (deleteItem != null && deleteItem.isVisible())
      {
        deleteItem.setVisible(false);
        menuInvalidated = true;
      }  
    }
    
    if (menuInvalidated)
    {
      supportInvalidateOptionsMenu();
    }        
  }
  
  /**
   * Shows goto-track only when the service holds this playlist and its current index differs from
   * the shown track, and rebuilds the menu only on a change.
   */
  private void updateGotoTrackItem()
  {
    if (gotoTrackItem != null)
    {
      boolean visible = gotoTrackItem.isVisible();
      boolean doShow = (audioService != null && trackIndex != -1 && 
                        isPlaylistActive() && 
                        playlist != null && playlist.getCurrentIndex() != trackIndex);
      if (visible != doShow)
      {
        gotoTrackItem.setVisible(doShow);
        supportInvalidateOptionsMenu();
      }
    }
  }
  
  /**
   * Runnable used to update the display of the current time position of the player.
   */
  private Runnable progressUpdater = new Runnable()
  {
    // Each run updates the bar for the active track and reschedules itself in 1000 ms only while
    // playing. A pause or stop, or a seek bar cleared by onStop, ends the loop.
    @Override
    public void run()
    {      
      if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) 
      {
        // While the service plays a different track, the loop keeps running but leaves the bar
        // alone.
        boolean activeTrack = (playlist != null && playlist.sameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex);
        
        if (activeTrack)
        {        
          int pos = audioService.getPosition();
          if (pos > 0)
          {
            seekBar.setProgress(pos);
            setCurrentTimeText(FormatUtils.formatMillis(pos));                                           
          }
          else
          {
            seekBar.setProgress(0);  
            setCurrentTimeText("0:00");          
          }   
        }
        
        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  
  /**
   * Toggles the visibility of the current time view while playback is paused.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() 
  {
    @Override
    public void run() 
    {
      // blinkVisible starts false, so the first run hides the time view and the next one shows it
      // again.
      if (currentTimeView != null)
      {
        if (blinkVisible)
        {
          currentTimeView.setVisibility(View.VISIBLE);        
        }
        else
        {      
          currentTimeView.setVisibility(View.INVISIBLE);        
        }
         
        blinkVisible = !blinkVisible; 
      }
    }
  });
}
