/*
 * Reads the SDK's main window as a person sees it (for WindowTest and the start): the open
 * FrameDialog, its tabs, the screen on top of the content stack, and a PNG of it.
 */
package com.elmetia.core.page;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmetia.res.ids.ViewIds;
import com.elmetia.widget.ControllerStack;
import com.elmetia.widget.LifeCycleController;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class WindowProbe {
	/** Tab names by module, index = module - MODULE_HOT. */
	private static final String[] TAB_NAMES = {"Hot", "Community", "Friends", "Chat", "Messages", "Profile"};

	private WindowProbe() {
	}

	/** The main window while it is open, else null. */
	public static FrameDialog window() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof FrameDialog && d.isShowing()) {
				return (FrameDialog) d;
			}
		}
		return null;
	}

	/** The tab bar (its items carry the module as id; the title bars carry id 1000 too). */
	private static ViewGroup tabBar() {
		return (ViewGroup) window().findViewById(EventTracker.MODULE_MESSAGE_BOX).getParent();
	}

	/** The tab bar's items, in order. */
	public static List<View> tabs() {
		List<View> tabs = new ArrayList<View>();
		ViewGroup bar = tabBar();
		for (int i = 0; i < bar.getChildCount(); i++) {
			tabs.add(bar.getChildAt(i));
		}
		return tabs;
	}

	/** The tab bar's item for a module, or null. */
	public static View tab(int module) {
		for (View tab : tabs()) {
			if (tab.getId() == module) {
				return tab;
			}
		}
		return null;
	}

	/** The screen on top of the content stack. */
	public static LifeCycleController top() {
		ControllerStack stack = EventTracker.getNavigationContentManager();
		return stack == null ? null : stack.peek();
	}

	public static String tabName(int module) {
		return TAB_NAMES[module - EventTracker.MODULE_HOT];
	}

	/** "tab Hot of [Hot, Community, ...], screen HotPage 'title'", or "closed". */
	public static String describe() {
		if (window() == null) {
			return "closed";
		}
		StringBuilder tabs = new StringBuilder();
		String selected = "none";
		for (View tab : tabs()) {
			String name = tabName(tab.getId());
			tabs.append(tabs.length() == 0 ? "" : ", ").append(name);
			if (tab.isSelected()) {
				selected = name;
			}
		}
		LifeCycleController top = top();
		String screen = top == null ? "none" : top.getClass().getSimpleName();
		View title = top == null ? null : top.getView().findViewById(ViewIds.titleText);
		if (title instanceof TextView && ((TextView) title).getText().length() > 0) {
			screen += " '" + ((TextView) title).getText() + "'";
		}
		return "tab " + selected + " of [" + tabs + "], screen " + screen + " ("
				+ EventTracker.getNavigationContentManager().size() + " on the stack)";
	}

	/** Draws the window into a PNG (real pixels only in Robolectric's native graphics mode). */
	public static File screenshot(File file) throws IOException {
		View root = window().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}
}
