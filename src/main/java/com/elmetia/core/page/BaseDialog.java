/*
 * Dialog base that puts its content under a full-size loading overlay and runs that overlay for
 * the LoginTask contract. wrapContent stacks the content and a hidden overlay in a FrameLayout.
 * startLoading and startLoadingWithCallback show the overlay and spin a static rotation shared by
 * all dialogs. When the per-dialog timer of startLoadingWithCallback finishes while the overlay is
 * still visible, showRetry switches to a retry view whose cancel button calls the callback and
 * stopLoading. show and dismiss register and clear this dialog as the EventTracker container.
 */
package com.elmetia.core.page;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import com.lanvotec.util.BoundedCache;
import com.elmetia.callback.CancelCallback;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;

public abstract class BaseDialog extends Dialog implements LoginTask {

    /**
     * The title feature is requested here because it has to come before any content is set.
     * Because the dialog is not cancelable, it is closed only through code.
     */
    public BaseDialog(Context context) {
        super(context);
        Window w = getWindow();
        w.requestFeature(Window.FEATURE_NO_TITLE);
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
    }

    /**
     * Setting an empty listener replaces any dismiss listener set before onCreate runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {

            }
        });
    }

    @Override
    public void wrapContent(View view) {
        FrameLayout fl = new FrameLayout(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        fl.setLayoutParams(lp);
        fl.addView(view);
        // The overlay starts hidden on top of the content. The loading methods dereference
        // findViewById(ViewIds.loading) without a null check, so the view with that id must be in
        // the content before they are called.
        View loadingCancelView = getLayoutInflater().inflate(LayoutIds.loading_cancel, null);
        loadingCancelView.setVisibility(View.GONE);
        fl.addView(loadingCancelView);
        setContentView(fl);
    }

    /**
     * Always builds a new rotation and stores it in the static field, so a dialog already spinning
     * loses the shared reference. That rotation turns 0 to 359 degrees around the centre every
     * 1500 ms, forever, at a steady speed. If the parent has not been laid out yet (width or
     * height 0), the overlay keeps its inflated size.
     */
    @Override
    public void startLoading() {
        View loadingView = findViewById(ViewIds.loading);
        View parentView = (View) loadingView.getParent();
        View progressImg = parentView.findViewById(ViewIds.loading_progress);
        loadingAnimation = new RotateAnimation(0, 359, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setDuration(1500);
        loadingAnimation.setRepeatCount(Animation.INFINITE);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        progressImg.setAnimation(loadingAnimation);
        int w = parentView.getWidth();
        int h = parentView.getHeight();
        if (w > 0 && h > 0) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) loadingView.getLayoutParams();
            lp.width = w;
            lp.height = h;
            loadingView.setLayoutParams(lp);
        }
        loadingView.setVisibility(View.VISIBLE);
        loadingAnimation.startNow();
    }

    /**
     * The animation is static, so every dialog instance shares it. Each dialog has its own timer.
     */
    private static Animation loadingAnimation;
    /**
     * Created on the first startLoadingWithCallback and reused after that; stopLoading stops it.
     */
    private BoundedCache timer;

    @Override
    public void startLoadingWithCallback(final CancelCallback cb) {
        startLoadingAnimation();

        // The timer is created once per dialog. The listener is set on every call, so the timeout
        // acts on this call's cb.
        if (null == timer) {
            timer = new BoundedCache(5, 1);
        }
        timer.setListener(new BoundedCache.Listener() {

            @Override
            public void onFinish(BoundedCache timer) {
                // the loading progressbar is visible
                if (isLoading()) {
                    // Looked up only when the timer ends, so the cancel button has a handler only
                    // once the retry view is shown.
                    findViewById(ViewIds.loading_cancel_button).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (cb != null) {
                                cb.onCancel();
                            }
                            stopLoading();
                        }
                    });
                    showRetry();
                }
            }

            @Override
            public void onStart(BoundedCache timer) {

            }

            @Override
            public void onTick(BoundedCache timer, int time) {
            }
        });
        timer.start();
    }

    /**
     * Same as startLoading, except that it builds the rotation only when none exists and otherwise
     * reuses the shared one.
     */
    private void startLoadingAnimation() {
        View loadingView = findViewById(ViewIds.loading);
        View parentView = (View) loadingView.getParent();
        View progressImg = parentView.findViewById(ViewIds.loading_progress);
        if (loadingAnimation == null) {
            loadingAnimation = new RotateAnimation(0, 359, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            loadingAnimation.setDuration(1500);
            loadingAnimation.setRepeatCount(Animation.INFINITE);
            loadingAnimation.setInterpolator(new LinearInterpolator());
        }
        progressImg.setAnimation(loadingAnimation);
        int w = parentView.getWidth();
        int h = parentView.getHeight();
        if (w > 0 && h > 0) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) loadingView.getLayoutParams();
            lp.width = w;
            lp.height = h;
            loadingView.setLayoutParams(lp);
        }
        loadingView.setVisibility(View.VISIBLE);
        loadingAnimation.startNow();
    }

    /**
     * Relies on loadingAnimation being non-null, which holds when the timer path calls it after
     * startLoadingAnimation. The same animation moves from the main spinner to the retry spinner
     * and restarts there.
     */
    public void showRetry() {
        loadingAnimation.cancel();
        View loadingView = findViewById(ViewIds.loading);
        findViewById(ViewIds.loading_indicator).setVisibility(View.GONE);
        findViewById(ViewIds.loading_retry_progress).setAnimation(loadingAnimation);
        View cancelParent = loadingView.findViewById(ViewIds.loading_retry);
        cancelParent.setVisibility(View.VISIBLE);
        loadingAnimation.startNow();
    }

    /**
     * Restores the indicator and hides the retry view so the next start shows the normal spinner.
     * It stops a running timer so its onFinish cannot show the retry view after loading has ended.
     */
    @Override
    public void stopLoading() {
        if (loadingAnimation != null) {
            loadingAnimation.cancel();
        }
        findViewById(ViewIds.loading_indicator).setVisibility(View.VISIBLE);
        findViewById(ViewIds.loading_retry).setVisibility(View.GONE);
        findViewById(ViewIds.loading).setVisibility(View.GONE);
        if (timer != null && timer.isRunning()) {
            timer.stop();
        }
    }

    /**
     * The overlay's visibility is the only loading state, which is why the timer checks it before
     * offering retry.
     */
    public boolean isLoading() {
        return findViewById(ViewIds.loading).getVisibility() == View.VISIBLE;
    }

    @Override
    public void show() {
        // Marks this dialog as the current container before it appears.
        EventTracker.setContainer(this);
        super.show();
    }

    @Override
    public void dismiss() {
        // Clears the container on every dismiss, even if another container was set after this one.
        // The cast gives the null argument the LoginTask type.
        EventTracker.setContainer((LoginTask) null);
        super.dismiss();
    }

}
