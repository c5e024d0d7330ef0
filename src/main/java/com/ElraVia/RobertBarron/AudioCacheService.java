/*
 * Holds an in-memory audio cache map and runs downloading, deleting, saving and loading of that
 * map through other services and broadcasts. Callers reach the service through its binder or
 * through start intents. The CacheManager methods forward to the current map and return fallback
 * values once onDestroy has set it to null. Downloads go to FileDownloader, whose broadcasts
 * return to FileDownloaderReceiver; that receiver updates item status and rebroadcasts under this
 * service's own actions. Switching cache files runs save-then-load: requestCache records the new
 * name as pending and saves the loaded file, and the saver receiver starts the pending load.
 */
package com.ElraVia.RobertBarron;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ElraVia.RobertBarron.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheManager
{
	/**
	 * Name of the cache file whose map is held in cache. It is set only when a LOADED broadcast
	 * matches loadingFileName. It stays empty until the first load, and requestCache treats empty
	 * as nothing loaded.
	 */
	private String loadedFileName = "";
	/**
	 * Name of the load in progress. loadCache ignores a second request for the same name, and the
	 * loader receiver clears the name on LOADED, CANCELLED or ERROR.
	 */
	private String loadingFileName;
	/**
	 * File to load once the current save finishes. An empty value means no load is waiting.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the save in progress. saveCache uses it to skip a repeat request for the same file,
	 * and the saver receiver clears it on any outcome.
	 */
	private String savingFileName;
	/**
	 * Set and cleared together with loadingFileName and savingFileName.
	 */
	private boolean loading;
	private boolean saving;
	
	/**
	 * Outside listener that receives status changes after broadcastStatus has sent the matching
	 * broadcast.
	 */
	private CacheListener listener;
	/**
	 * onCreate creates and registers the receivers, and onDestroy unregisters them and sets them
	 * back to null.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Replaced as a whole when the loader delivers a map, and set to null in onDestroy. This is
	 * why the forwarding methods check for null first.
	 */
	private CacheManager cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    
	@Override
	public final CacheItem getItem(final String fileName)
	{
		// This method and the getters below forward to the map. While the map is null they return
		// a neutral value: an empty item, an empty string, false, -1 or NONE.
		return cache != null ? cache.getItem(fileName) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory()
	{
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(final CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void setPosition(final String fileName, final int position)
	{
		if (cache != null) {cache.setPosition(fileName, position);}
	}
	
	@Override
	public final void setItemStatusAt(final String fileName, final int position, final CacheState status) 
	{
		if (cache != null) {cache.setItemStatusAt(fileName, position, status);}	
	}

	@Override
	public final void setStatus(final String fileName, final CacheState status)
	{
		if (cache != null) {cache.setStatus(fileName, status);}
	}

	@Override
	public final void setPath(final String fileName, final String path)
	{
		if (cache != null) {cache.setPath(fileName, path);}
	}

	@Override
	public final void setDownloaded(final String fileName, final boolean downloaded)
	{
		if (cache != null) {cache.setDownloaded(fileName, downloaded);}
	}
	
	/**
	 * Returns true when a download was started or the file was already cached. Returns false for a
	 * null or empty name, a null map, or a needed download with no connection. For example, a
	 * cached item whose file still exists with overwrite false leads to READY and ALREADY_IN_CACHE
	 * and no network use.
	 */
	public final boolean download(final String fileName, final boolean overwrite, final boolean autoplay)
	{
		boolean result = false;
		
		if (cache != null && fileName != null && fileName.length() > 0)
		{
			File file;
			String resultPath;
			
			// A download is needed on overwrite, on an uncached item, or when the file at the
			// cached path is missing. Because of short-circuiting, file and resultPath are
			// assigned only when the first two tests fail, and the else branch is reached only
			// through that assignment, so resultPath is set there.
			if (overwrite || !cache.isCached(fileName) || !((file = new File(resultPath = cache.getFilePath(fileName))).exists()))
			{
				if (ConnectivityCheck.isConnected())
				{
					final Intent intent;
					final ArrayList<String> list = new ArrayList<String>();

					// Setting QUEUED before the downloader starts sends a STATUS_CHANGE through
					// the map's listener.
					cache.setStatus(fileName, CacheState.QUEUED);
					// The cache directory is created, including missing parents, before the
					// downloader is told where to write.
					file = new File(cache.getCacheDirectory());
					file.mkdirs();
					// The item's path is set to the temp path, and the downloader gets its
					// destination from getFilePath.
					resultPath = cache.getTempPath(fileName);
					cache.setPath(fileName, resultPath);
					intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.ElraVia.RobertBarron.extra.FROM_URI", fileName);
					intent.putExtra("com.ElraVia.RobertBarron.extra.TO_PATH", cache.getFilePath(fileName));
					intent.putExtra("com.ElraVia.RobertBarron.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.ElraVia.RobertBarron.extra.AUTOPLAY", autoplay);
					intent.putExtra("com.ElraVia.RobertBarron.extra.OVERWRITE", false);
					list.add("text/html");
					intent.putStringArrayListExtra("com.ElraVia.RobertBarron.extra.UNACCEPTABLE_MIME_TYPES", list);
					startService(intent);
					result = true;
				}

			}
			else
			{
				// The file is already on disk, so the item is marked READY and ALREADY_IN_CACHE
				// carries the existing path and the autoplay flag.
				cache.setStatus(fileName, CacheState.READY);
				
				final Intent intent = new Intent();
				intent.setAction("com.ElraVia.RobertBarron.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.ElraVia.RobertBarron.extra.FROM_URI", fileName);
				intent.putExtra("com.ElraVia.RobertBarron.extra.TO_PATH", resultPath);
				intent.putExtra("com.ElraVia.RobertBarron.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);
				result = true;
			}
		}
	
		return result;
	}

	/**
	 * Generic error with an empty FILE extra and no message. It is used for loader and saver
	 * errors and for downloader errors that carry no message.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		
		intent.setAction("com.ElraVia.RobertBarron.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ElraVia.RobertBarron.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * The status travels as the enum constant's name string, together with the item key in FILE.
	 */
	final void broadcastStatus(final String listItem, final CacheState status)
	{
		final Intent intent = new Intent();
		
		intent.setAction("com.ElraVia.RobertBarron.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ElraVia.RobertBarron.extra.STATUS", status.name());
		intent.putExtra("com.ElraVia.RobertBarron.extra.FILE", listItem);
		sendBroadcast(intent);
	}

	@Override
	public final boolean contains(final String fileName)
	{
		return cache != null ? cache.contains(fileName) : false;
	}

	@Override
	public final boolean isCached(final String fileName)
	{
		return cache != null ? cache.isCached(fileName) : false;
	}

	@Override
	public final int getProgress(final String fileName)
	{
		return cache != null ? cache.getProgress(fileName) : -1;
	}

	@Override
	public final CacheState getStatus(final String fileName)
	{
		return cache != null ? cache.getStatus(fileName) : CacheState.NONE;
	}

	@Override
	public final String getFilePath(final String fileName)
	{
		return cache != null ? cache.getFilePath(fileName) : "";
	}

	@Override
	public final String getFileName(final String fileName)
	{
		return cache != null ? cache.getFileName(fileName) : "";
	}
	
	@Override
	public final String getTempPath(final String fileName)
	{
		return cache != null ? cache.getTempPath(fileName) : "";
	}

	/**
	 * Hands the whole map to AudioCacheSaver as an extra. The cast holds because each non-null
	 * value this class assigns to cache is an AudioCacheMap. A repeat request for the file already
	 * being saved does nothing.
	 */
	final void saveCache(final String fileName)
	{
		if (fileName != null && fileName.length() > 0 && cache != null && !(fileName.equals(savingFileName)))
		{
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.ElraVia.RobertBarron.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.ElraVia.RobertBarron.extra.FILENAME", fileName);
			saving = true;
			savingFileName = fileName;
			startService(intent);
		}
	}
		
	/**
	 * Sends only the file name. The map itself comes back later in the loader's LOADED broadcast.
	 * If the name equals the pending one, the pending entry is cleared so a later save result does
	 * not start the same load again.
	 */
	final void loadCache(final String fileName)
	{
		if (fileName != null && fileName.length() > 0 && cache != null && !(fileName.equals(loadingFileName)))
		{
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ElraVia.RobertBarron.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(pendingFileName)) {pendingFileName = "";}
		}				
	}
	    
    /**
     * Example: with a.dat loaded, requesting b.dat sets pending to b.dat and saves a.dat, and the
     * saver receiver then calls loadCache on b.dat. Requesting a.dat again only clears pending.
     * fileName must be non-null.
     */
    public final void requestCache(final String fileName)
    {
        if (fileName.length() > 0)
        {
        	if (loadedFileName == null || loadedFileName.length() == 0)
        	{
            	// Initial load
        		loadCache(fileName);
        	}
        	else if (!fileName.equals(loadedFileName))
            {
            	// Save old, load new
            	pendingFileName = fileName;
            	saveCache(loadedFileName);
            }
            else
            {
            	pendingFileName = "";
            }
        }
    }
	    
	/**
	 * A CANCEL request goes to FileDownloader, keyed by FROM_URI, only when the item is
	 * DOWNLOADING. Other statuses, QUEUED included, send nothing.
	 */
	public final void cancelDownload(final String fileName)
	{
		if (cache != null && fileName != null && fileName.length() > 0)
		{
			CacheState status = cache.getStatus(fileName);
			
			if (status == CacheState.QUEUED)
			{

			}
			else if (status == CacheState.DOWNLOADING)
			{
				final Intent intent = new Intent("com.ElraVia.RobertBarron.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.ElraVia.RobertBarron.extra.FROM_URI", fileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true as soon as the item is cached, before the background deletion has finished. The
	 * real outcome arrives as a DELETED or ERROR broadcast. The call needs a connection, and
	 * otherwise returns false.
	 */
	public final boolean deleteItem(final String fileName)
	{
		boolean result = false;
		
		if (cache != null && fileName != null && fileName.length() > 0 && ConnectivityCheck.isConnected())
		{
			if (cache.isCached(fileName))
			{
				result = true;
				
				final String filePath = cache.getFilePath(fileName);
				
				if (filePath != null && filePath.length() > 0)
				{
					final File file = new File(filePath);
					
					if (file.exists())
					{
						// The callback keeps this cache, which onDestroy may release before it runs.
						final CacheManager cache = this.cache;
						// Runs once the task has tried the deletion. On success it resets the item
						// and sends DELETED with the old path. On failure it sends ERROR with a
						// formatted message.
						DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback() 
						{
							@Override
							public void onDeleted(final boolean deleted) 
							{
								if (deleted)
								{
									cache.setDownloaded(fileName, false);
									cache.setStatus(fileName, CacheState.READY);
									
									final Intent intent = new Intent();
									intent.setAction("com.ElraVia.RobertBarron.AudioCache.broadcast.DELETED");
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.putExtra("com.ElraVia.RobertBarron.extra.FROM_URI", fileName);
									intent.putExtra("com.ElraVia.RobertBarron.extra.TO_PATH", filePath);
									sendBroadcast(intent);
								}
								else
								{
									final String message = getString(R.string.unable_to_delete_file, filePath);
									
									final Intent intent = new Intent();
									intent.setAction("com.ElraVia.RobertBarron.AudioCache.broadcast.ERROR");
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.putExtra("com.ElraVia.RobertBarron.extra.ERROR_MESSAGE", message);
									intent.putExtra("com.ElraVia.RobertBarron.extra.FROM_URI", fileName);
									sendBroadcast(intent);
								}
							}
						});
						
						task.execute(filePath);
					}
					else
					{
						// The file is already gone, so the item is reset at once and no DELETED
						// broadcast is sent.
						cache.setDownloaded(fileName, false);
						cache.setStatus(fileName, CacheState.READY);
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Used for both loader and saver cancellations. The file name goes in FILENAME, not FROM_URI.
	 */
	final void broadcastCancelled(final String fileName)
	{
		final Intent intent = new Intent();
		
		intent.setAction("com.ElraVia.RobertBarron.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ElraVia.RobertBarron.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		// Each bind gets a new binder that wraps this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * From API 33 a runtime receiver must state whether it is exported. RECEIVER_NOT_EXPORTED
	 * keeps broadcasts from other apps away from these receivers.
	 */
	private void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onCreate()
	{
		// A new map replaces a null map or the EMPTY constant, so the status setters below write
		// to an instance owned by this service.
		if (cache == null || cache == AudioCacheMap.EMPTY) {cache = new AudioCacheMap();}
		
		// Status changes are broadcast first and then passed to the outside listener, if one is
		// set.
		cache.setListener(new CacheListener()
		{
			@Override
			public final void onStatusChanged(final String fileName, final CacheState status)
			{
				broadcastStatus(fileName, status);
				if (listener != null) {listener.onStatusChanged(fileName, status);}
			}	    	
	    });
	
	    // The null checks keep each receiver from being registered twice, and onDestroy nulls them
	    // again after unregistering.
	    if (downloaderReceiver == null)
	    {
	    	final IntentFilter filter = new IntentFilter("com.ElraVia.RobertBarron.FileDownloader.broadcast.DOWNLOADED");
	    	
	    	filter.addAction("com.ElraVia.RobertBarron.FileDownloader.broadcast.DOWNLOADING");
	    	filter.addAction("com.ElraVia.RobertBarron.FileDownloader.broadcast.CANCELLED");
	    	filter.addAction("com.ElraVia.RobertBarron.FileDownloader.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
    		downloaderReceiver = new FileDownloaderReceiver();
	    	if (downloaderReceiver != null) {registerLocalReceiver(downloaderReceiver, filter);}
	    }
	
	    if (saverReceiver == null)
	    {
	    	final IntentFilter filter = new IntentFilter("com.ElraVia.RobertBarron.AudioCacheSaver.broadcast.SAVED");
	    	
	    	filter.addAction("com.ElraVia.RobertBarron.AudioCacheSaver.broadcast.CANCELLED");
	    	filter.addAction("com.ElraVia.RobertBarron.AudioCacheSaver.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	saverReceiver = new AudioCacheSaverReceiver();
	    	if (saverReceiver != null) {registerLocalReceiver(saverReceiver, filter);}
	    	
			// Registering the saver receiver starts with no save in progress. The loader state
			// below is reset the same way.
			saving = false;
			savingFileName = "";
	    }
	
	    if (loaderReceiver == null)
	    {
			final IntentFilter filter = new IntentFilter("com.ElraVia.RobertBarron.AudioCacheLoader.broadcast.LOADED");
			
			filter.addAction("com.ElraVia.RobertBarron.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ElraVia.RobertBarron.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {registerLocalReceiver(loaderReceiver, filter);}
			
			loading = false;
			loadingFileName = "";
	    }
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered and the save state is cleared before the final save, so a
		// stale savingFileName cannot block saveCache. Results of that save are not received here,
		// because the saver receiver is already gone.
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			
			saving = false;
			savingFileName = "";
		}
		
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			
	    	loading = false;
	    	loadingFileName = "";
		}
	
		// Must run while cache is still non-null, since saveCache does nothing on a null map. An
		// empty loadedFileName also skips the save.
		saveCache(loadedFileName);
		
	    if (cache != null)
    	{
	    	// Removing the listener stops later changes to this map from reaching broadcastStatus
	    	// or the outside listener. A pending delete callback that still holds the map is one
	    	// source of such changes.
	    	cache.setListener(null);
    	}
		
		cache = null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		// START and SET_ITEM are accepted and do nothing. SAVE_CACHE and LOAD_CACHE fall back to a
		// fixed default file name when FILENAME is missing or empty.
		final String action = intent.getAction(); 
		
		if (action.equals("com.ElraVia.RobertBarron.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.ElraVia.RobertBarron.AudioCache.action.SAVE_CACHE"))
		{
		    String fileName = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FILENAME");
		    if (fileName == null || fileName.length() == 0) {fileName = "com.SampleVendor.SampleApp_cache.dat";}
		    saveCache(fileName);
		}
		else if (action.equals("com.ElraVia.RobertBarron.AudioCache.action.LOAD_CACHE"))
		{
		    String fileName = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FILENAME");
		    if (fileName == null || fileName.length() == 0) {fileName = "com.SampleVendor.SampleApp_cache.dat";}
		    loadCache(fileName);
		}
		else if (action.equals("com.ElraVia.RobertBarron.AudioCache.action.SET_ITEM"))
		{			
		}
		else if (action.equals("com.ElraVia.RobertBarron.AudioCache.action.DOWNLOAD"))
		{
		    final String fileName = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FROM_URI");
		    final boolean overwrite = intent.getBooleanExtra("com.ElraVia.RobertBarron.extra.OVERWRITE", false);
		    final boolean autoplay = intent.getBooleanExtra("com.ElraVia.RobertBarron.extra.AUTOPLAY", false);
		    download(fileName, overwrite, autoplay);
		}
		else if (action.equals("com.ElraVia.RobertBarron.AudioCache.action.DELETE"))
		{
		    final String fileName = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FROM_URI");
		    deleteItem(fileName);
		}
        
		// START_NOT_STICKY: the system does not restart the service after killing it unless start
		// intents are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when clients bind again.
		return true;
	}
	
	/**
	 * Broadcasts for any name other than loadingFileName are ignored, so a result from an earlier
	 * load cannot replace the map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(final Context context, final Intent intent)
	    {
	    	final String action = intent.getAction();
	    	
	    	if ("com.ElraVia.RobertBarron.AudioCacheLoader.broadcast.LOADED".equals(action))
	    	{
	    		final String fileName = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FILENAME");
		        if (fileName != null && fileName.equals(loadingFileName))
		        {
		        	loadedFileName = fileName;
		        	// The delivered map replaces the current one and gets the same forwarding
		        	// listener that onCreate attaches.
		        	cache = (AudioCacheMap) intent.getParcelableExtra("com.ElraVia.RobertBarron.extra.AUDIO_CACHE");
		            if (fileName.equals(pendingFileName)) {pendingFileName = "";}
		        	cache.setListener(new CacheListener()
		        	{
		        		@Override
		    			public final void onStatusChanged(final String fileName, final CacheState status)
		    			{
		    				broadcastStatus(fileName, status);
		    				if (listener != null) {listener.onStatusChanged(fileName, status);}
		    			}	    	
		    	    });
		        	
		    	    final Intent loadIntent = new Intent();
		    	    loadIntent.setAction("com.ElraVia.RobertBarron.AudioCache.broadcast.LOADED");
		    	    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	    loadIntent.putExtra("com.ElraVia.RobertBarron.extra.FILENAME", fileName);
		        	// LOADED is sent after the swap, so receivers that query the service read from
		        	// the new map.
		        	sendBroadcast(loadIntent);

		        	loading = false;
		        	loadingFileName = "";
		        }	    		
	    	}
	    	else if ("com.ElraVia.RobertBarron.AudioCacheLoader.broadcast.CANCELLED".equals(action))
	    	{
	    		final String fileName = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FILENAME");
		        if (fileName != null && fileName.equals(loadingFileName))
		        {
		            broadcastCancelled(fileName);
		        	
		        	loading = false;
		        	loadingFileName = "";
		        }	    		
	    	}
	    	else if ("com.ElraVia.RobertBarron.AudioCacheLoader.broadcast.ERROR".equals(action))
	    	{
	    		final String fileName = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FILENAME");
		        if (fileName != null && fileName.equals(loadingFileName))
		        {
		            broadcastError();
		        	
		        	loading = false;
		        	loadingFileName = "";
		        }	    		
	    	}
	    }
	}

	/**
	 * A save that succeeds, is cancelled or fails always ends by starting the pending load. A
	 * failed save therefore still switches files. Pending is cleared after loadCache so the same
	 * file is not loaded twice.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver 
	{
	    @Override
	    public void onReceive(final Context context, final Intent intent)
	    {
	    	final String action = intent.getAction();
	    	
	    	if ("com.ElraVia.RobertBarron.AudioCacheSaver.broadcast.SAVED".equals(action))
	    	{
	    		final String fileName = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FILENAME");
		        if (fileName != null && fileName.equals(savingFileName))
		        {
		        	final Intent newIntent = new Intent();
		        	newIntent.setAction("com.ElraVia.RobertBarron.AudioCache.broadcast.SAVED");
		        	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	newIntent.putExtra("com.ElraVia.RobertBarron.extra.FILENAME", fileName);
		        	sendBroadcast(newIntent);
		        	saving = false;
		        	savingFileName = "";
		            if (pendingFileName != null && pendingFileName.length() > 0) {loadCache(pendingFileName); pendingFileName = "";}
		        }
	    	}
	    	else if ("com.ElraVia.RobertBarron.AudioCacheSaver.broadcast.CANCELLED".equals(action))
	    	{
	    		final String fileName = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FILENAME");
		        if (fileName != null && fileName.equals(savingFileName))
		        {
		            broadcastCancelled(fileName);
		            saving = false;
		        	savingFileName = "";
		            if (pendingFileName != null && pendingFileName.length() > 0) {loadCache(pendingFileName); pendingFileName = "";}
		        }	    		
	    	}
	    	else if ("com.ElraVia.RobertBarron.AudioCacheSaver.broadcast.ERROR".equals(action))
	    	{
	    		final String fileName = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FILENAME");
	    		
		        if (fileName != null && fileName.equals(savingFileName))
		        {
		            broadcastError();
		        	saving = false;
		        	savingFileName = "";
		            if (pendingFileName != null && pendingFileName.length() > 0) {loadCache(pendingFileName); pendingFileName = "";}
		        }	    		
	    	}
	    }
	}

	/**
	 * Translates FileDownloader broadcasts into AudioCache broadcasts and status changes. Keys not
	 * present in the map are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver 
	{
	    @Override
	    public void onReceive(final Context context, final Intent intent) 
	    {
	    	final String action = intent.getAction();
	    	
	    	if ("com.ElraVia.RobertBarron.FileDownloader.broadcast.DOWNLOADING".equals(action))
	    	{
		        String fileName;
		        if ((fileName = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FROM_URI")) != null && fileName.length() > 0)
		        {
		            if (cache.contains(fileName))
		            {
		            	final String filePath = intent.getStringExtra("com.ElraVia.RobertBarron.extra.TO_PATH");
		            	
		                // Besides the STATUS_CHANGE from the listener, DOWNLOADING is rebroadcast
		                // with the destination path.
		                cache.setStatus(fileName, CacheState.DOWNLOADING);
		                
		        		final Intent newIntent = new Intent();		        		
		        		newIntent.setAction("com.ElraVia.RobertBarron.AudioCache.broadcast.DOWNLOADING");
		        		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		newIntent.putExtra("com.ElraVia.RobertBarron.extra.FROM_URI", fileName);
		        		newIntent.putExtra("com.ElraVia.RobertBarron.extra.TO_PATH", filePath);
		        		sendBroadcast(newIntent);
		            }
		        }
	    	}
	    	
	    	if ("com.ElraVia.RobertBarron.FileDownloader.broadcast.DOWNLOADED".equals(action))
	    	{
		        String fileName;
		        if ((fileName = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FROM_URI")) != null && fileName.length() > 0)
		        {
		            if (cache.contains(fileName))
		            {
		            	final String filePath = intent.getStringExtra("com.ElraVia.RobertBarron.extra.TO_PATH");
		            	
		                // The item is marked downloaded and DOWNLOADED. The autoplay flag comes
		                // back from the downloader's broadcast, which carries what download()
		                // passed in.
		                cache.setDownloaded(fileName, true);
		                cache.setStatus(fileName, CacheState.DOWNLOADED);
		                
		            	final boolean autoplay = intent.getBooleanExtra("com.ElraVia.RobertBarron.extra.AUTOPLAY", false);
		        		final Intent newIntent = new Intent();		        		
		        		newIntent.setAction("com.ElraVia.RobertBarron.AudioCache.broadcast.DOWNLOADED");
		        		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		newIntent.putExtra("com.ElraVia.RobertBarron.extra.FROM_URI", fileName);
		        		newIntent.putExtra("com.ElraVia.RobertBarron.extra.TO_PATH", filePath);
		        		newIntent.putExtra("com.ElraVia.RobertBarron.extra.AUTOPLAY", autoplay);
		        		sendBroadcast(newIntent);
		            }
		        }
	    	}
	    	else if ("com.ElraVia.RobertBarron.FileDownloader.broadcast.CANCELLED".equals(action))
	    	{
		        String fileName;
		        if ((fileName = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FROM_URI")) != null && fileName.length() > 0)
		        {
		            if (cache.contains(fileName))
		            {
		                // A cancelled download produces only the STATUS_CHANGE from the listener,
		                // with no separate broadcast.
		                cache.setStatus(fileName, CacheState.CANCELLED);
		            }
		        }
	    	}
	    	else if ("com.ElraVia.RobertBarron.FileDownloader.broadcast.ERROR".equals(action))
	    	{
	    		String fileName;
		        if ((fileName = intent.getStringExtra("com.ElraVia.RobertBarron.extra.FROM_URI")) != null && fileName.length() > 0)
		        {
		            if (cache.contains(fileName))
		            {
		                // ERROR is recorded first, so STATUS_CHANGE goes out before either error
		                // broadcast below.
		                cache.setStatus(fileName, CacheState.ERROR);
		                
		                final String message = intent.getStringExtra("com.ElraVia.RobertBarron.extra.ERROR_MESSAGE");
		                // With a message, the message and the item go with the broadcast. Without one,
		                // the generic error with an empty FILE is sent.
		                if (message != null && message.length() > 0)
		                {
			        		final Intent newIntent = new Intent();		        		
			        		newIntent.setAction("com.ElraVia.RobertBarron.AudioCache.broadcast.ERROR");
			        		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            	newIntent.putExtra("com.ElraVia.RobertBarron.extra.ERROR_MESSAGE", message);
			            	newIntent.putExtra("com.ElraVia.RobertBarron.extra.FROM_URI", fileName);
			        		sendBroadcast(newIntent);
		                }
		                else
		                {
		                	broadcastError();
		                }
		            }
	            }
	    	}
	    }
	 }
	
}
