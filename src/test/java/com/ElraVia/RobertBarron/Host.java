/*
 * Built once per test. The constructor creates every declared service and binds those that return
 * a binder. It also starts the HTTP server on a free port and points the JVM's HTTP proxy at it,
 * so the app's plain-http requests for any host reach the pages map. Tests move time forward
 * through runUntil and settle, which deliver queued startService intents and idle the main looper
 * in 20 ms steps. stop must be called at the end.
 */
package com.ElraVia.RobertBarron;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the app under Robolectric, as a device would: each service that the
 * manifest declares runs as a real instance, which every started intent reaches and every bind
 * connects to, and which ends when it stops itself; external storage is mounted; the media player
 * knows each source's duration; and HTTP goes through a local server (http.proxyHost) that
 * answers for the app's hosts.
 */
final class Host
{
	/**
	 * Every media source reports 180000 ms, three minutes, whatever its bytes.
	 */
	static final int DURATION_MILLIS = 180000;
	/** The actions of the intents with which the app binds its services. */
	private static final String[] BIND_ACTIONS = {
		"com.ElraVia.RobertBarron.audio.action.START", "com.ElraVia.RobertBarron.audio.action.PLAY", "com.ElraVia.RobertBarron.AudioCache.action.START"
	};

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Live service instances by class name. An entry is removed when its service ends and
	 * recreated by the next intent started for it.
	 */
	final Map<String, Service> services = new HashMap<>();
	/** What the local server answers, by path: status, content type, body. */
	final Map<String, Object[]> pages = new HashMap<>();
	private final HttpServer server;
	/**
	 * Names of the services that returned a binder; endIfStopped never ends these.
	 */
	private final Set<String> bound = new HashSet<>();
	/**
	 * The start id most recently handed to each service, compared against the id it passes to
	 * stopSelf.
	 */
	private final Map<String, Integer> lastStartIds = new HashMap<>();
	/**
	 * A counter shared by all services, so start ids only grow across the whole test.
	 */
	private int startId;

