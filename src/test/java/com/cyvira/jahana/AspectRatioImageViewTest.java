/*
 * Checks how AspectRatioImageView measures itself from its adjust, widthFraction and parentViewId
 * attributes, using a 200x100 drawable. view builds the view from an attribute set and adds the
 * drawable when asked. measure gives an exact width and an at-most height and reads back the
 * measured size. One case puts the view inside a sized ancestor to exercise the fraction bound.
 */
package com.cyvira.jahana;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private static AspectRatioImageView view(String adjust, boolean image, String widthFraction)
	{
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
		// A width fraction always comes with parentViewId naming the recycler id, because the
		// fraction is taken of that ancestor.
		if(widthFraction != null) builder.addAttribute(R.attr.widthFraction, widthFraction).addAttribute(R.attr.parentViewId, "@id/recycler");
		AttributeSet attrs = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(AppHarness.app(), attrs);
		if(image)
		{
			ShapeDrawable drawable = new ShapeDrawable();
			drawable.setIntrinsicWidth(200);
			drawable.setIntrinsicHeight(100);
			view.setImageDrawable(drawable);
		}
		return view;
	}

	private static int[] measure(AspectRatioImageView view, int width, int height)
	{
		// The width is fixed and the height only capped, so the height is the side the view may
		// choose.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	@Test
	public void sizesItselfFromItsAttributes()
	{
		// Both flags fit a 200x100 image into 300x300.
		assertEquals("300x150", size(measure(view("width|height", true, null), 300, 300)));
		// The width flag keeps the width spec and derives the height; the height flag the reverse.
		assertEquals("300x150", size(measure(view("width", true, null), 300, 300)));
		AspectRatioImageView tall = view("height", true, null);
		// Here the height is exact at 300, and the 2:1 image yields a width of 600, beyond the 100
		// px that the at-most width spec allows.
		tall.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		assertEquals("600x300", tall.getMeasuredWidth() + "x" + tall.getMeasuredHeight());
		// Half of a 1000 px ancestor, less 20 px of padding, bounds a 600 px spec to 480.
		AspectRatioImageView bounded = view("width|height", true, "0.5");
		bounded.setPadding(10, 10, 10, 10);
		FrameLayout ancestor = new FrameLayout(AppHarness.app());
		// The ancestor carries the id that parentViewId names; its 1000 px layout width is what
		// the 0.5 fraction applies to.
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
		ancestor.addView(bounded);
		// 480 px of content at 2:1 is 240 px high; the 10 px padding on each side adds 20, giving
		// 500x260.
		assertEquals("500x260", size(measure(bounded, 600, 1000)));
		// Without a drawable the spec stands.
		AspectRatioImageView empty = view("width|height", false, null);
		// Both specs are exact here, so even with a drawable the view would have no free side.
		empty.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		assertEquals("300x200", empty.getMeasuredWidth() + "x" + empty.getMeasuredHeight());
	}

	private static String size(int[] size)
	{
		return size[0] + "x" + size[1];
	}
}
