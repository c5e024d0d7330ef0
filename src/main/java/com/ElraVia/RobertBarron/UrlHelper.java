/*
 * Static helpers for a WebView's links. isHandledUrl picks out intent: links by their prefix, and
 * handleUrl parses and starts them. openInBrowser hands any other link to ACTION_VIEW.
 */
package com.ElraVia.RobertBarron;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Opens links outside the WebView: intent: links in the app that they name, others in the
 * browser.
 */
final class UrlHelper
{
	private UrlHelper()
	{
	}

	static boolean isHandledUrl(String url)
	{
		return url != null && url.startsWith("intent:");
	}

	/**
	 * Starts the activity that an intent: link names; false when the link is not of that form or
	 * no app takes it.
	 */
	static boolean handleUrl(Context context, String url)
	{
		try
		{
			context.startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
			return true;
		}
		catch (URISyntaxException | RuntimeException e)
		{
			return false;
		}
	}

	/**
	 * Throws ActivityNotFoundException when no browser is there.
	 */
	static void openInBrowser(Context context, String url)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
