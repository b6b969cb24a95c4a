/*
 * Lifecycle base for a page controller that owns one main and one optional secondary
 * ControllerStack. startRoute runs onStart at most once per start, unless the controller is
 * cancelled or paused. pause cancels every network request tag registered through addTag. cancel
 * removes the controller as an observer, cancels its requests, drops both stacks and blocks later
 * navigation for good. pushController and setController push onto or replace the chosen stack and
 * reset started, so the next startRoute calls onStart again.
 */
package com.elmetia.core.page;

import android.view.animation.Animation;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.network.dispatch.NetRequestFactory;
import com.elmetia.widget.ControllerStack;
import com.elmetia.widget.LifeCycleController;

import java.util.ArrayList;
import java.util.Observer;

public abstract class PageController {
    /**
     * Because this is constant true, startRoute always logs, while the other lifecycle logs do not
     * check it.
     */
    public static final boolean VERBOSE = true;

    public static final int CONTROLLER_MANAGER_MAIN = 0;

    /**
     * Any manager value other than CONTROLLER_MANAGER_MAIN (0) selects the secondary stack.
     */
    public static final int CONTROLLER_MANAGER_SECONDARY = 1;

    private ControllerStack mainManager;

    /**
     * Set only by cancel and never cleared, so a cancelled controller cannot navigate again.
     */
    private boolean canceled;

    private boolean started;

    private boolean paused;

    private ControllerStack secondaryManager;

    /**
     * The tags of the requests associated with this controller.
     */
    private ArrayList<Integer> tags;

    public PageController(ControllerStack mainControllerManager) {
        this(mainControllerManager, null);
    }

    public PageController(ControllerStack mainControllerManager, ControllerStack secondaryControllerManager) {
        mainManager = mainControllerManager;
        secondaryManager = secondaryControllerManager;
    }

    /**
     * Both stacks are set to null; pushController and setController check only canceled and
     * mainManager before using a stack.
     */
    public synchronized void cancel() {
        this.canceled = true;
        this.started = false;
        this.mainManager = null;
        this.secondaryManager = null;
        onCanceled();
    }

    /**
     * Only a subclass that also implements Observer is removed from NotificationCenter.
     */
    protected void onCanceled() {
        KTLog.v(getClass().getSimpleName(), "LifeCycle.Canceled");
        if (this instanceof Observer) {
            NotificationCenter.removeObserver((Observer) this);
        }

        cancelRequests();
    }

    protected abstract void onStart();

    /**
     * Trace: when started is true and canceled is false, the call returns. After cancel, started
     * is false and canceled is true, so the call runs onStart, and from then on each call runs it
     * again. While paused, the call always returns.
     */
    public synchronized void startRoute() {
        if ((started && !canceled) || paused) {
            return;
        }

        started = true;
        onStart();
        if (VERBOSE) {
            KTLog.v(getClass().getSimpleName(), "LifeCycle.Started");
        }
    }

    /**
     * Requests are cancelled but started is left as is, so after resume startRoute does nothing
     * until a push or set resets started.
     */
    public void pause() {
        paused = true;
        onPause();
    }

    protected void onPause() {
        KTLog.v(getClass().getSimpleName(), "LifeCycle.OnPause");
        cancelRequests();
    }

    public void resume() {
        paused = false;
        onResume();
    }

    protected void onResume() {
        KTLog.v(getClass().getSimpleName(), "LifeCycle.OnResume");
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Adding the same tag twice keeps both entries, so that tag is cancelled twice.
     */
    protected synchronized void addTag(int tag) {
        if (tags == null) {
            tags = new ArrayList<Integer>();
        }
        tags.add(tag);
    }

    /**
     * Holds both this controller's lock and the list's lock, which keeps the list from changing
     * while it is walked.
     */
    protected synchronized void cancelRequests() {
        if (tags != null) {
            synchronized (tags) {
                for (int tag : tags) {
                    NetRequestFactory.cancelRequests(tag);
                    if (KTLog.isLogOn()) {
                        KTLog.v(getClass().getSimpleName(), "KTNet-CancelFromRouter(tag=" + tag + ",thread="
                                + Thread.currentThread().getName() + ")");
                    }
                }
            }
        }
    }

    public synchronized void pushController(LifeCycleController controller, Animation inAnimation, Animation outAnimation) {
        pushController(controller, inAnimation, outAnimation, CONTROLLER_MANAGER_MAIN);
    }

    /**
     * Returns silently if the controller is cancelled or paused, or if mainManager is null. The
     * stack receives the app context from ElmeTiaCore.
     */
    public synchronized void pushController(LifeCycleController controller, Animation inAnimation, Animation outAnimation,
            int manager) {
        if (canceled) {
            return;
        }

        if (paused) {
            return;
        }

        if (mainManager == null) {
            return;
        }

        ControllerStack m = manager == CONTROLLER_MANAGER_MAIN ? mainManager : secondaryManager;
        m.push(ElmeTiaCore.getContext(), controller, inAnimation, outAnimation);
        started = false;
    }

    public synchronized void setController(LifeCycleController controller, Animation inAnimation, Animation outAnimation) {
        setController(controller, inAnimation, outAnimation, CONTROLLER_MANAGER_MAIN);
    }

    /**
     * Same guards and started reset as pushController, but the top entry is replaced rather than
     * stacked.
     */
    public synchronized void setController(LifeCycleController controller, Animation inAnimation, Animation outAnimation,
            int manager) {
        if (canceled) {
            return;
        }

        if (paused) {
            return;
        }

        if (mainManager == null) {
            return;
        }

        ControllerStack m = manager == CONTROLLER_MANAGER_MAIN ? mainManager : secondaryManager;
        m.replace(ElmeTiaCore.getContext(), controller, inAnimation, outAnimation);
        started = false;
    }
}
