/*
 * Runs as a queued background service that downloads one URI per request intent to a local file or
 * directory and reports each stage as a broadcast: starting, progress, complete, error or
 * cancelled. onHandleIntent reads the request extras and calls download. download holds a Wi-Fi
 * lock, opens the connection through HttpDownloader, rejects listed MIME types and saves the body
 * while a ProgressListener broadcasts progress. A cancel request is handled in onStartCommand on
 * the main thread while the worker thread may be inside download. It reaches the worker through
 * the volatile flags in this class and in the current listener, which onProgress returns to
 * HttpDownloader.
 */
package com.ElraVia.RobertBarron;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads files
 */
public class FileDownloader extends IntentService {

	/**
	 * URI of the current download, written on the worker thread in onHandleIntent and read on the
	 * main thread in onStartCommand to match cancel requests.
	 */
	private volatile String sourceUri;
	/**
	 * Set by a matching cancel request or by onDestroy; onHandleIntent checks it after download
	 * returns to choose the cancelled broadcast over the complete one.
	 */
	private volatile boolean cancelled;
	/**
	 * Listener of the current download, replaced at each download so that a cancel flags the
	 * listener whose onProgress is running.
	 */
	ProgressListener progressListener;

	/**
	 * Every broadcast sent here adds CATEGORY_DEFAULT, so receivers filter on these actions with
	 * that category.
	 */
	public static final String BROADCAST_STARTING = "com.ElraVia.RobertBarron.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.ElraVia.RobertBarron.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_COMPLETE = "com.ElraVia.RobertBarron.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ERROR = "com.ElraVia.RobertBarron.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.ElraVia.RobertBarron.FileDownloader.broadcast.CANCELLED";

	/**
	 * Intercepted in onStartCommand, before the request queue, so it takes effect while a download
	 * is running.
	 */
	private static final String ACTION_CANCEL = "com.ElraVia.RobertBarron.FileDownloader.action.CANCEL";

	/**
	 * These extra keys are shared by incoming requests and outgoing broadcasts; FROM_URI names the
	 * download in both directions.
	 */
	private static final String EXTRA_FROM_URI = "com.ElraVia.RobertBarron.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.ElraVia.RobertBarron.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.ElraVia.RobertBarron.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ElraVia.RobertBarron.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.ElraVia.RobertBarron.extra.OVERWRITE";
	private static final String EXTRA_PROGRESS_BYTES = "com.ElraVia.RobertBarron.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.ElraVia.RobertBarron.extra.TOTAL_BYTES";
	private static final String EXTRA_AUTOPLAY = "com.ElraVia.RobertBarron.extra.AUTOPLAY";
	private static final String EXTRA_ERROR_MESSAGE = "com.ElraVia.RobertBarron.extra.ERROR_MESSAGE";

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * The message comes from the caught exception or a string resource and may be null.
	 */
	private void sendErrorBroadcast(String fromUri, String error) {
		Intent i = new Intent();
		i.setAction(FileDownloader.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		i.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, error);
		sendBroadcast(i);
	}

	private void sendCancelledBroadcast(String fromUri) {
		Intent i = new Intent();
		i.setAction(FileDownloader.BROADCAST_CANCELLED);
		i.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(i);
	}

	/**
	 * Downloads the resource at the specified URI, saving to the specified path.<br/>
	 * NOTE: this method performs a number of network-related operations, so it must NOT be called on
	 * the UI (or any other short-lived) thread.
	 * @param fromUri The URI to download from.
	 * @param toPath The local path to save to.
	 * @param acceptHeader The HTTP Accept header to use.
	 * @param unacceptableMimeTypes If the resource has one of the specified mime types, the download will fail.
	 * @param overwrite True to overwrite an existing file, false to just return it.
	 * @return The downloaded file, or null if the download failed.
	 */
	@SuppressWarnings("SameParameterValue")
	private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		// A missing source or destination gives null with no broadcast.
		if (fromUri == null || toPath == null) return null;
		File target = new File(toPath);
		// For a directory, the file name is guessed from the source URI. A null guess throws
		// before the try block, so the exception leaves this method.
		if (target.isDirectory()) {
			String guessedName = URLUtil.guessFileName(fromUri, null, null);
			if (guessedName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			target = new File(target, guessedName);
		}

		// With overwrite false an existing file is returned without network access or a start
		// broadcast, and onHandleIntent then reports it as complete.
		if (!overwrite && target.exists()) {
			return target;
	    }

		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		// A full-mode Wi-Fi lock keeps the radio on for the transfer.
		WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			
			if (lock != null) {
				// Not reference counted, so one release frees it however many times it was
				// acquired.
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch (UnsupportedOperationException e) {
					// If acquisition is refused the download goes on without the lock; the finally
					// block checks isHeld before releasing.
					e.printStackTrace();
				}
			}
			
			// For a directory target this path already includes the guessed file name.
			String destinationPath = target.getAbsolutePath();
			Intent i = new Intent();
			i.setAction(FileDownloader.BROADCAST_STARTING);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FROM_URI, fromUri);
			i.putExtra(EXTRA_TO_PATH, destinationPath);
			sendBroadcast(i);
			
