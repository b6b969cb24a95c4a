/*
 * Shows an image the user can drag with one finger and pinch-zoom with two, by editing the view's
 * image matrix. Touches are ignored for movement until setReady(true) fits and centres the
 * drawable inside the view. Every touch also goes to a GestureDetector. Each single tap posts a
 * message that a Handler delivers 320 ms later as onTick to the registered listener.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.SysUtils;

public class YoMoveImage extends ImageView{	
	private int unusedCounter = 0;
	
	private Handler handler;
	private GestureDetector gestureDetector ;	
	private OnTickListener listener;
	
	public YoMoveImage(Context context, AttributeSet attrs) {
        super(context, attrs);        
        setupHandlers();
    }	
	
	private void setupHandlers()
	{
	    // The Handler binds to the looper of the constructing thread, so onTick arrives on that
	    // thread.
	    handler = new Handler() {
	    	
            @Override 
            public void handleMessage(Message msg)
            { 
                super.handleMessage(msg); 
                
                if (null != listener) {
                	listener.onTick();
                }
            } 
	    }; 		
	    
	    gestureDetector =new GestureDetector(this.getContext(), new GestureDetector.OnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) 
			{
				// Every tap-up queues its own tick, so two quick taps produce two onTick calls.
				handler.sendEmptyMessageDelayed(0, 320);
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				return false;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
	}
	
	Matrix matrix = new Matrix(); 
    Matrix savedMatrix = new Matrix(); 
       				  
    static final int NONE = 0; 
    static final int DRAG = 1; 
    static final int ZOOM = 2; 
    /**
     * Pointer state ties ACTION_DOWN and ACTION_POINTER_DOWN to the ACTION_MOVE events that follow
     * them.
     */
    int touchMode = NONE; 
    PointF startPoint = new PointF(); 
    PointF midPoint = new PointF();  //two fingers center
    float oldDist = 1f; 	
    
    private boolean ready;

	@Override
	public boolean onTouchEvent(MotionEvent rawEvent) 
	{
		gestureDetector.onTouchEvent(rawEvent);
		if (!ready) {
			// Returning true before ready still claims the gesture, so the view keeps receiving it
			// and taps keep reaching the detector.
			return true;
		}

		YoMoveImage view = this;
		MotionEvent event = rawEvent;
		view.setScaleType(ScaleType.MATRIX);
		switch (event.getAction() & MotionEvent.ACTION_MASK) 
		{ 
		case MotionEvent.ACTION_DOWN: 
			// Saves the matrix at touch-down so each move is applied from this base rather than
			// added to the previous move.
			savedMatrix.set(matrix); 
			startPoint.set(event.getX(), event.getY()); 
			touchMode = DRAG;
			break; 

		case MotionEvent.ACTION_POINTER_DOWN: 
			oldDist = spacing(event); 
			// Zoom starts only when the two fingers are more than 5 px apart, so the scale ratio
			// never divides by a near-zero distance.
			if (oldDist > 5f) 
			{ 
				savedMatrix.set(matrix); 
				calcMidPoint(midPoint, event); 
				touchMode = ZOOM; 
			} 
			break; 

		case MotionEvent.ACTION_UP: 
		case MotionEvent.ACTION_POINTER_UP: 
			touchMode = NONE; 
			break; 
		case MotionEvent.ACTION_MOVE: 
			if (touchMode == DRAG) 
			{
				matrix.set(savedMatrix);
				if (view.getLeft() >= -392) {
					matrix.postTranslate(event.getX() - startPoint.x,
							event.getY() - startPoint.y);
				}
			}
			else if (touchMode == ZOOM) 
			{
				float newDist = spacing(event); 
				if (newDist > 5f) {
					matrix.set(savedMatrix);
					// The ratio is taken against the starting finger distance. Fingers moving from
					// 100 px to 150 px apart scale the saved matrix by 1.5 about their midpoint.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, midPoint.x, midPoint.y);
				}
			}
			break; 
		} 

		view.setImageMatrix(matrix); 

		// Always consumes the event so the whole gesture stays with this view.
		return true;
	}
	
	@SuppressWarnings("deprecation")
	private float spacing(MotionEvent event) { 
		float x = event.getX(0) - event.getX(1); 
		float y = event.getY(0) - event.getY(1); 
		return FloatMath.sqrt(x * x + y * y); 
	} 
	
	/**
	 * Averages the two pointer positions into the supplied point, which avoids allocating a new
	 * object on each event.
	 */
	private void calcMidPoint(PointF point, MotionEvent event) { 
		float x = event.getX(0) + event.getX(1); 
		float y = event.getY(0) + event.getY(1); 
		point.set(x / 2, y / 2); 
	}
	
	public interface OnTickListener {
		void onTick();
	}
	
	public void setListener(OnTickListener listener) { this.listener = listener; }
	
	public void setReady(boolean ready) {
		this.ready = ready;
		if (this.ready) {
			setScaleType(ScaleType.MATRIX);
			int w = getWidth();
			int h = getHeight();
			// Before layout the view can measure 0, so the parent's size is used instead.
			if (0 == w || 0 == h) {
				View v = (View)getParent();
				if (null != v) {
					w = v.getWidth();
					h = v.getHeight();
				}
			}
			// Requires a drawable to be set before calling setReady(true).
			int imgW = getDrawable().getIntrinsicWidth();
			int imgH = getDrawable().getIntrinsicHeight();
			
			float imgW2 = SysUtils.dip2px(getContext(), imgW);
			float w2 = Math.min(imgW2, w);
			// Each axis scale is the smaller of the dip2px result and the view size, divided by
			// the intrinsic size. For a 200x100 image where dip2px returns 400 and 200, in a
			// 300x600 view, the axis scales are 300 / 200 = 1.5 and 200 / 100 = 2, and the
			// smaller, 1.5, is used.
			float scale2 = w2/imgW;
			
			float imgH2 = SysUtils.dip2px(getContext(), imgH);
			float h2 = Math.min(imgH2, h);
			float scale3 = h2/imgH;
			
			float scale = Math.min(scale2, scale3);
			
			// The matrix is not reset first, so the fit is applied on top of whatever the matrix
			// already holds.
			matrix.postScale(scale, scale);
			
			// This centres the scaled image. In the example above, deltaX is (300 - 300) / 2 = 0
			// and deltaY is (600 - 150) / 2 = 225, and negative offsets are clamped to 0 so the
			// top-left corner never leaves the view.
			float deltaX = (w - imgW*scale)/2;
			if (deltaX<0) {deltaX = 0;}
			float deltaY = (h - imgH*scale)/2;
			if (deltaY<0) {deltaY = 0;}
			
			matrix.postTranslate(deltaX, deltaY);
			
			setImageMatrix(matrix);
		}
	}
}
