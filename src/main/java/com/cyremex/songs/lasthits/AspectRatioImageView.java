/*
 * Sizes an image view so that it keeps its drawable's proportions, optionally within a fraction of
 * an ancestor view's size. The constructor reads the lock bits, the reference view id and the two
 * ratios from XML attributes once. onMeasure takes padding off the offered size and may cap it by
 * the ancestor. Then, according to the lock bits, it derives one or both dimensions from the
 * drawable's intrinsic size and hands exact specs to ImageView's own measuring.
 */
package com.cyremex.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean lockWidthRatio;
	private final boolean lockHeightRatio;
	private final int referenceViewId;
	/**
	 * Fraction of the reference view's width the content may use. It defaults to 1, and with a
	 * height ratio of 1 as well the cap is turned off.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectLock is a bit set: bit 1 locks the width ratio and bit 2 locks the height ratio,
		// so a value of 3 locks both.
		lockWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectLock, 0) & 1) == 1);
		lockHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectLock, 0) & 2) == 2);
		// NO_ID means no reference view, and the ancestor cap is skipped.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		// Content size is taken from the spec whatever its mode, so an UNSPECIFIED spec can leave
		// 0 or less once padding is removed.
		double width = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double height = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		if (referenceViewId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
			double maxWidth = -1;
			double maxHeight = -1;
			View refView;

			// Find the ancestor whose size limits this view.
			// The walk ends at the root, whose parent is not a View.
			for (refView = getParent() instanceof View ? (View) getParent() : null; refView != null;
					refView = refView.getParent() instanceof View ? (View) refView.getParent() : null) {
				if (refView.getId() == referenceViewId) {
					break;
				}
			}
			if (refView != null) {
				ViewGroup.LayoutParams layoutParams = refView.getLayoutParams();
				if (null != layoutParams) {
					// A fixed layout size wins over the measured size, which comes from the
					// ancestor's latest measure pass. Example: ratio 0.5, layout width 800 and 20
					// of padding give maxWidth 0.5*800-20 = 380.
					maxWidth = widthRatio * (layoutParams.width > 0 ? layoutParams.width : refView.getMeasuredWidth()) - hPadding;
					maxHeight = heightRatio * (layoutParams.height > 0 ? layoutParams.height : refView.getMeasuredHeight()) - vPadding;
				}
			}
			// The -1 default stays when no ancestor matches or it has no layout params, and any
			// value not above 0 leaves that side uncapped; the cap can only shrink the size.
			if (maxWidth > 0 && width > maxWidth) width = maxWidth;
			if (maxHeight > 0 && height > maxHeight) height = maxHeight;
		}
		Drawable drawable = getDrawable();
		if(null != drawable) {
			// With both locks the drawable is fitted inside the box by the smaller ratio. Example:
			// box 300x400 and drawable 200x100 give ratios 1.5 and 4, so the view becomes 300x150
			// plus padding; adding 0.5 before the int cast rounds to nearest.
			if(lockWidthRatio && lockHeightRatio) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so they fall back to normal
				// ImageView measuring.
				if(drawableWidth > 0 && drawableHeight > 0) {
					double ratioA = Math.abs(width / drawableWidth);
					double ratioB = Math.abs(height / drawableHeight);
					double ratio = Math.min(ratioA, ratioB);
					widthSize = (int) (drawableWidth * ratio + 0.5);
					widthSize += hPadding;
					widthMode = MeasureSpec.EXACTLY;
					heightSize = (int) (drawableHeight * ratio + 0.5);
					heightSize += vPadding;
					heightMode = MeasureSpec.EXACTLY;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(widthSize, widthMode),
							MeasureSpec.makeMeasureSpec(heightSize, heightMode)
						);
				} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				if(lockWidthRatio) {
					double drawableWidth = drawable.getIntrinsicWidth();
					if(drawableWidth > 0) {
						double drawableHeight = drawable.getIntrinsicHeight();
						// Only the height is derived, from the possibly capped width; the incoming
						// width spec is passed on unchanged. Example: width 300 and drawable
						// 200x100 give height 150 plus vertical padding.
						heightSize = (int) (width * drawableHeight / drawableWidth + 0.5) + vPadding;
						heightMode = MeasureSpec.EXACTLY;
						super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, heightMode));
					} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else if(lockHeightRatio) {
					double drawableHeight = drawable.getIntrinsicHeight();
					if(drawableHeight > 0) {
						double drawableWidth = drawable.getIntrinsicWidth();
						widthSize = (int) (height * drawableWidth / drawableHeight + 0.5) + hPadding;
						widthMode = MeasureSpec.EXACTLY;
						super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), heightMeasureSpec);
					} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