			// Stored in the field before connecting, so a cancel during the connection attempt
			// still flags this listener.
			progressListener = new ProgressListener(fromUri);
			ProgressListener listener = progressListener;
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			// Passes the Accept header and timeouts of 30000 and 60000 milliseconds to
			// HttpDownloader.
			HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);

			// only proceed further if a connection was opened
			if (connection != null) {
				// A matching content type is thrown as FileNotFoundException, which the
				// IOException catch turns into an error broadcast like any other failure.
				if (unacceptableMimeTypes != null && HttpDownloader.hasContentType(connection, unacceptableMimeTypes)) {
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloader.saveToFile(connection, target, listener);
			} else {
				throw new IOException(getString(R.string.error_unable_to_start_download));
			}

		} catch (IOException e) {
			// Only IOException is caught; a runtime exception still releases the lock in finally
			// but leaves the method.
			e.printStackTrace();
			sendErrorBroadcast(fromUri, e.getMessage());
			target = null;

		} finally {
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}
		// Returns the saved file, or null after an I/O failure.
		return target;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// With no URI extra any current download is cancelled; an empty URI never matches;
				// otherwise only the URI now downloading matches. For example, while URI A
				// downloads, a cancel naming URI B is ignored.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri))) {
					cancelled = true;
					if (progressListener != null) progressListener.cancelled = true;
					sendCancelledBroadcast(sourceUri);
					stopSelf();
				}
			}
		}
		// The cancel intent is still queued by the superclass, which is why onHandleIntent skips
		// that action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Flags the running listener so its next onProgress returns true.
		cancelled = true;
		if (progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}

	/**
	 * Performs an actual download
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request was handled in onStartCommand and is no download.
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// overwrite defaults to true.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (sourceUri == null || destinationPath == null) {
			sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters));
		} else {
			File file = download(sourceUri, destinationPath, acceptHeader, unacceptableMimeTypes, overwrite);
			// Cancellation wins: a cancelled broadcast is sent even if a file was returned, and
			// after a failed download it follows the error broadcast.
			if (cancelled) {
				sendCancelledBroadcast(sourceUri);
			} else if (file != null) {
				// autoplay defaults to false and is only passed on to receivers.
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
	
				String fromUri = sourceUri;
				String toPath = file.getAbsolutePath();
				Intent i = new Intent();
				i.setAction(FileDownloader.BROADCAST_COMPLETE);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FROM_URI, fromUri);
				i.putExtra(EXTRA_TO_PATH, toPath);
				i.putExtra(EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(i);
			}
		}
	}
	
	/**
	 * Turns each HttpDownloader callback into a progress broadcast carrying bytes so far and the
	 * accumulated total.
	 */
	private final class ProgressListener implements HttpDownloader.ProgressCallback {
		private long totalBytes;
		private String fromUri;
		volatile boolean cancelled;

		ProgressListener(String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// No broadcast once cancelled; the returned flag tells HttpDownloader whether the
			// download was cancelled.
			if (!cancelled) {
				String fromUri = this.fromUri;
				long totalBytes = this.totalBytes;
				Intent i = new Intent();
				i.setAction(FileDownloader.BROADCAST_PROGRESS);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FROM_URI, fromUri);
				i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				sendBroadcast(i);
			}
			return cancelled;
		}

		@Override
		public final void addTotalBytes(long totalBytes) {
			// Adds rather than sets: calls with 1000 and 500 make later broadcasts report a total
			// of 1500.
			this.totalBytes += totalBytes;
		}
	}

}
