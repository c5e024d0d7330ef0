/*
 * Drives Facebook63299 and the navigation into and out of it under Robolectric. open() builds the
 * activity with an optional page extra, and navigationItem() finds toolbar menu entries by title,
 * so tests can follow the menu between screens. The tests use the WebView's shadow to call its
 * WebViewClient, WebChromeClient and download listener directly, then read what was loaded,
 * started or shown. setUp makes unresolvable intents throw, and a test turns that off when outside
 * apps should appear to exist.
 */
package com.ElraVia.RobertBarron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest
{
	private final List<String> answers = new ArrayList<>();
	/**
	 * Each answer is logged as the origin plus the allow flag, so list order is prompt order.
	 */
	private final GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);

	@Before
	public void setUp()
	{
		// As on a device, an intent that no app takes throws ActivityNotFoundException.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	}

	private Facebook63299 open(String page)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Facebook63299.class);
		// Without the extra the screen loads its default page.
		if (page != null)
			intent.putExtra("com.ElraVia.RobertBarron.NAVIGATION_PAGE", page);
		return Robolectric.buildActivity(Facebook63299.class, intent).setup().get();
	}

	private static MenuItem navigationItem(Activity activity, String title)
	{
		Menu menu = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++)
		{
			// Compares the whole title text; the method returns null when no item matches.
			if (title.equals(menu.getItem(i).getTitle().toString()))
				return menu.getItem(i);
		}
		return null;
	}

	@Test
	public void eachScreenOfTheListOpensTheOtherAndTheWebsiteLoadsItsPage() throws Exception
	{
		Host host = new Host();
		// Host serves a three-item feed for the list screen before it is launched.
		host.serve("/feed.xml", 200, "application/rss+xml", Host.feed(3));
		Activity list = host.launch();
		host.settle(200);
		list.onOptionsItemSelected(navigationItem(list, "Website"));
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(Facebook63299.class.getName(), intent.getComponent().getClassName());

		// The started intent is fed to a new controller, so the website screen receives exactly
		// what the list screen sent.
		Facebook63299 website = Robolectric.buildActivity(Facebook63299.class, intent).setup().get();
		assertEquals("Website", website.getSupportActionBar().getTitle());
		// With no page extra the default site is loaded, with JavaScript enabled.
		assertEquals("http://www.example.com/", shadowOf(website.webView).getLastLoadedUrl());
		assertTrue(website.webView.getSettings().getJavaScriptEnabled());
		website.onOptionsItemSelected(navigationItem(website, "Podcast"));
		assertEquals(Podcast27916.class.getName(), shadowOf(website).getNextStartedActivity().getComponent().getClassName());
		host.stop();
	}

	@Test
	public void anAssetPageLoadsAndAPathOutOfTheFolderIsRefused()
	{
		assertEquals("file:///android_asset/Facebook63299/about.html", shadowOf(open("/about.html").webView).getLastLoadedUrl());
		// Parent-folder steps written plainly, percent-encoded in either case, with backslashes or
		// padded by spaces must all fall back to the default page instead of leaving the asset
		// folder.
		for (String page : new String[] { "/../secret.html", "/a/%2E%2E/%2e%2e/secret.html", "\\..\\secret.html", "/ .. /x" })
			assertEquals(page, "http://www.example.com/", shadowOf(open(page).webView).getLastLoadedUrl());

		Bundle state = new Bundle();
		Facebook63299 website = open(null);
		// A second history entry makes the size comparison after restore cover more than one page.
		shadowOf(website.webView).pushEntryToHistory("http://www.example.com/two");
		website.onSaveInstanceState(state);
		// setup(state) passes the bundle into creation and restore, so the WebView is expected to
		// return with the same history length.
		Facebook63299 restored = Robolectric.buildActivity(Facebook63299.class).setup(state).get();
		assertEquals(website.webView.copyBackForwardList().getSize(), restored.webView.copyBackForwardList().getSize());
	}

	@Test
	public void linksGoToTheAppsThatTakeThemOrStayInTheWebView()
	{
		Facebook63299 website = open(null);
		WebView view = website.webView;
		WebViewClient client = shadowOf(view).getWebViewClient();

		// Every override here returns true except the asset address, which is left to the WebView
		// itself.
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
		// Because unresolvable intents throw, a tel link shows a toast instead of starting a
		// dialer.
		assertEquals("Dialer is not available", "No dialer is available", ShadowToast.getTextOfLatestToast());
		assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@example.com"));
		// mailto and vnd.youtube links that no app takes are loaded into the WebView, while
		// about:blank is swallowed and leaves the last loaded address unchanged.
		assertEquals("mailto:a@example.com", shadowOf(view).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(view, "vnd.youtube:abc"));
		assertEquals("vnd.youtube:abc", shadowOf(view).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
		assertEquals("vnd.youtube:abc", shadowOf(view).getLastLoadedUrl());
		// http links are also taken over and loaded into the same WebView.
		assertTrue(client.shouldOverrideUrlLoading(view, "http://www.example.com/next"));
		assertEquals("http://www.example.com/next", shadowOf(view).getLastLoadedUrl());
		assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/webkit/"));

		// From here every intent resolves, so each scheme leads to a started activity.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(website).getNextStartedActivity().getAction());
		assertTrue(client.shouldOverrideUrlLoading(view, "geo:0,0?q=Chicago"));
		assertEquals("geo:0,0?q=Chicago", shadowOf(website).getNextStartedActivity().getDataString());
		// An intent: link is parsed into an Intent that keeps its package.
		assertTrue(client.shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
		assertEquals("com.example.scanner", shadowOf(website).getNextStartedActivity().getPackage());

		// The download is handed to another app through an intent whose type is the given MIME
		// type.
		shadowOf(view).getDownloadListener().onDownloadStart("http://www.example.com/a.mp3", "", "", "audio/mpeg", 10);
		Intent download = shadowOf(website).getNextStartedActivity();
		assertEquals("audio/mpeg", download.getType());
	}

	@Test
	public void refreshSpinsWhileAPageLoadsAndBackWalksTheHistory()
	{
		Facebook63299 website = open(null);
		MenuItem refresh = ((Toolbar)website.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		website.onOptionsItemSelected(refresh);
		// The refresh item reloads the WebView once.
		assertEquals(1, shadowOf(website.webView).getReloadInvocations());
		WebViewClient client = shadowOf(website.webView).getWebViewClient();
		// A page start puts an action view on the refresh item, and the page finish removes it.
		client.onPageStarted(website.webView, "http://www.example.com/", null);
		assertNotNull(refresh.getActionView());
		client.onPageFinished(website.webView, "http://www.example.com/");
		assertNull(refresh.getActionView());

		shadowOf(website.webView).setCanGoBack(true);
		// With history behind it, Back goes back in the WebView and consumes the key, so the
		// activity stays open.
		assertTrue(website.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(website.webView).getGoBackInvocations());
		assertFalse(website.isFinishing());
	}

	@Test
	public void geolocationAsksForThePermissionOnlyWhenItIsOn() throws Exception
	{
		Facebook63299 website = open(null);
		// Geolocation is off by default, so the prompt is answered false at once without a dialog.
		shadowOf(website.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://a.example.com", callback);
		assertEquals("http://a.example.com false", answers.get(0));

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		// geolocationEnabled is private, so reflection turns it on for this screen only.
		java.lang.reflect.Field enabled = Facebook63299.class.getDeclaredField("geolocationEnabled");
		enabled.setAccessible(true);
		enabled.set(website, true);
		// A true rationale flag makes the screen explain first; the dialog's positive button leads
		// to the permission request with request code 1.
		shadowOf(website.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		shadowOf(website.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://b.example.com", callback);
		AlertDialog rationale = (AlertDialog)ShadowDialog.getLatestDialog();
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(website).getLastRequestedPermission().requestCode);
		// A grant for that code answers the pending prompt with true for the second origin.
		website.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("http://b.example.com true", answers.get(1));

		// With quota and total at 0 and an estimated size of 5000, the new quota is expected to be
		// 10000, twice the estimate.
		shadowOf(website.webView).getWebChromeClient().onExceededDatabaseQuota("u", "d", 0, 5000, 0, quota -> answers.add("quota " + quota));
		assertEquals("quota 10000", answers.get(2));
	}
}
