/*
 * Extends Gallery to report when the user drags against the first or last item, and moves the
 * children directly with the finger. onScroll watches for small horizontal steps toward an edge
 * while that edge's item is visible and sets a flag. The next move, up or cancel event in
 * onTouchEvent passes the flag to the OnEdgeListener and clears it. Flinging is turned off, and an
 * optional mode handles taps as item clicks.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.Gallery;

public class YoGallery extends Gallery {
	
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
	
	/**
	 * Set when an edge is flagged. For the next 500 ms onScroll skips edge checks and its own
	 * child offset, and leaves the scroll to Gallery.
	 */
	private long lastEdgeTime;
	
	/**
	 * Defaults to false, so taps go to Gallery's own handling.
	 */
	private boolean itemClickEnabled;
    
	public YoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YoGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}



    private int downX;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    		if(event.getAction()==MotionEvent.ACTION_DOWN){
    			downX = (int) event.getX();
    			
    		}else if ((event.getAction()==MotionEvent.ACTION_UP)||(event.getAction()==MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_MOVE)){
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
    
    /**
     * Returns false without calling super, so releasing the finger never flings the gallery on to
     * other items.
     */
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
		if(System.currentTimeMillis() - lastEdgeTime < 500){
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
		Adapter adapter = getAdapter();
		if(edgeListener != null&&adapter!=null){
			
			// distanceX is the previous X minus the current X, so a negative value means the
			// finger moved right, toward the start. Example: distanceX -12 with distanceY 3 counts
			// as a left step. -50 is too fast, and -3 is too small.
			boolean scroll2Left = (distanceX > -40 && distanceX < -5 && distanceY > -10 && distanceY < 10);
			boolean scroll2Right = (distanceX > 5 && distanceX < 20 && distanceY > -10 && distanceY < 10);
	        int firstVisibleItemPosition = getFirstVisiblePosition();
	        int lastVisibleItemPosition = getLastVisiblePosition();
	        if (scroll2Left && (firstVisibleItemPosition == 0)) {
	            lastEdgeTime = System.currentTimeMillis();
	            leftEdgeReached = true;
	        } else if (scroll2Right && (lastVisibleItemPosition >= adapter.getCount() - 1)) {
	            lastEdgeTime = System.currentTimeMillis();
	            rightEdgeReached = true;
	        }
	      
		}
		
        // Example: lastX 100 and a current X of 130 move every child 30px right, and Gallery then
        // applies its own scroll as well.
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
	
	private float velocity;

	public void setVelocity(float velocity) {
		this.velocity = velocity;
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
