/*
 * Neither starts nor stops itself. A caller posts task to handler and removes it to stop, and may
 * track this with running. Each run reposts task 500 ms later.
 */
package com.ElraVia.RobertBarron;

import android.os.Handler;

/**
 * Runs an action again and again, every interval, from the time its task is posted until its
 * callbacks are removed.
 */
final class BlinkTimer
{
	final Handler handler = new Handler();
	final long interval = 500L;
	boolean running;
	final Runnable task;

	BlinkTimer(final Runnable action)
	{
		task = new Runnable()
		{
			@Override
			public void run()
			{
				action.run();
				handler.postDelayed(this, interval);
			}
		};
	}
}
