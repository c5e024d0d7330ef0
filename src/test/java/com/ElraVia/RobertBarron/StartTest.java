/*
 * Launches the app cold and checks that it opens on the podcast list screen under the app's own
 * Application class, with its title and a visible list.
 */
package com.ElraVia.RobertBarron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
	}

	@After
	public void tearDown()
	{
		host.stop();
	}

	@Test
	public void theAppOpensOnTheListScreenWithItsTitle() throws Exception
	{
		Activity activity = host.launch();
		assertTrue(activity.getApplication() instanceof AndromoApplication);
		assertTrue(activity instanceof Podcast27916);
		assertEquals("Podcast", ((AppCompatActivity)activity).getSupportActionBar().getTitle());
		// isShown needs the recycler and every parent to be visible, not only the view itself.
		assertTrue(activity.findViewById(R.id.recycler).isShown());
	}
}
