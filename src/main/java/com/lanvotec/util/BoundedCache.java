/*
 * Counts down from duration to zero in steps of interval seconds on a Timer thread, and relays
 * start, tick and finish to the listener on the main thread through handler. The lock on the
 * instance keeps the task's update of remaining in step with start and stop. Example: duration 10,
 * interval 3 gives ticks 10, 7, 4, 1, then about twelve seconds in a tick of 0 and finish.
 */
package com.lanvotec.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class BoundedCache {
    
    private boolean running;
    private Timer timer;
    private TimerTask timerTask;
    private int duration;
    private int interval;
    private int remaining;
    private Listener listener;
    
    public BoundedCache(int duration, int interval) {
		super();
		this.duration = duration;
		this.interval = interval;
	}
    
	/**
	 * Message what 1, 2 and 3 map to start, tick and finish, with arg1 carrying the remaining
	 * count; the listener is read again at delivery because setListener can change it after
	 * posting.
	 */
	final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			if(listener == null) {
				return false;
			}
			
			switch(msg.what) {
				case 1: listener.onStart(BoundedCache.this); break;
				case 2: listener.onTick(BoundedCache.this, msg.arg1); break;
				case 3: listener.onFinish(BoundedCache.this); break;
			}
			
			return false;
		}
	});
	
    public void setListener(Listener listener) {
		this.listener = listener;
	}
    
    public boolean isRunning() {
		return running;
	}
    
    public synchronized void start() {
		stop();
    	timer = new Timer();
		timerTask = new TimerTask() {
			
			@Override
			public void run() {
				synchronized(BoundedCache.this) {
					// stop nulls timerTask, and cancelling a Timer does not halt a run already
					// under way, so a task from an earlier start returns here instead of ticking.
					if(timerTask != this) {
						return;
					}
					remaining = remaining - interval;
					if(remaining <= 0) {
						stop();
						sendEvent(2, 0);
						sendEvent(3, 0);
					} else {
						sendEvent(2, remaining);
					}
				}
			}
		};
		
		remaining = duration;
		timer.schedule(timerTask, interval * 1000, interval * 1000);
		running = true;
		
		sendEvent(1, 0);
		sendEvent(2, remaining);
    }
    
    private void sendEvent(int event, int arg) {
    	if(listener!=null) {
			handler.obtainMessage(event, arg, 0).sendToTarget();
		}
    }
    
    public synchronized void stop() {
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
			
		if(timerTask != null) {
			timerTask = null;
		}
		
		running = false;
	}
    
    
	public interface Listener {
		
		public void onStart(BoundedCache self);
		
		public void onFinish(BoundedCache self);
		
		public void onTick(BoundedCache self, int remaining);
	}
}
