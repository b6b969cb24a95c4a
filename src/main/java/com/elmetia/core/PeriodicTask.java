/*
 * Base for repeating queries driven by a main-looper Handler; subclasses supply the active state,
 * the delay, a log tag, a notification type and the query itself. startQuery clears the pause flag
 * and runs onQuery at once unless a delayed run is pending. A subclass calls scheduleQuery to
 * queue the next run after getDelay, which arrives as message 0 and goes through the same checks.
 * stopQuery pauses and drops pending messages.
 */
package com.elmetia.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanvotec.util.KTLog;

public abstract class PeriodicTask {
	public boolean paused;
	private Handler handler = null;

	protected PeriodicTask() {
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				runQuery();
			}
		};
	}

	protected abstract boolean isActive();

	protected abstract long getDelay();

	protected abstract String getLogTag();
	
	protected abstract int getNotificationType();
	
	protected abstract void onQuery();
	
	protected void scheduleQuery() {
		handler.sendEmptyMessageDelayed(0, getDelay());
	}
	
	private boolean canQuery() {
		return isActive() && MessageStatusManager.isEnabled();
	}
	
	private boolean shouldQuery() {
		return !paused && canQuery();
	}
	
	private void runQuery() {
		if (shouldQuery()) {
			// a scheduled query is still pending
			if (handler.hasMessages(0)) {
				return;
			}
			onQuery();
		}
	}
	
	public synchronized void startQuery() {
		paused = false;
		runQuery();
		KTLog.d(getLogTag(), "data query started!");
	}

	/**
	 * Decides from canQuery alone, so it restarts a paused task whenever the task is active and
	 * messages are enabled.
	 */
	public void updateQuery() {
		if (canQuery()) {
			startQuery();
		} else {
			stopQuery();
		}
	}

	public void stopQuery() {
		paused = true;
		
		if (handler != null) {
			handler.removeMessages(0);
		}
		KTLog.d(getLogTag(), "data query stopped!");
	}
	
	public void notifyDataChanged(boolean flag) {
		MessageStatusManager.setStatus(getNotificationType(), flag);
	}

}
