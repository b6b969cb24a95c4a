/*
 * Keeps a stack of LifeCycleController objects whose views are children of one container, a
 * ViewFlipper or a FrameLayout chosen by the static mode, with the top controller's view shown.
 * push adds a controller and pauses the one below. pop removes the top and resumes the next.
 * replace adds one and then destroys all the others. popTo and remove take controllers out without
 * animation. With an animation, the lifecycle calls run from animation listeners on the main
 * thread, so each operation finishes later. The animating flag makes push and pop ignore calls
 * while an in-animation runs.
 */
package com.elmetia.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class ControllerStack {

	/**
	 * Container modes: MODE_FLIPPER uses a ViewFlipper, whose own in and out animations play on
	 * setDisplayedChild. MODE_FRAME uses a FrameLayout, where this class starts each view's
	 * animation itself.
	 */
	private static int MODE_FLIPPER	= 0;
	private static int MODE_FRAME	= 1;
	
	/**
	 * Shared by every instance and read in the constructor and in most methods, so it must not
	 * change while a stack exists; otherwise the ViewAnimator casts would meet a FrameLayout.
	 */
	private static int mode	= MODE_FLIPPER;
	
	/**
	 * Views are added to the container in push order, so the top controller's view is normally the
	 * last child.
	 */
	private Stack<LifeCycleController> controllers	= new Stack<LifeCycleController>();
	/**
	 * Set by the in-animation listeners of push and replace, and cleared by push's listener or
	 * after replace's delayed clearing; while true, push and pop return without doing anything.
	 */
	private boolean	animating;

	private ViewGroup container;

	/**
	 * Builds the container for the current mode and makes it fill its parent; controllers are
	 * added later.
	 */
	public ControllerStack(Context context) {
		if(mode == MODE_FLIPPER){
			container = new ViewFlipper(context);
		}else if(mode == MODE_FRAME){
			container = new FrameLayout(context);
		}
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(lp);
	}

	/**
	 * Builds a main-looper Handler for message 0, whose obj is a map with "context" and
	 * "controller"; it finishes a replace. A new Handler is made for each animated replace.
	 */
	private Handler createHandler(){
		Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 0: // removes all other controllers once the replace animation has ended
					@SuppressWarnings("unchecked")
					HashMap<String, Object> obj = (HashMap<String, Object>) msg.obj;
					Context context = (Context)obj.get("context");
					LifeCycleController controller = (LifeCycleController)obj.get("controller");
					clearExcept(context, controller);
					animating = false;
					break;
				default:
					break;
				}
				return true;
			}

		});
		return handler;
	}
	
	/**
	 * Returns at once while animating. Otherwise it pauses the current top (flag, onPause,
	 * children), then pushes and attaches the new controller and adds its view. With an
	 * inAnimation, notifyViewCreated, setPaused(false) and onResume run when the animation ends;
	 * without one, notifyViewCreated and onResume run at once.
	 */
	public synchronized void push(final Context context, final LifeCycleController controller, final Animation inAnimation, final Animation outAnimation) {
		if (animating) {
			return;
		}
		LifeCycleController peekController = peek();
		if (peekController != null) {
			peekController.setPaused(true);
			peekController.onPause(context);
			peekController.pauseChildren(context);
		}

		controllers.push(controller);
		controller.attach(context, this);
		// The flipper's animations must be set before setDisplayedChild below, because that call
		// is what plays them.
		if(mode == MODE_FLIPPER){
			((ViewAnimator)container).setInAnimation(inAnimation);
			((ViewAnimator)container).setOutAnimation(outAnimation);
		}

		container.addView(controller.getView());

		if (inAnimation != null) {
			inAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// The flag is set only when the animation starts, so a push or pop made before
					// the start is not blocked.
					animating = true;
					controller.onInAnimationStart();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					animating = false;
					controller.notifyViewCreated(context);
					controller.setPaused(false);
					controller.onResume(context);
					// Detaching the listener and the flipper's in-animation stops a reused
					// Animation from running these callbacks again and stops later child changes
					// from playing it.
					inAnimation.setAnimationListener(null);
					if(mode == MODE_FLIPPER){
						((ViewAnimator)container).setInAnimation(null);
					}
					controller.onInAnimationEnd();
				}
			});
			
			// A FrameLayout does not animate child changes, so the new view and the view under it
			// are started here.
			if(mode == MODE_FRAME){
				controller.getView().startAnimation(inAnimation);
				if(outAnimation != null){
					View peekView = getPreviousView();
					peekView.startAnimation(outAnimation);
				}
			}
		} else {
			// Without an animation the start and end callbacks fire back to back, so controllers
			// still see both.
			controller.onInAnimationStart();
			controller.onInAnimationEnd();
		}

		// Shows the newest child; with three children that is index 2.
		if(mode == MODE_FLIPPER){
			((ViewAnimator)container).setDisplayedChild(container.getChildCount() - 1);
		}

		if(inAnimation == null){
			controller.notifyViewCreated(context);
			controller.onResume(context);
		}
	}

	/**
	 * Returns at once while animating. Stack.pop throws EmptyStackException on an empty stack. The
	 * popped controller leaves the stack at once, so peek already sees the one beneath it. Its
	 * view is removed and onDestroy runs when outAnimation ends, or at once without one.
	 */
	public synchronized void pop(final Context context, Animation inAnimation, final Animation outAnimation) {
		if (animating) {
			return;
		}
		final LifeCycleController controller = controllers.pop();
		if(mode == MODE_FLIPPER){
			((ViewAnimator)container).setInAnimation(inAnimation);
			((ViewAnimator)container).setOutAnimation(outAnimation);
		}
		
		if (outAnimation != null) {
			outAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					controller.onOutAnimationStart();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					outAnimation.setAnimationListener(null);
					if(mode == MODE_FLIPPER){
						((ViewAnimator)container).setOutAnimation(null);
					}
					controller.onOutAnimationEnd();
					container.removeView(controller.getView());
					controller.onDestroy(context);

					LifeCycleController peekController = peek();
					if (peekController != null) {
						peekController.setPaused(false);
						peekController.onResume(context);
						peekController.resumeChildren(context);
					}
				}
			});
			
			// The popped view is still the last child here, so the one to show is at count - 2;
			// with three children, index 1 is shown.
			if(mode == MODE_FLIPPER){
				((ViewAnimator)container).setDisplayedChild(container.getChildCount() - 2);
			}else if(mode == MODE_FRAME){
				controller.getView().startAnimation(outAnimation);
				if(inAnimation != null){
					View peekView = getPreviousView();
					if(peekView != null){
						peekView.startAnimation(inAnimation);
					}
				}
			}
		} else {
			controller.onOutAnimationStart();
			controller.onOutAnimationEnd();
			if(mode == MODE_FLIPPER){
				((ViewAnimator)container).setDisplayedChild(container.getChildCount() - 2);
			}
			// On this path onDestroy runs before the view is removed, the reverse of the animated
			// path.
			controller.onDestroy(context);
			container.removeView(controller.getView());

			LifeCycleController peekController = peek();
			if (peekController != null) {
				peekController.setPaused(false);
				peekController.onResume(context);
				peekController.resumeChildren(context);
			}
		}
	}

	/**
	 * Returns the second-to-last child in frame mode, which is the view under the newest one. It
	 * returns null in flipper mode or when there are fewer than two children.
	 */
	private View getPreviousView() {
		if(mode == MODE_FRAME){
			int count = container.getChildCount();
			if(container.getChildCount() > 1){
				return container.getChildAt(count - 2);
			}
		}
		return null;
	}

	/**
	 * Pushes and shows the new controller, then destroys all others: 100 ms after inAnimation
	 * ends, through the handler, or at once without an animation. Unlike push, it does not pause
	 * the old top before clearExcept destroys it.
	 */
	public synchronized void replace(final Context context, final LifeCycleController controller, final Animation inAnimation, final Animation outAnimation) {
		controllers.push(controller);
		controller.attach(context, this);
		if(mode == MODE_FLIPPER){
			((ViewAnimator)container).setInAnimation(inAnimation);
			((ViewAnimator)container).setOutAnimation(outAnimation);
		}else if(mode == MODE_FRAME){
			// no nothing
		}

		container.addView(controller.getView());

		if (inAnimation != null) {
			inAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					animating	= true;
					controller.onInAnimationStart();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					inAnimation.setAnimationListener(null);
					if(mode == MODE_FLIPPER){
						((ViewAnimator)container).setInAnimation(null);
					}
					controller.onInAnimationEnd();
					
					// The context and controller reach the handler in a map, under the keys that
					// handleMessage reads back.
					HashMap<String, Object> obj = new HashMap<String, Object>();
					obj.put("context", context);
					obj.put("controller", controller);
					Handler handler = createHandler();
					// Clearing waits 100 ms after the animation ends, and animating stays true
					// until the handler resets it.
					handler.sendMessageDelayed(handler.obtainMessage(0, obj), 100);
				
				}
			});
			if(mode == MODE_FLIPPER){
				((ViewAnimator)container).setDisplayedChild(container.getChildCount() - 1);
			}else if(mode == MODE_FRAME){
				controller.getView().startAnimation(inAnimation);
				View peek = getPreviousView();
				peek.startAnimation(outAnimation);
			}
		} else {
			if(mode == MODE_FLIPPER){
				((ViewAnimator)container).setDisplayedChild(container.getChildCount() - 1);
			}
			// Without an animation, clearing happens at once, before the in-animation callbacks
			// fire.
			clearExcept(context, controller);
			controller.onInAnimationStart();
			controller.onInAnimationEnd();
		}
	}
	
	/**
	 * Removes the view of, detaches and destroys every controller except the given one. It then
	 * drops stack entries from the bottom until one is left, which keeps the given controller only
	 * when it is on top, as replace ensures. With [A, B, C] and C given, A and B are destroyed and
	 * two remove(0) calls leave [C]. The survivor is then notified and resumed.
	 */
	private void clearExcept(Context context, LifeCycleController controller){
		resetAnimations();
		for(LifeCycleController item : controllers){
			if(item == controller){
				continue;
			}
			container.removeView(item.getView());
			item.detach();
			item.onDestroy(context);
		}
		while(controllers.size() > 1){
			controllers.remove(0);
		}
		controller.notifyViewCreated(context);
		controller.setPaused(false);
		controller.onResume(context);
	}

	/**
	 * Removes the view even when the controller is not on the stack, but calls onDestroy only when
	 * Stack.remove found it. The controller is not detached, and no other controller is resumed.
	 */
	public void remove(Context context, LifeCycleController controller) {
		if (controller != null) {
			resetAnimations();
			container.removeView(controller.getView());
			boolean removed = controllers.remove(controller);

			if (removed) {
				controller.onDestroy(context);
			}
		}
	}

	public LifeCycleController peek() {
		if (!controllers.isEmpty()) {
			return controllers.peek();
		}
		return null;
	}

	public View getView() {
		return container;
	}

	/**
	 * Detaches and destroys every controller and empties the container. Both fields are then null,
	 * so this instance cannot be used again.
	 */
	public void destroy(Context context) {
		resetAnimations();

		for (LifeCycleController item : controllers) {
			item.detach();
			item.onDestroy(context);
		}
		controllers.clear();
		container.removeAllViews();

		controllers	= null;
		container	= null;
	}

	/**
	 * Clears the flipper's animations so that the view removals which follow play no animation.
	 */
	private void resetAnimations() {
		if(mode == MODE_FLIPPER){
			((ViewAnimator)container).setInAnimation(null);
			((ViewAnimator)container).setOutAnimation(null);
		}
	}

	/**
	 * Forwards the back press to the top controller only; an empty stack ignores it.
	 */
	public void onBackPressed(Context context) {
		LifeCycleController item = peek();

		if (item != null) {
			item.onBackPressed(context);
		}
	}

	public int size() {
		return controllers.size();
	}
	
	/**
	 * Walks from the top down and collects the controllers above the target, then removes them
	 * through remove and resumes the target. With [A, B, C, D] and B given, D and C are removed
	 * and B is resumed. If the target is absent or already on top, nothing changes.
	 */
	public void popTo(Context context, LifeCycleController controller){
		if(controller == null){
			return;
		}
		ArrayList<LifeCycleController> controllersToRemove = new ArrayList<LifeCycleController>();
		boolean controllerFound	= false;
		for(int i = controllers.size() -1; i >= 0; i--){
			LifeCycleController item = controllers.get(i);
			if(controller == item){
				controllerFound	= true;
				break;
			}
			controllersToRemove.add(item);
		}
		if(controllerFound && !controllersToRemove.isEmpty()){
			for (LifeCycleController item : controllersToRemove) {
				remove(context,item);
			}
			controller.setPaused(false);
			controller.onResume(context);
			controller.resumeChildren(context);
		}
	}
}
