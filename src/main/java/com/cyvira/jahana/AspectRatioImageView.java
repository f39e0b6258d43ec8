package com.cyvira.jahana;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

// ImageView whose height or width can be defined based on a percentage
// of an ancestor's height or width respectively, and which preserves an image's aspect ratio
// while resizing it to either fill the specified width or fill the specified height.

public class AspectRatioImageView extends ImageView {
	/**
	 * Bit 0 (value 1) of the first attribute sets this flag; bit 1 (value 2) sets adjustHeight; 3
	 * sets both.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentViewId;
	private final double widthFraction;
	private final double heightFraction;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Determine whether to adjust width or height (or both) based on image aspect ratio.
		adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// Optional id of an ancestor view whose scaled size bounds this view's size.
		parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		// Both fractions default to 1.0, which turns off the ancestor bound even when an ancestor
		// id is given.
		widthFraction = typedArray.getFloat(R.styleable.AspectRatioImageView_widthFraction, 1.0f);
		heightFraction = typedArray.getFloat(R.styleable.AspectRatioImageView_heightFraction, 1.0f);
		typedArray.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// This can go negative when padding exceeds the spec size. The Math.abs in the fit branch
		// keeps that scale non-negative.
		double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		if (parentViewId != -1 && (widthFraction != 1.0 || heightFraction != 1.0)) {
			// Walk up the view hierarchy; the root's parent is not a View.
			View parentView = (this.getParent() instanceof View) ? (View) this.getParent() : null;
			while (parentView != null) {
				if (parentView.getId() == parentViewId) {
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (lp != null) {
						double w, h;
						// Only a positive layout width is an explicit pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured width is used
						// instead.
						if (lp.width > 0)
							w = lp.width * widthFraction - horizontalPadding;
						else
							w = parentView.getMeasuredWidth() * widthFraction - horizontalPadding;
						if (lp.height > 0)
							h = lp.height * heightFraction - verticalPadding;
						else
							h = parentView.getMeasuredHeight() * heightFraction - verticalPadding;
						// The ancestor bound can only shrink the desired size, never grow it, and
						// non-positive bounds are ignored. Example: an ancestor 1000 px wide with
						// fraction 0.5 and 20 px padding gives 480, so a 600 px spec becomes 480.
						desiredWidth = (w > 0 && desiredWidth > w) ? w : desiredWidth;
						desiredHeight = (h > 0 && desiredHeight > h) ? h : desiredHeight;
					}
					// Only the nearest ancestor with the matching id is used.
					break;
				}
				parentView = (parentView.getParent() instanceof View) ? (View) parentView.getParent() : null;
			}
		}

		Drawable image = getDrawable();
		if(image != null) {
			if (adjustWidth && adjustHeight) {
				// Fit the image inside the desired size, keeping its aspect ratio.
				double imageWidth = image.getIntrinsicWidth();
				double imageHeight = image.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so they fall back to normal
				// measuring.
				if (imageWidth > 0 && imageHeight > 0) {
					double scaleFactor = Math.min(Math.abs(desiredWidth / imageWidth), Math.abs(desiredHeight / imageHeight));
					// Adding .5 before truncating rounds to the nearest pixel. Example: a 200x100
					// image in 300x300 scales by min(1.5, 3) = 1.5, giving 300x150 plus padding.
					int w = (int)(imageWidth * scaleFactor + .5) + horizontalPadding;
					int h = (int)(imageHeight * scaleFactor + .5) + verticalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth) {
				// Derive the height from the width and the image aspect ratio.
				double imageWidth = image.getIntrinsicWidth();
				double imageHeight = image.getIntrinsicHeight();
				if (imageWidth > 0) {
					int h = (int)(desiredWidth * imageHeight / imageWidth + .5) + verticalPadding;
					// The width keeps the caller's spec. Only the height is forced to EXACTLY.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight) {
				// Derive the width from the height and the image aspect ratio.
				double imageWidth = image.getIntrinsicWidth();
				double imageHeight = image.getIntrinsicHeight();
				if (imageHeight > 0) {
					int w = (int) ((desiredHeight * imageWidth / imageHeight) + .5) + horizontalPadding;
					// The height keeps the caller's spec. Only the width is forced to EXACTLY.
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				// Retain the preset width and height.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// Retain the preset width and height.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
