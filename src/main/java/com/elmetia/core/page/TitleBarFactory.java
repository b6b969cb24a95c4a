/*
 * Builds the title bar and tab bar views used by controllers. createNavBar fills in a title, an
 * optional subtitle and buttons by inflating layouts into ViewStubs, and wires the back and close
 * buttons to the controller's horizontal and vertical back actions. createTabBar wraps each given
 * view in an equal-width FrameLayout with one-pixel separators and keeps a single selected tab,
 * reporting changes to a TabSelectionListener. clearClickListeners removes the click listeners
 * that createTabBar set.
 */
package com.elmetia.core.page;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.KTLog;
import com.elmetia.controller.BaseController;
import com.elmetia.res.ids.ColorIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.widget.ButtonTouchListener;

public class TitleBarFactory {
	/**
	 * Plain fields read once by createNavBar; changing them after the call does not alter the
	 * built bar.
	 */
	public static class LoaderOptions {
		public boolean showBackButton;
		public boolean showRightButton;
		public boolean hideDivider;

		public String title;

		public int rightButtonIcon;
		public int rightButtonType;

		public String rightButtonText;

		public View.OnClickListener rightButtonListener;

		public String subtitle;
	}

	/**
	 * 创建一个符合平台格式的标题栏
	 * 
	 * @param controller
	 *            View的主人，通常是{@link BaseController}
	 * @param options
	 *            配置
	 */
	public static View createNavBar(final Context context, final BaseController controller, LoaderOptions options) {
		// Returns null rather than a bar when any argument is missing; context must also be an
		// Activity for the inflation cast.
		if (context == null || controller == null || options == null) {
			return null;
		}

		View view = ((Activity) context).getLayoutInflater().inflate(LayoutIds.titleBarLayout, null);

		if (options.hideDivider) {
			view.findViewById(ViewIds.divider).setVisibility(View.GONE);
		}

		// 加载title
		if (!TextUtils.isEmpty(options.title)) {
			TextView tv = (TextView) view.findViewById(ViewIds.titleText);
			tv.setText(options.title);
		}

		// 加载左侧按钮
		if (options.showBackButton) {
			ViewStub stub = (ViewStub) view.findViewById(ViewIds.leftStub);
			stub.setLayoutResource(LayoutIds.leftBackButtonLayout);
			View v = stub.inflate();
			// The inflated button takes over the stub's id, so findViewById with that id reaches
			// the button afterwards.
			v.setId(ViewIds.leftStub);
			v.setOnTouchListener(new ButtonTouchListener());
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					controller.backInHorizontal(context);
				}
			});
		}

		if (options.showRightButton) {
			ViewStub stub = (ViewStub) view.findViewById(ViewIds.rightStub);
			stub.setLayoutResource(LayoutIds.rightCloseButtonLayout);
			View v = stub.inflate();
			v.setId(ViewIds.rightStub);
			v.setOnTouchListener(new ButtonTouchListener());
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					controller.backInVertical(context);
				}
			});
		}

		// With both the back and close buttons shown, no slot is free for the extra button.
		if ((options.rightButtonText != null || options.rightButtonIcon != 0)
				&& !(options.showBackButton && options.showRightButton)) {
			// The extra button uses the slot the close button leaves free: with the close button
			// shown it goes to the left stub, otherwise (back button only, or neither) to the
			// right stub.
			int stubId = options.showRightButton ? ViewIds.leftStub : ViewIds.rightStub;
			ViewStub stub = (ViewStub) view.findViewById(stubId);
			View clickView = null;
			// A non-zero icon wins, so rightButtonText is ignored when both are set.
			if (options.rightButtonIcon != 0) {
				stub.setLayoutResource(LayoutIds.leftIconLayout);
				ImageView imageView = (ImageView) stub.inflate();
				imageView.setId(stubId);
				imageView.setImageResource(options.rightButtonIcon);
				int bgRes = 0;
				// Only rightButtonType 0 and 1 pick a background; other values leave the icon without
				// one.
				switch (options.rightButtonType) {
				case 0:
					bgRes = DrawableIds.leftIconBg;
					break;
				case 1:
					bgRes = DrawableIds.rightIconBg;
					break;
				default:
					break;
				}
				if (bgRes != 0) {
					imageView.setBackgroundResource(bgRes);
				}
				clickView = imageView;
			} else {
				stub.setLayoutResource(LayoutIds.rightTextLayout);
				TextView tv = (TextView) stub.inflate();
				tv.setId(stubId);
				tv.setText(options.rightButtonText);
				clickView = tv;
			}
			// The same rightButtonListener serves this button and the subtitle.
			if (options.rightButtonListener != null) {
				clickView.setOnTouchListener(new ButtonTouchListener());
				clickView.setOnClickListener(options.rightButtonListener);
			}
		}

		// The subtitle is added only when non-empty; null and empty strings both skip it.
		if (!TextUtils.isEmpty(options.subtitle)) {
			ViewStub stub = (ViewStub) view.findViewById(ViewIds.subtitleStub);
			stub.setLayoutResource(LayoutIds.titleSubtitleLayout);
			TextView textview = (TextView) stub.inflate();
			textview.setId(ViewIds.subtitleStub);
			textview.setText(options.subtitle);
			if (options.rightButtonListener != null) {
				textview.setOnTouchListener(new ButtonTouchListener());
				textview.setOnClickListener(options.rightButtonListener);
			}
		}

		return view;
	}

	/**
	 * Callbacks from createTabBar, each given the tab's index and the caller's original view
	 * rather than its FrameLayout wrapper.
	 */
	public static interface TabSelectionListener {
		public void onTabSelected(int index, final View view);

		public void onTabDeselected(int index, final View view);

		public void onTabReselected(int index, final View view);
	}

	/**
	 * 创建一个标签栏，每个元素使用一个FrameLayout来包装
	 * 
	 * @param listener
	 *            tab click listener
	 * @param selectedTab
	 *            初始选中的tab
	 */
	public static View createTabBar(final Context context, final TabSelectionListener listener, final int selectedTab,
			final View... views) {
		if (context == null) {
			return null;
		}

		final View view = ((Activity) context).getLayoutInflater().inflate(LayoutIds.tabBarLayout, null);
		final ViewGroup contentArea = (ViewGroup) view.findViewById(ViewIds.tabContainer);

		final int w = PageUtils.getDialogWidth();
		// Each tab is a fixed share of the dialog width: 720 pixels across three views gives 240
		// each, plus two 1-pixel separators. An empty views array makes this division throw
		// ArithmeticException.
		final int tabW = w / views.length;
		int cnt = 0;
		final View[] tabViews = new View[views.length];

		for (final View v : views) {
			FrameLayout fl = new FrameLayout(context);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(tabW, FrameLayout.LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER;
			fl.setLayoutParams(lp);
			contentArea.addView(fl);

			fl.addView(v);

			tabViews[cnt] = fl;

			++cnt;
			// Separators go only between tabs, so n tabs get n - 1 separators.
			if (cnt < views.length) { // add separator
				View separator = new View(context);
				separator.setBackgroundColor(context.getResources().getColor(ColorIds.separatorColor));
				separator.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
				contentArea.addView(separator);
			}
		}

		// Without a listener no tab is marked selected and no click handlers are set.
		if (listener != null) {
			cnt = 0;
			for (final View v : tabViews) {
				final int index = (cnt++);
				KTLog.v("KTTabbarFactory", "onTabSetListener;index=" + index);
				// The initial tab is selected and reported during creation; a selectedTab outside
				// 0..n-1 leaves every tab unselected.
				if (index == selectedTab) {
					v.setSelected(true);
					views[index].setSelected(true);
					listener.onTabSelected(index, views[index]);
				}

				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						KTLog.v("KTTabbarFactory", "onTabViewClicked;index=" + index);
						// The wrapper's selected state decides between a reselect and a new
						// selection.
						if (view.isSelected()) {
							listener.onTabReselected(index, views[index]);
						} else {
							// Every other tab is deselected and reported through onTabDeselected,
							// including tabs that were not selected, before the clicked tab is
							// selected.
							int cnt = 0;
							for (View v : tabViews) {
								if (cnt != index) {
									v.setSelected(false);
									views[cnt].setSelected(false);
									listener.onTabDeselected(cnt, views[cnt]);
								}
								++cnt;
							}

							view.setSelected(true);
							views[index].setSelected(true);
							listener.onTabSelected(index, views[index]);
						}
					}
				});
			}
		}

		return view;
	}

	/**
	 * Clears the listener on every child of the tab container, separators included; a view without
	 * that container is left alone.
	 */
	public static void clearClickListeners(final View view) {
		ViewGroup vg = (ViewGroup) view.findViewById(ViewIds.tabContainer);
		if (vg != null) {
			int cnt = vg.getChildCount();
			for (int i = 0; i < cnt; i++) {
				vg.getChildAt(i).setOnClickListener(null);
			}
		}
	}
}
