/*
 * Launches the activity as the launcher would and prints its title, each recycler row's text, the
 * track line and whether each transport button is visible. It then draws the window into
 * target/screen.png. NATIVE graphics mode is what makes drawing the decor view produce real pixels
 * for the image. It asserts nothing; its output is read by a person.
 */
package com.cyvira.jahana;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// Starts the app as the launcher does, prints what its screen shows and writes it to target/screen.png:
// mvn -q test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Audio569369 activity = AppHarness.launch(null).get();
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		for(int i = 0; i < list.getChildCount(); i++) System.out.println("Row " + (i + 1) + ": " + text(list.getChildAt(i)));
		System.out.println("Track: " + text(activity.findViewById(R.id.track_title)) + "  " + text(activity.findViewById(R.id.time_current)) + " / " + text(activity.findViewById(R.id.time_total)));
		for(int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat})
		{
			View button = activity.findViewById(id);
			// Buttons are named by their content description, and any state other than VISIBLE
			// prints as gone.
			System.out.println("Button " + button.getContentDescription() + ": " + (button.getVisibility() == View.VISIBLE ? "shown" : "gone"));
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Draws the whole decor view, action bar included, at its laid-out size.
		screen.draw(new Canvas(bitmap));
		try(FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}

	// The text a view shows, its children's joined for a row.
	private static String text(View view)
	{
		// A TextView returns its own text, even when empty. A group joins its children's non-empty
		// texts with " | ", so children "A", "" and "B" give "A | B". Any other view gives an
		// empty string.
		if(view instanceof TextView) return ((TextView)view).getText().toString();
		StringBuilder text = new StringBuilder();
		if(view instanceof android.view.ViewGroup)
			for(int i = 0; i < ((android.view.ViewGroup)view).getChildCount(); i++)
			{
				String child = text(((android.view.ViewGroup)view).getChildAt(i));
				if(child.length() > 0) text.append(text.length() > 0 ? " | " : "").append(child);
			}
		return text.toString();
	}
}
