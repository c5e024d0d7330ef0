/*
 * Renders the launched list screen to a PNG file. Host launches the list with the three-episode
 * feed, and the looper then runs half a second more. The window's decor view is drawn into a
 * bitmap of its own size, and its visible texts are walked depth first.
 */
package com.ElraVia.RobertBarron;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (README.md): launches the app with Host doing the device's part and a local
 * server answering for the feed's host, then writes the screen to target/start-screen.png and
 * prints the texts that it shows. Not one of the tests: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Host host = new Host();
		Activity activity = host.launchList();
		host.settle(500);

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the root's laid-out size, and createBitmap throws on a zero size. The
		// screen must therefore be laid out before this line runs.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/start-screen.png"))
		{
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " (target/start-screen.png)");
		printTexts(root);
		host.stop();
	}

	private static void printTexts(View view)
	{
		// A view that is invisible or gone is skipped together with its whole subtree. Empty
		// TextViews are not printed either, so the output lists only what is actually on screen.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println("  " + ((TextView)view).getText());
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				printTexts(((ViewGroup)view).getChildAt(i));
		}
	}
}
