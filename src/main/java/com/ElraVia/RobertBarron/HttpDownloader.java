/*
 * HTTP helpers meant to be used in sequence. openConnection sets timeouts and headers and turns an
 * error status into an IOException. hasContentType can then check the response type. saveToFile
 * streams the body to disk, reports progress, lets the callback stop it, and always disconnects
 * the connection it was given.
 */
package com.ElraVia.RobertBarron;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP downloads.
 */
final class HttpDownloader
{
	interface ProgressCallback
	{
		/**
		 * Told the bytes read so far; returns true to stop the download.
		 */
		boolean onProgress(long progressBytes);

		void addTotalBytes(long totalBytes);
	}

	private HttpDownloader()
	{
	}

	/**
	 * Opens a connection and reads the response's status: an error status throws IOException.
	 */
	static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(true);
		if (acceptHeader != null)
			connection.setRequestProperty("Accept", acceptHeader);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		// getResponseCode sends the request, so the headers must be set before this call. A status
		// of 400 or more disconnects before throwing, so a caller gets either a usable connection
		// or an exception.
		int status = connection.getResponseCode();
		if (status >= 400)
		{
			connection.disconnect();
			throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
		}
		return connection;
	}

	/**
	 * True when the response's content type, parameters aside, is one of the given types.
	 */
	static boolean hasContentType(HttpURLConnection connection, Collection<String> contentTypes)
	{
		String contentType = connection.getContentType();
		if (contentType == null)
			return false;
		// For example, "Text/XML; charset=utf-8" becomes "text/xml", so the collection must hold
		// lower-case types without parameters.
		return contentTypes.contains(contentType.split(";")[0].trim().toLowerCase());
	}

	/**
	 * Saves the response body to the file, through a ".part" file that takes its name only once
	 * the whole body is read. A download that the callback stops leaves no file.
	 */
	static void saveToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException
	{
		File partFile = new File(file.getPath() + ".part");
		// getContentLength is -1 when the server sends no length; in that case no total is
		// reported, and a body over 2 GB also reads as -1.
		long total = connection.getContentLength();
		if (callback != null && total > 0)
			callback.addTotalBytes(total);
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(partFile);
		boolean stopped = false;
		try
		{
			byte[] buffer = new byte[16384];
			long progress = 0;
			// The stop flag is tested before each read, so once onProgress returns true no further
			// bytes are read.
			for (int count; !stopped && (count = in.read(buffer)) != -1; )
			{
				out.write(buffer, 0, count);
				progress += count;
				// progress is cumulative, so the callback gets total bytes written so far, not the
				// size of this chunk.
				stopped = (callback != null && callback.onProgress(progress));
			}
		}
		finally
		{
			// The streams are closed and the connection dropped even when a read or write throws.
			out.close();
			in.close();
			connection.disconnect();
		}
		// renameTo signals failure by returning false rather than throwing, so that case is turned
		// into an IOException here.
		if (stopped)
			partFile.delete();
		else if (!partFile.renameTo(file))
			throw new IOException("Unable to write " + file);
	}
}
