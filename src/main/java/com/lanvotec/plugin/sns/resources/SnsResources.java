package com.lanvotec.plugin.sns.resources;

import android.content.Context;
import android.content.res.Resources;

/**
 * Resource ids of the SNS sign-in dialog, looked up by name in the host app's package as
 * foundation ResourceIds does. Every field is 0 until loadResourceIds runs.
 */
public class SnsResources {
	public final static class ViewIds {
		public static int backButton;
		public static int webView;
		public static int scrollView;
	}
	public final static class LayoutIds {
		public static int authDialog;
	}
	public final static class DrawableIds {
		public static int dialogBackground;
	}

	public static void loadResourceIds(Context context) {
		Resources resources = context.getResources();
		String packageName = context.getPackageName();
		ViewIds.backButton = resources.getIdentifier("lanvotec_sns_back_button", "id", packageName);
		ViewIds.webView = resources.getIdentifier("lanvotec_sns_webview", "id", packageName);
		ViewIds.scrollView = resources.getIdentifier("lanvotec_sns_scrollview", "id", packageName);
		LayoutIds.authDialog = resources.getIdentifier("lanvotec_sns_auth_dialog", "layout", packageName);
		DrawableIds.dialogBackground = resources.getIdentifier("lanvotec_sns_dialog_background", "drawable", packageName);
	}
}
