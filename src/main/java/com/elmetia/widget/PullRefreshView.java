/*
 * Adds a pull-to-refresh header above its content. The header is laid out at minus its own height
 * so that it sits just out of view, and a vertical drag moves every child down while the list
 * shows its first item at the top. A GestureDetector's onScroll moves the children and switches
 * between the "pull further" and "release to refresh" states, which flip the arrow.
 * dispatchTouchEvent decides on release whether to refresh or spring back. triggerRefresh holds
 * the header fully visible and calls the listener, and the header returns only when
 * onRefreshComplete or finishRefresh is called.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lanvotec.foundation.resources.ResourceIds;

public class PullRefreshView extends FrameLayout implements GestureDetector.OnGestureListener {
	
	private long lastRefreshTime = 0;
	private GestureDetector gestureDetector;
	private AdapterView<?> contentView;
	private RotateAnimation flipUpAnimation, flipDownAnimation;
	
	private View headerView;
	private ImageView arrowImage;
	private ProgressBar progressBar;
	private OnRefreshListener refreshListener;
	
  private int headerHeight;
  
	public PullRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The header must be inflated before setState runs, because the RELEASE case uses
		// arrowImage and progressBar.
		gestureDetector = new GestureDetector(getContext(), this);
		initHeaderView();
		initAnimations();
		setState(PULL_STATE_RELEASE);
	}

	private void initHeaderView() {
		View mOverView = inflate(getContext(), ResourceIds.LayoutIds.pullRefreshHeadLayout, null);
		headerView = mOverView;
		// The header becomes the first child at full width, and onLayout recognizes it by
		// identity.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(mOverView, params);
		arrowImage = (ImageView) mOverView.findViewById(ResourceIds.ViewIds.pullRefreshViewImage);
		progressBar = (ProgressBar) mOverView.findViewById(ResourceIds.ViewIds.pullRefreshViewProgress);
	}

	boolean touching = false;
	int dragDistance = 0;
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Runs for every event before the children see it. ACTION_DOWN resets the drag and records
		// the raw Y that onScroll measures from, and up or cancel ends the pull according to the
		// current state.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touching = true;
			dragDistance = 0;
			downY = (int)ev.getRawY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP ||
				   ev.getAction() == MotionEvent.ACTION_CANCEL) {
			touching = false;
			if (state == PULL_STATE_PULL_UP) {
				triggerRefresh();
			} else if (state == PULL_STATE_PULL_DIR){
				resetPull();
			}
		}
		// When onScroll consumed a move, the event is turned into ACTION_CANCEL before it reaches
		// the children, so the list stops its own scrolling or pressing while the header is being
		// pulled.
		boolean bool = gestureDetector.onTouchEvent(ev);
		if(bool){
			ev.setAction(MotionEvent.ACTION_CANCEL);
			return super.dispatchTouchEvent(ev);
		}else {
			return super.dispatchTouchEvent(ev);
		}
	}
	
	private int 	downY;
	private float   downX;
	/**
	 * 0 before any scroll, 2 for a vertical gesture, 1 for horizontal.
	 */
	private byte direction;
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// While refreshing, drags pass through to the content and the header stays fixed.
		if (state == PULL_STATE_REFRESH) {
			return false;
		}
		
		// Check direction
		if (Math.abs(e1.getRawX() - downX) > 0.0000001) {
			downX = e1.getRawX();
			float disx = e2.getRawX() - e1.getRawX();
			float disy = e2.getRawY() - e1.getRawY();
			if (Math.abs(disy) >= Math.abs(disx)) {
				direction = 2;
			} else {
				direction = 1;
			}
		}
		
		if (direction == 1) {// horizontal
			return false;
		}
		
		// If scrollY > 0, do nothing
		if (contentView != null && contentView.getChildAt(0) != null) {
			// First item is not on top.
			if (contentView.getFirstVisiblePosition() != 0) {
				return false;
			}

			// First item is on top, but its top edge is above the parent top.
			else if (contentView.getFirstVisiblePosition() == 0
					&& contentView.getChildAt(0) != null
					&& contentView.getChildAt(0).getTop() < 0) {
				return false;
			}

			// Content is not pulled down and the gesture moves up
			else if (contentView.getTop() <= 0 && distanceY > 0) {
				return false;
			}
		}
		
		// Children move by 1/2.2 of the finger's travel since ACTION_DOWN. Example: a 110px drag
		// moves them 50px. The header's top goes past 0 only after the offset exceeds
		// headerHeight, so an 80px header needs a drag of more than 176px before release starts a
		// refresh.
		int dis = (int) ((e2.getRawY() - downY) / 2.2);
		offsetChildren(dis);
		if (headerView != null && headerView.getTop() > 0) {
			setState(PULL_STATE_PULL_UP);
		} else {
			setState(PULL_STATE_PULL_DIR);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	
	private int offsetY;

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int len = getChildCount();
		for (int i = 0; i < len; i++) {
			View view = getChildAt(i);
			int width = view.getMeasuredWidth();
			int height = view.getMeasuredHeight();
			int _top = 0;
			if (headerView != null && headerView == view) {
				headerHeight = height;
				_top -= height;
			}
			else if (view instanceof AdapterView) {
				contentView = (AdapterView<?>) view;
			}
			view.layout(left, _top + offsetY, left + width, _top + offsetY + height);
			view.setTag(new LayoutBounds(left, left + width, _top, _top + height));
		}
	}
	
	class LayoutBounds {
		LayoutBounds(int _l, int _r, int _t, int _b) {
			left = _l;
			right = _r;
			top = _t;
			bottom = _b;
		}
		
		int left;
		int right;
		int top;
		int bottom;
	}
	
	/**
	 * NORMAL is only the field's initial value, because the constructor switches to RELEASE
	 * straight away.
	 */
	private static final int PULL_STATE_NORMAL = 0;  // Normal state, pulling not started or finished.
	private static final int PULL_STATE_PULL_UP = 1;  // On top of scroll view, and user wants to refresh.
	private static final int PULL_STATE_PULL_DIR = 2;  // On top of scroll view, and user does not want to refresh.
	private static final int PULL_STATE_REFRESH = 4; // Refreshing
	private static final int PULL_STATE_RELEASE = 3; // Normal state, pulling not started or finished.
	
	private int state = PULL_STATE_NORMAL; 
	
	/**
	 * The arrow animates only when the state flips between PULL_UP and PULL_DIR, so the repeated
	 * same-state calls made during a drag do not restart it. The state is stored last because the
	 * cases compare against the previous state.
	 */
	private void setState(int _state) {
		switch (_state) {
			case PULL_STATE_NORMAL:
				break;
			case PULL_STATE_PULL_UP:
				if (state == PULL_STATE_PULL_DIR) {
					arrowImage.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					arrowImage.clearAnimation();
					arrowImage.startAnimation(flipUpAnimation);
				}
				break;
			case PULL_STATE_PULL_DIR:
				if (state == PULL_STATE_PULL_UP) {
					arrowImage.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					arrowImage.clearAnimation();
					arrowImage.startAnimation(flipDownAnimation);
				}
				break;
			case PULL_STATE_RELEASE:
				// Only clears the stored offset. resetPull moves the children back afterwards.
				offsetY=0;
				arrowImage.setImageResource(ResourceIds.DrawableIds.pullRefreshViewArrow);
				arrowImage.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				break;
			case PULL_STATE_REFRESH:
				progressBar.setVisibility(View.VISIBLE);
				arrowImage.clearAnimation();
				arrowImage.setVisibility(View.INVISIBLE);
				break;
		}
		state = _state;
	}
	
	private void resetPull()
	{
		setState(PULL_STATE_RELEASE);
		offsetChildren(0);
	}
	
	/**
	 * Offsetting by headerHeight puts the header's top exactly at 0, fully shown. With no
	 * listener, the refresh completes at once and the header springs back.
	 */
	private void triggerRefresh()
	{
		setState(PULL_STATE_REFRESH);
		offsetChildren(headerHeight);
		if (refreshListener != null) {
			refreshListener.onRefresh();
		} else {
			onRefreshComplete(false, System.currentTimeMillis(), "");
		}		
	}
	
	public void startRefresh(){
		triggerRefresh();
	}
	
	/**
	 * offsetY is kept so the next onLayout places children at the same offset. A child with no tag
	 * is moved from its current position, so offsets add up for it. A tag of any other type throws
	 * ClassCastException.
	 */
	private void offsetChildren(int dis)
	{
		offsetY=dis;
		int len = getChildCount();
		for (int i = 0; i < len; i++) {
			View view = getChildAt(i);
			LayoutBounds lrtb = (LayoutBounds)view.getTag();
			if (view.getTag() == null) {
				LayoutBounds lrtb_new = new LayoutBounds(view.getLeft(), view.getLeft() + view.getWidth(), view.getTop(), view.getTop() + view.getHeight());
				view.layout(lrtb_new.left, lrtb_new.top + dis, lrtb_new.right, lrtb_new.bottom + dis);
			}
			else {
				view.layout(lrtb.left, lrtb.top + dis, lrtb.right, lrtb.bottom + dis);
			}
		}
		invalidate();
	}
	
	public static interface OnRefreshListener {
		public void onRefresh();
	}
	
	/**
	 * Call when refreshing has finished to reset the pull header.
	 */
	public void onRefreshComplete(boolean isSuccess, long time, String message) {
		// Returns without change when the header is already at rest. From a pull or refresh state,
		// it resets the offset.
		if (state == PULL_STATE_NORMAL || state == PULL_STATE_RELEASE) {
			return;
		}
		resetPull();
	}
	
	public void finishRefresh(){
		onRefreshComplete(true, System.currentTimeMillis(), null);
	}
    
    public void setOnRefreshListener(OnRefreshListener listener) {
    	refreshListener = listener;
    }
    /**
     * init pull icon animation
     */
  	private void initAnimations() {
      // Both animations turn the arrow 180 degrees about its center in 150 ms. fillAfter keeps it
      // in the end position until the next flip.
      flipUpAnimation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
      flipUpAnimation.setInterpolator(new LinearInterpolator());
      flipUpAnimation.setDuration(150);
      flipUpAnimation.setFillAfter(true);

      flipDownAnimation = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
      flipDownAnimation.setInterpolator(new LinearInterpolator());
      flipDownAnimation.setDuration(150);
      flipDownAnimation.setFillAfter(true);
  	}
}
