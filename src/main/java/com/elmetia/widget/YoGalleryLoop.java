/*
 * Extends Gallery to advance to the next item every five seconds through a self-rescheduling
 * Handler, pausing the advance while a touch is in progress. The edge detection works like
 * YoGallery's but without a cooldown, and edges are reported only on ACTION_UP. Children also move
 * with the finger during a scroll, and flinging is turned off.
 */
package com.elmetia.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.Gallery;

public class YoGalleryLoop extends Gallery {
	
	public static interface OnEdgeListener {
		void onLeftEdge(Gallery view);
		void onRightEdge(Gallery view);
	}
	
	private OnEdgeListener edgeListener;

	public void setOnEdgeListener(OnEdgeListener edgeListener) {
		this.edgeListener = edgeListener;
	}
	private boolean leftEdgeReached;
	private boolean rightEdgeReached;
	private boolean itemClickEnabled;
	/**
	 * Delay in milliseconds between automatic advances.
	 */
	private long interval = 5000;
	private boolean touching = false;
	
	public YoGalleryLoop(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Field initializers run before the constructor body, so the handler already exists here.
		scheduleScroll();
	}

	public YoGalleryLoop(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scheduleScroll();
	}
    
	/**
	 * Posts one delayed message. Its handling posts the next one, which forms the loop.
	 */
	protected void scheduleScroll()
	{
		handler.sendEmptyMessageDelayed(0, interval);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing the pending message first leaves only one message in the loop after an attach.
		handler.removeMessages(0);
		scheduleScroll();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Stops the loop, since the handler otherwise keeps posting after the view leaves the
		// window.
		handler.removeMessages(0);
		super.onDetachedFromWindow();
	}
	
	// Advances to the next item every interval unless the user is touching
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(!touching)
			{
				onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			}
			// Reschedules even while touching, so advancing resumes within one interval after the
			// finger lifts.
			scheduleScroll();
		}
	};

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    		// Set for every event and cleared on ACTION_UP or ACTION_CANCEL.
    		touching = true;
    		if(event.getAction()==MotionEvent.ACTION_DOWN){

    		} else if (event.getAction()==MotionEvent.ACTION_CANCEL){
    			touching = false;
    		} else if ((event.getAction()==MotionEvent.ACTION_UP)){
    			touching = false;
    			if (edgeListener != null) {
     	            if (leftEdgeReached) {
     	            	edgeListener.onLeftEdge (this);
     	            	leftEdgeReached = false;
     	            } else if (rightEdgeReached) {
     	            	edgeListener.onRightEdge (this);
     	            	rightEdgeReached = false;
     	            }
    			}
    		}
    		
    		return super.onTouchEvent(event);
    }
    
    public boolean onFling(android.view.MotionEvent e1, android.view.MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
    
	private int lastX;
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Sets the baseline that onScroll uses to move the children by the finger's change in X.
		lastX = (int)e.getX();
		return super.onDown(e);
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		Adapter adapter = getAdapter();
		if(edgeListener != null && adapter!=null){
			
			// A left-edge step needs distanceX between -20 and -5, a right-edge step between 5 and
			// 20, and |distanceY| under 10. The left edge counts only while the first visible
			// position is 0.
			boolean scroll2Left = (distanceX > -20 && distanceX < -5 && distanceY > -10 && distanceY < 10);
			boolean scroll2Right = (distanceX > 5 && distanceX < 20 && distanceY > -10 && distanceY < 10);
	        int firstVisibleItemPosition = getFirstVisiblePosition();
	        int lastVisibleItemPosition = getLastVisiblePosition();
	        if (scroll2Left && (firstVisibleItemPosition == 0)) {
	            leftEdgeReached = true;
	        } else if (scroll2Right && (lastVisibleItemPosition >= adapter.getCount() - 1)) {
	            rightEdgeReached = true;
	        }
	      
		}
		
        // Example: lastX 200 and a current X of 180 move every child 20px left, before Gallery
        // applies its own scroll.
        int offSize=(int) e2.getX()-lastX;
		offsetChildren(offSize);
		lastX =(int) e2.getX();
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
	
	@Override
	 public boolean onSingleTapUp(MotionEvent e) {
	     if (itemClickEnabled) {
			// pointToPosition gives -1 when no item is under the tap. Subtracting the first
			// visible position converts the adapter position into a child index.
			int mDownTouchPosition = pointToPosition((int)e.getX(), (int)e.getY());
			if (mDownTouchPosition >= 0) {
				final View mDownTouchView = this.getChildAt(mDownTouchPosition - this.getFirstVisiblePosition());
				performItemClick(mDownTouchView, mDownTouchPosition, getAdapter().getItemId(mDownTouchPosition));
				return true;
			}
			return false;
		} else
			return super.onSingleTapUp(e);
	}
	
	/**
	 * Shifts each child horizontally by calling layout directly, without going through Gallery's
	 * scrolling, and redraws.
	 */
	private void offsetChildren(int dis)
	{
		int len = getChildCount();
		for (int i = 0; i < len; i++) {
			View view = getChildAt(i);
			view.layout(view.getLeft() + dis, view.getTop(), view.getRight() + dis, view.getBottom());
		}
		invalidate();
	}
    
}
