/*
 * Repeats an action on the Handler of the thread that created it. Posting runnable runs the action
 * once, and while running is true it posts itself again every interval; clearing running ends the
 * loop after the next run.
 */
package com.cyvira.jahana;

import android.os.Handler;

public class Blinker
{
	public final Handler handler = new Handler();
	public final Runnable runnable;
	public long interval = 500L;
	public boolean running;

	// The runnable runs the given action, then posts itself again every interval while running.
	public Blinker(final Runnable action)
	{
		runnable = new Runnable()
		{
			@Override
			public final void run()
			{
				action.run();
				if(running) handler.postDelayed(this, interval);
			}
		};
	}
}
