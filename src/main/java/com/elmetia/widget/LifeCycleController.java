/*
 * Base class for screen controllers kept on a ControllerStack. The constructor runs onCreate
 * immediately, attach binds the stack and builds the view on first attach, and notifyViewCreated
 * passes that view to onViewCreated. Pause and resume set a flag, and the *Children methods carry
 * them down to the top controller of each registered child stack, recursively. onDestroy destroys
 * those child stacks and removes the view from its parent.
 */
package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;

/**
 * Subclasses implement createView and may override the logging lifecycle hooks.
 */
public abstract class LifeCycleController {
	public static final boolean LOAD_VIEW_LAZILY = true;

	private ControllerStack manager;

	private View view;
	private String logTag;
	
	private boolean destroyed;
	private boolean paused;
	private String tag;

	/**
	 * Child stacks whose top controllers follow this controller's lifecycle.
	 */
	private ArrayList<ControllerStack> managers = new ArrayList<ControllerStack>();

	/**
	 * onCreate runs from this constructor, so a subclass override sees its own fields before their
	 * initializers have run.
	 */
	public LifeCycleController(Context context) {
		this.logTag = getClass().getSimpleName();
		onCreate(context);
	}

	/**
	 * Binds this controller to its stack and creates the view if there is none yet.
	 */
	@SuppressWarnings("unused")
	void attach(Context context, ControllerStack manager) {
		this.manager = manager;
		// With lazy loading on, the view is built only on the first attach; later attaches reuse
		// it until onDestroy clears it.
		if (LOAD_VIEW_LAZILY && null == view) {
			view = createView(context);
		}
	}

	void notifyViewCreated(Context context) {
		onViewCreated(context, view);
	}

	/**
	 * Unbinds this controller from its stack.
	 */
	void detach() {
		this.manager = null;
	}

	protected void onCreate(Context context) {
		KTLog.v(logTag, "LifeCycle.onCreate");
	}

	/**
	 * Destroys the child stacks and removes the view from its parent.
	 * 
	 * @param context
	 */
	public void onDestroy(Context context) {
		// Overrides need to call this so child stacks are destroyed and the view is released.
		destroyed = true;
		// Child stacks are destroyed before the list is cleared and before this controller's view
		// is detached.
		for (ControllerStack m : managers) {
			m.destroy(context);
		}
		managers.clear();
		manager = null;
		if (null != view) {
			ViewParent p = view.getParent();
			if (null != p) {
				((ViewGroup)p).removeView(view);
			}
			view = null;
		}
		
		KTLog.v(logTag, "LifeCycle.onDestroy");
	}

	/**
	 * Creates the view for this controller.
	 * 
	 * @param context
	 * @return view for this controller
	 */
	protected abstract View createView(Context context);

	protected void onViewCreated(Context context, View view) {
		KTLog.v(logTag, "LifeCycle.onViewCreated");
	}
	
	public void onPause(Context context) {
		KTLog.v(logTag, "LifeCycle.onPause");
		setPaused(true);
	}

	public void onResume(Context context) {
		KTLog.v(logTag, "LifeCycle.onResume");
		setPaused(false);
	}

	public ControllerStack getManager() {
		return manager;
	}

	public View getView() {
		return view;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public boolean isDestroyed() {
		return destroyed;
	}
	
	public void onBackPressed(Context context) {
		KTLog.v(logTag, "LifeCycle.onBackPressed");
	}

	public void onInAnimationStart() {
		KTLog.v(logTag, "LifeCycle.onInAnimationStart");
	}

	public void onInAnimationEnd() {		
		KTLog.v(logTag, "LifeCycle.onInAnimationEnd");
	}

	public void onOutAnimationStart() {
		KTLog.v(logTag, "LifeCycle.onOutAnimationStart");
	};

	public void onOutAnimationEnd() {
		KTLog.v(logTag, "LifeCycle.onOutAnimationEnd");
	};
	
	void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	public boolean isPaused() {
		return this.paused;
	}
	
	void resumeChildren(Context context) {
		for (ControllerStack manager : managers) {
			// Only the top controller of each child stack is resumed, and a stack with nothing on
			// it is skipped. For a child stack holding A under B, only B and B's own children
			// resume.
			LifeCycleController peekController = manager.peek();
			if( null != peekController ){
				peekController.onResume(context);
				peekController.resumeChildren(context);
			}
		}
	}
	
	/**
	 * This mirrors resumeChildren, pausing the top of each child stack before descending into that
	 * controller's children.
	 */
	void pauseChildren(Context context) {
		for (ControllerStack manager : managers) {
			LifeCycleController peekController = manager.peek();
			if( null != peekController ){
				peekController.onPause(context);
				peekController.pauseChildren(context);
			}
		}
	}
	
	public synchronized void addManager(ControllerStack manager) {
		// Null and already-registered stacks are ignored, so each child stack is destroyed at most
		// once by onDestroy.
		if (null != manager && !managers.contains(manager)) {
			managers.add(manager);
		}
	}
	
	public synchronized void removeManager(ControllerStack manager) {
		managers.remove(manager);
	}
}
