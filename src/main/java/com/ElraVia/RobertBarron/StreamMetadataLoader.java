/*
 * Fetches the stream server's status page into memory and parses it as UTF-8. The stream URI keeps
 * its protocol, host and port, and its path becomes /7.html. onLoaded and onFailed each hand the
 * listener one ShoutcastMetadata, so a listener waiting for a result gets one either way.
 */
package com.ElraVia.RobertBarron;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's state from its Shoutcast server's 7.html page. A page of another form is
 * reported with status -1, so that the stream is not asked again; a failure gives no metadata.
 */
final class StreamMetadataLoader extends MetadataLoader<String, ShoutcastMetadata>
{
	interface Listener
	{
		void onResult(ShoutcastMetadata metadata);

		/**
		 * -1: the page is not of the 7.html form; -2: the page could not be read.
		 */
		void onStatusChanged(String error, int errorCode);
	}

	private final Listener listener;
	/**
	 * Kept by load so that onFailed can name the stream in its -2 report. It is still null if
	 * onFailed runs before any load has set it.
	 */
	private String uri;

	StreamMetadataLoader(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ShoutcastMetadata load(String uri) throws Exception
	{
		this.uri = uri;
		URL stream = new URL(uri);
		// Any path or query on the stream URI is dropped. A URI with no port gives -1 from
		// getPort, and URL then uses the protocol's default port.
		HttpURLConnection connection = HttpDownloader.openConnection(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString(), "text/html", "Mozilla/5.0", 15000, 15000);
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		InputStream in = connection.getInputStream();
		try
		{
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) != -1; )
				page.write(buffer, 0, count);
		}
		finally
		{
			// Closed in finally, so the stream and the connection are released even when a read
			// throws.
			in.close();
			connection.disconnect();
		}
		ShoutcastMetadata metadata = ShoutcastMetadata.parse(page.toString("UTF-8"));
		// A null parse is reported as -1 from inside load, and none() is returned in its place, so
		// onLoaded still delivers a result.
		if (metadata == null)
		{
			listener.onStatusChanged(uri, -1);
			metadata = ShoutcastMetadata.none();
		}
		return metadata;
	}

	@Override
	protected void onLoaded(ShoutcastMetadata metadata)
	{
		listener.onResult(metadata);
	}

	@Override
	protected void onFailed()
	{
		listener.onStatusChanged(uri, -2);
		listener.onResult(ShoutcastMetadata.none());
	}
}