	Host() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MILLIS, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every service is created up front, so service() finds each one before any intent has
		// been sent.
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services)
			create(info.name);
		// Port 0 lets the system pick a free port, which is read back below for the proxy
		// property.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Object[] page = pages.get(exchange.getRequestURI().getPath());
			// A path with no page gets a 404 with a plain-text body.
			byte[] body = (page != null ? (byte[])page[2] : "Not found".getBytes(StandardCharsets.UTF_8));
			exchange.getResponseHeaders().set("Content-Type", page != null ? (String)page[1] : "text/plain");
			// The body length is declared up front, so the client receives a fixed-length
			// response.
			exchange.sendResponseHeaders(page != null ? (Integer)page[0] : 404, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				// A slow page comes in pieces of 256 bytes, 50 ms apart.
				for (int at = 0; at < body.length; at += 256)
				{
					out.write(body, at, Math.min(256, body.length - at));
					out.flush();
					// Only serveSlowly adds a fourth element, so a length above 3 marks a slow
					// page.
					if (page != null && page.length > 3)
						sleep(50);
				}
			}
		});
		server.start();
		// The local server answers by path alone, whatever host the request named.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private Service create(String name) throws Exception
	{
		Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
		services.put(name, service);
		ComponentName component = new ComponentName(app, name);
		// onBind is called once, at creation, and that one binder is registered for every bind
		// action.
		IBinder binder = service.onBind(new Intent().setComponent(component));
		for (String action : BIND_ACTIONS)
		{
			if (binder != null)
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(component), component, binder);
		}
		if (binder != null)
			bound.add(name);
		return service;
	}

	/**
	 * Ends a service that stopped itself, unless it is bound: at once after stopSelf(), after its
	 * last intent after stopSelf(startId). The next intent for it makes a new instance.
	 */
	private void endIfStopped(String name)
	{
		Service service = services.get(name);
		int stopId = shadowOf(service).getStopSelfId();
		// A stopId of 0 means plain stopSelf(). Otherwise the service ends only if its stop id
		// equals its latest start id. For example, a service started with ids 4 and 5 stays alive
		// after stopSelf(4).
		if (!bound.contains(name) && shadowOf(service).isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.getOrDefault(name, -1)))
		{
			// onDestroy is called directly and the entry removed, so a later intent makes a fresh
			// instance.
			service.onDestroy();
			services.remove(name);
		}
	}

	/**
	 * Starts the app as a device's launcher does: the launcher activity of the manifest, made
	 * visible.
	 */
	Activity launch() throws Exception
	{
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start and resume, then makes it visible.
		return (Activity)Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/**
	 * Launches the app with the local server answering for the feed with three episodes, and
	 * waits for the list screen to show them.
	 */
	Podcast27916 launchList() throws Exception
	{
		// Clears the static playlist, so the screen expands the feed instead of reusing one from
		// another test.
		Podcast27916_PlaylistManager.setPlaylist(null);
		serve("/feed.xml", 200, "application/rss+xml", feed(3));
		Podcast27916 list = (Podcast27916)launch();
		runUntil(() -> list.recyclerView.getAdapter() != null && list.recyclerView.getAdapter().getItemCount() == 3, 10000);
		return list;
	}

	/**
	 * Keeps each broadcast of the given actions, in the order they come.
	 */
	List<Intent> record(String... actions)
	{
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// An intent that carries categories matches only if the filter has all of them, so this
		// lets broadcasts sent with CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		// The receiver adds to the list as broadcasts are delivered, so tests wait with runUntil
		// before reading it.
		return received;
	}

	void serve(String path, int status, String contentType, byte[] body)
	{
		pages.put(path, new Object[] { status, contentType, body });
	}

	void serveSlowly(String path, String contentType, byte[] body)
	{
		pages.put(path, new Object[] { 200, contentType, body, "slow" });
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag instead of dropping it.
			Thread.currentThread().interrupt();
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass)
	{
		// Null when the service has ended and has not been started again.
		return (T)services.get(serviceClass.getName());
	}

	/**
	 * Hands each started intent to its service and runs the main looper, its clock keeping pace
	 * with real time, until the condition holds; fails after the timeout.
	 */
	void runUntil(BooleanSupplier condition, long timeoutMillis) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true)
		{
			deliverStartedServices();
			// idleFor moves the looper's clock on 20 ms and runs whatever became due. With the
			// real 20 ms sleep below, app time keeps roughly in step with wall time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			// The deadline is checked only after the condition, so a condition that holds on the
			// last pass still succeeds.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for the app");
			Thread.sleep(20);
		}
	}

	/**
	 * Runs the app for a while, so that whatever it started can finish.
	 */
	void settle(long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// Waits on the clock alone. The extra second of timeout keeps this wait from ever timing
		// out.
		runUntil(() -> System.currentTimeMillis() > end, millis + 1000);
	}

	/**
	 * First ends the services that stopped themselves since the last pass, then feeds the queued
	 * started intents to their services in order.
	 */
	void deliverStartedServices() throws Exception
	{
		// Iterates over a copy, because endIfStopped removes entries from the map.
		for (String name : new ArrayList<>(services.keySet()))
			endIfStopped(name);
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			Service service = services.get(name);
			if (service == null)
				service = create(name);
			// Recorded before onStartCommand, so a stopSelf(id) made inside the call compares
			// against this id.
			lastStartIds.put(name, ++startId);
			service.onStartCommand(intent, 0, startId);
			// Checked after every intent, so a service that stops itself in onStartCommand ends
			// before the next intent, which then makes a new instance.
			endIfStopped(name);
		}
	}

	void stop()
	{
		// A delay of 0 closes the server at once, without waiting for open exchanges.
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * An RSS 2.0 podcast feed of the given number of episodes, each enclosing
	 * http://podcast.example.com/episodes/N.wav.
	 */
	static byte[] feed(int episodes)
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
			+ "<title>Word on Fire</title><itunes:author>Robert Barron</itunes:author><link>http://podcast.example.com/</link>"
			+ "<description>Sermons and talks</description>");
		for (int i = 1; i <= episodes; i++)
		{
			// Episode i gets day 0i and duration 0i:30, a pattern that holds for up to nine
			// episodes.
			xml.append("<item><title>Episode ").append(i).append("</title>")
				.append("<description>About episode ").append(i).append("</description>")
				.append("<pubDate>Sun, 0").append(i).append(" Mar 2026 10:00:00 +0000</pubDate>")
				.append("<enclosure url=\"http://podcast.example.com/episodes/").append(i).append(".wav\" length=\"8044\" type=\"audio/wav\"/>")
				.append("<itunes:duration>0").append(i).append(":30</itunes:duration></item>");
		}
		return xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A WAV file of one second of silence, 8 kHz mono 8-bit.
	 */
	static byte[] wav()
	{
		int samples = 8000;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		// The RIFF size counts everything after this field: the 36 remaining header bytes plus the
		// data, 8036 here.
		writeInt(out, 36 + samples);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		writeInt(out, 16);
		out.write(1);
		out.write(0);
		out.write(1);
		out.write(0);
		writeInt(out, 8000);
		writeInt(out, 8000);
		out.write(1);
		out.write(0);
		out.write(8);
		out.write(0);
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		writeInt(out, samples);
		for (int i = 0; i < samples; i++)
			out.write(128);
		return out.toByteArray();
	}

	private static void writeInt(ByteArrayOutputStream out, int value)
	{
		for (int i = 0; i < 4; i++)
			out.write(value >> (8 * i));
	}
}
