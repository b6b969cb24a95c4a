package com.elmetia.core.page;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elmetia.widget.ControllerStack;

/**
 * The main window's content: the tab bar (a column in landscape, a row in portrait) beside the
 * content stack's view. Back presses go to the stack; at the stack's root the window is closed.
 */
public class OverlayPanel {

	private LoginTask container;
	private ControllerStack contentManager;
	private LinearLayout view;
	private LinearLayout tabBar;

	public OverlayPanel(Context context, ControllerStack contentManager) {
		this.contentManager = contentManager;
		boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		view = new LinearLayout(context);
		view.setOrientation(isLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		view.setLayoutParams(new FrameLayout.LayoutParams(PageUtils.getDialogWidth(), PageUtils.getDialogHeight()));

		tabBar = new LinearLayout(context);
		tabBar.setOrientation(isLandscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		tabBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		View content = contentManager.getView();
		content.setLayoutParams(isLandscape
				? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
				: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		// Landscape: tabs on the left; portrait: tabs along the bottom.
		if (isLandscape) {
			view.addView(tabBar);
			view.addView(content);
		} else {
			view.addView(content);
			view.addView(tabBar);
		}
	}

	public View getView() {
		return view;
	}

	/**
	 * The parent for the TabGroup's items.
	 */
	public ViewGroup getTabBar() {
		return tabBar;
	}

	public void setContainer(LoginTask container) {
		this.container = container;
	}

	public void onBackPressed(Context context) {
		if (contentManager != null && contentManager.size() > 1) {
			contentManager.onBackPressed(context);
		} else {
			EventTracker.dismiss();
		}
	}
}
