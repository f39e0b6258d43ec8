/*
 * Launches the activity once with the harness and checks the first screen. It checks the title,
 * one row per track title resource, idle playback controls, the hidden and empty ad layout, and
 * the services the launch started. The started-service queue is read directly and never run, so
 * the counted intents are exactly those that the launch produced.
 */
package com.cyvira.jahana;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void launchShowsTitleRowsAndIdleControlsWithoutAds()
	{
		Audio569369 activity = AppHarness.launch(null).get();
		assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		String[] titles = activity.getResources().getStringArray(R.array.Audio569369_track_titles);
		assertEquals(titles.length, recycler.getAdapter().getItemCount());
		// Child count equal to item count shows that every row was laid out, not just that the
		// adapter was filled.
		assertEquals(titles.length, recycler.getChildCount());
		// Each row is a TextView showing the title at the same index.
		for(int n = 0; n < titles.length; n++) assertEquals(titles[n], ((TextView)recycler.getChildAt(n)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		// Both times read 0:00 before any track has prepared.
		assertEquals("0:00", ((TextView)activity.findViewById(R.id.time_current)).getText().toString());
		assertEquals("0:00", ((TextView)activity.findViewById(R.id.time_total)).getText().toString());
		assertEquals("No track", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
		// The controls take the toolbar theme's background.
		assertEquals(0xFF3F51B5, ((ColorDrawable)activity.findViewById(R.id.music_controls).getBackground()).getColor());
		LinearLayout ads = activity.findViewById(R.id.contentAdLayout);
		assertEquals(View.GONE, ads.getVisibility());
		assertEquals(0, ads.getChildCount());
		// The cache service is started as well as bound (Robolectric lists both), so it outlives the activity's binding.
		List<String> started = new ArrayList<>();
		// Drains the queue and only collects each action; no intent is handed to a service here.
		for(Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) started.add(intent.getAction());
		assertEquals(2, Collections.frequency(started, AudioCacheService.INTENT_ACTION_START));
	}
}
