/*
 * Draws a row of page markers, one drawable per page, using the selected drawable for the current
 * page. The width and height come from the normal drawable's intrinsic size, so nothing is sized
 * or drawn until a normal drawable is set and the page count is positive. The setters that change
 * geometry request a new layout as well as a redraw.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicator extends View {

	private int pageCount;
	private int currentPage;
	private int spacing = 15;
	private Drawable normalDrawable;
	private Drawable selectedDrawable;
	
	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs. Example: 3 pages, a 10px-wide normal drawable and
		// spacing 15 give 3*10 + 2*15 + 2 = 62px wide and h+2 tall.
		if (normalDrawable != null && pageCount > 0) {
			int w = normalDrawable.getIntrinsicWidth();
			int h = normalDrawable.getIntrinsicHeight();
			setMeasuredDimension (pageCount * w + (pageCount - 1) * spacing + 2, h + 2);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (normalDrawable != null && pageCount > 0) {
			int x = 0;
			Drawable drawable = null;
			for (int i = 0; i < pageCount; i++) {
				// Falls back to the normal drawable when no selected drawable is set. Each step
				// advances by the drawn drawable's own width, so a selected drawable of a
				// different width shifts the markers after it.
				drawable = i == currentPage ? selectedDrawable : normalDrawable;
				if (drawable == null) {
					drawable = normalDrawable;
				}
				
				int w = drawable.getIntrinsicWidth();
				int h = drawable.getIntrinsicHeight();
				drawable.setBounds(x, 0, x + w, h);
				drawable.draw(canvas);
				x += w + spacing;
			}
		}
	}

	// Public methods
	
	public void setPageCount(int num) {
		// currentPage is not clamped again here, so an index past the new count simply highlights
		// no marker.
		pageCount = num;
		invalidate();
		requestLayout();
	}

	/**
	 * The upper clamp runs first so that an empty indicator ends at 0. With pageCount 0, an index
	 * of 5 becomes -1 and then 0.
	 */
	public void setCurrentPage(int idx) {
		if (idx >= pageCount) {
			idx = pageCount - 1;
		}
		
		if (idx < 0) {
			idx = 0;
		}
		
		currentPage = idx;
		invalidate();
	}
	
	public void setNormalDrawable(Drawable drawable) {
		// Comparing by identity skips the relayout when the same drawable is set again.
		if (drawable != normalDrawable) {
			normalDrawable = drawable;
			invalidate();
			requestLayout();
		}
	}
	
	public void setNormalDrawableRes(int resId) {
		setNormalDrawable(getContext().getResources().getDrawable(resId));
	}

	public void setSelectedDrawable(Drawable drawable) {
		if (drawable != selectedDrawable) {
			selectedDrawable = drawable;
			invalidate();
			requestLayout();
		}
	}

	public void setSelectedDrawableRes(int resId) {
		setSelectedDrawable(getContext().getResources().getDrawable(resId));
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
		invalidate();
		requestLayout();
	}
}
