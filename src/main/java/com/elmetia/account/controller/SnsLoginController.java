/*
 * Login entry screen that chooses one of three layouts: sync sign-on, a one-tap re-login with the
 * stored SNS type, or a grid of the SNS plugins that support "authorize" in the current region. A
 * grid cell posts a notification naming its plugin; this controller observes that notification and
 * runs loginWithSns, which authorizes through KTLoginManager and then calls finishLogin. It also
 * observes the login-or-register finish notification to close itself, and on destroy it posts a
 * cancel notification when no user is logged in. The other buttons push a register or email-login
 * controller, or log in with a stored game user id.
 */
package com.elmetia.account.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.sns.KTSNS;
import com.elmetia.controller.BaseController;
import com.elmetia.core.CommunityController;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.RegionHelper;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.login.KTLoginManager;
import com.elmetia.login.LoginParams;
import com.elmetia.login.SsoLoginInfo;
import com.elmetia.login.SsoManager;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.profile.ProfileEntryController;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ToolUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ButtonTouchListener;

import java.util.ArrayList;
import java.util.HashMap;

public class SnsLoginController extends BaseController {

	/**
	 * Read without null checks by getLayoutId, onBackPressed and getSkin, so paramObjects must map
	 * "login_settings" to a LoginParams.
	 */
	private LoginParams loginSettings;

	public SnsLoginController(Context activity, Intent intent, HashMap<String, Object> paramObjects) {
		super(activity, intent, paramObjects);
		this.loginSettings = (LoginParams) paramObjects.get("login_settings");

		NotificationCenter.addObserver(this, "elmetia.notification.login.sns.request");
		// Both names are dispatched in handleNotification: an SNS request starts a login, and a
		// finished login or registration closes this page.
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
	}

	@Override
	protected int getLayoutId() {
		// Order matters here. Sync sign-on wins unless loginType is 1. Otherwise an empty
		// stored login type means no previous SNS login, and the grid layout is used only when
		// some plugin exists. onViewCreated branches in the same order, so keep the two in step.
		if (KTLoginManager.isSyncSignOn() && loginSettings.loginType != 1) {
			return LayoutIds.sync_login;
		} else if (TextUtils.isEmpty(Tools.getLoginType())) {
			return hasAuthorizePlugins() ? LayoutIds.sns_login : LayoutIds.sns_login_no_plugins;
		} else {
			return LayoutIds.last_sns_login;
		}
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
		// Sync sign-on opened from ProfileEntryController hides back. Otherwise, with no previous
		// SNS login, back shows when SSO accounts exist and close follows loginSettings.showDialog
		// when they don't. With a previous login, neither is set here.
		if (KTLoginManager.isSyncSignOn() && loginSettings.loginType != 1 && loginSettings.extra != null
				&& loginSettings.extra instanceof ProfileEntryController) {
			options.showBackButton = false;
		} else {
			// A non-null result from SsoManager.loadAccounts is treated as meaning that SSO
			// accounts exist; onBackPressed applies the same test.
			boolean hasSsoAccounts = SsoManager.loadAccounts(context, true) != null;
			if (TextUtils.isEmpty(Tools.getLoginType())) {
				if (hasSsoAccounts) {
					options.showBackButton = true;
				} else {
					options.showRightButton = loginSettings.showDialog;
				}
			}
		}
		return TitleBarFactory.createNavBar(context, this, options);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		// The context must be an Activity; the cast is needed for preference loading, window
		// rotation and the adapter's inflater.
		Activity activity = (Activity) context;

		if (KTLoginManager.isSyncSignOn() && loginSettings.loginType != 1) {
			View syncLogin = view.findViewById(ViewIds.sync_login_button);
			TextView titleTip = (TextView) view.findViewById(ViewIds.sync_login_tip);

			SsoLoginInfo info = SsoLoginInfo.loadFromPrefs(activity);
			// Only type 4 makes the sync button visible and sets its tip; for any other type, both
			// keep whatever the layout defines.
			switch (info.loginType) {
			// game user login
			case 4:
				syncLogin.setVisibility(View.VISIBLE);
				titleTip.setText(StringIds.sync_login_game_user_tip);
				break;
			}
		} else if (!TextUtils.isEmpty(Tools.getLoginType())) {
			// 上次sns登录
			ImageView snsLogo = (ImageView) view.findViewById(ViewIds.last_sns_icon);

			TextView reloginInBtn = (TextView) view.findViewById(ViewIds.relogin_button);
			reloginInBtn.setOnTouchListener(new ButtonTouchListener());
			// The icon uses the "size_login" variant, and the name is inserted into the "login
			// from" format string below.
			Drawable icon = KTSNS.localizedIcon(activity, Tools.getLoginType(), "size_login", null);
			String channelName = KTSNS.localizedName(activity, Tools.getLoginType(), null);
			snsLogo.setImageDrawable(icon);

			String form = getContext().getString(StringIds.login_from_sns_format);
			form = String.format(ToolUtils.formatPlaceholders(form), channelName);
			reloginInBtn.setText(form);
		} else {
			// Rotation 90 or 270 counts as landscape. That choice affects only the spacing below,
			// because the column cap is 4 in both orientations.
			int orientation = activity.getWindowManager().getDefaultDisplay().getRotation();
			boolean isLandscape = (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270);
			int maxItemsPerLine = isLandscape ? 4 : 4;
			boolean isChina = (RegionHelper.getRegionType() == 0);
			// This is the same region-dependent query as hasAuthorizePlugins, so the grid is
			// filled only when getLayoutId chose the plugin layout.
			ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(activity, "authorize",
					isChina ? "China" : "International", true);
			if (plugins == null || plugins.isEmpty()) {
				return;
			}
			GridView gv = (GridView) view.findViewById(ViewIds.sns_plugin_grid);
			// A ColorDrawable with color 0 is transparent, so tapped cells show no selection
			// highlight.
			gv.setSelector(new ColorDrawable(0));
			int itemCount = Math.min(plugins.size(), maxItemsPerLine);
			gv.setNumColumns(itemCount);
			int itemWidth = activity.getResources().getDimensionPixelSize(DimenIds.sns_plugin_item_width);
			// Spacing scales with the item width: the gap between columns is half the width in
			// landscape and two thirds in portrait, and the vertical spacing is a sixth or a
			// quarter.
			int dividerWidth = isLandscape ? itemWidth / 2 : itemWidth * 2 / 3;
			int verticalSpacing = isLandscape ? itemWidth / 6 : itemWidth / 4;
			gv.setVerticalSpacing(verticalSpacing);
			ViewGroup parent = (ViewGroup) gv.getParent();
			// The parent's top and bottom padding match the vertical spacing, so the space around
			// the grid equals the space between its rows.
			parent.setPadding(0, verticalSpacing, 0, verticalSpacing);
			// The width is the items plus the gaps between them. In portrait with itemWidth 90,
			// the divider is 60, so 3 plugins give (60+90)*3-60 = 390, and a single plugin gives
			// 60+90 = 150.
			int gridWidth = itemCount > 1 ? ((dividerWidth + itemWidth) * itemCount - dividerWidth) : (dividerWidth
					+ itemWidth);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(gridWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			gv.setLayoutParams(lp);
			SnsPluginAdapter adapter = new SnsPluginAdapter(activity, plugins);
			gv.setAdapter(adapter);
		}
	}

	@Override
	public void onDestroy(Context c) {
		// Closing the page while no one is logged in is announced as a cancelled login.
		if (!KTLoginManager.isLoggedIn()) {
			NotificationCenter.postNotification("com.elmetia.notification.account.login.cancel");
		}
		GridView gv = (GridView) getView().findViewById(ViewIds.sns_plugin_grid);
		// Two of the layouts have no grid, so the lookup can return null; when a grid exists, its
		// adapter is detached.
		if (gv != null) {
			gv.setAdapter(null);
		}
		super.onDestroy(c);
	}

	@Override
	public void handleNotification(NotificationData notification) {
		if (notification.matchesName("elmetia.notification.login.sns.request")) {
			// The payload is the plugin name posted by a grid cell.
			loginWithSns(getContext(), (String) notification.payload);
		} else if (notification.matchesName("com.elmetia.notification.account.loginorregister.finish")) {
			backInVertical(getContext());
		}
	}

	/**
	 * Returns true only when the region's authorize-capable plugin list is non-null and non-empty.
	 */
	private boolean hasAuthorizePlugins() {
		boolean isChina = (RegionHelper.getRegionType() == 0);
		ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(getContext(), "authorize",
				isChina ? "China" : "International", true);
		if (plugins == null || plugins.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The adapter is static and holds no controller reference, so a cell click posts a
	 * notification that the controller observes instead of calling the controller directly.
	 */
	static class SnsPluginAdapter extends BaseAdapter {
		Context context;
		ArrayList<KTPlugin> plugins;

		public SnsPluginAdapter(Context context, ArrayList<KTPlugin> plugins) {
			this.context = context;
			this.plugins = plugins;
		}

		@Override
		public int getCount() {
			return plugins == null ? 0 : plugins.size();
		}

		@Override
		public Object getItem(int position) {
			return plugins == null ? null : (KTPlugin) plugins.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final String snsType = plugins.get(position).getName(context);
			View v = convertView;
			// A recycled convertView is reused; otherwise a new cell is inflated without a parent.
			if (v == null) {
				v = ((Activity) context).getLayoutInflater().inflate(LayoutIds.sns_plugin_item, null);
			}
			ImageView iv = (ImageView) v.findViewById(ViewIds.sns_plugin_icon);
			Drawable drawable = KTSNS.localizedIcon(context, snsType, "medium", null);
			iv.setImageDrawable(drawable);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					NotificationData data = new NotificationData("elmetia.notification.login.sns.request");
					data.payload = snsType;
					NotificationCenter.postNotification(data);
				}
			});
			return v;
		}
	}

	public void onClick(View v) {
		Activity activity = (Activity) getContext();
		int id = v.getId();
		// Re-login uses the SNS type stored from the previous login.
		if (id == ViewIds.relogin_button) {// reLoginBtn
			loginWithSns(activity, Tools.getLoginType());
		} else if (id == ViewIds.signup_using_email_button) {// signupUsingEmailBtn
			HashMap<String, Object> settings = new HashMap<String, Object>();
			settings.put("login_settings", loginSettings);
			RegisterController c = new RegisterController(activity, null, settings);
			pushControllerInHorizontal(activity, c);
		} else if (id == ViewIds.email_login_button){//使用邮箱登录
			HashMap<String, Object> settings = new HashMap<String, Object>();
			settings.put("settings", loginSettings);
			EmailLoginController c = new EmailLoginController(getContext(), null, settings);
			pushControllerInHorizontal(getContext(), c);
		} else if (id == ViewIds.sync_login_button) {
			SsoLoginInfo info = SsoLoginInfo.loadFromPrefs(activity);
			if (info != null) {
				// Only game-user sync (type 4) sends a request; loading stays visible until the
				// listener's hideLoading.
				switch (info.loginType) {
				// game user login
				case 4:
					showLoading();
					KTLoginManager.loginWithGameUserId(info.gameUserId, new KTAccountManager.KTGameUserLoginListener() {

						@Override
						public void onLoginResult(boolean isSuccess, String gameUserId, KTUser user, KTError error) {
							hideLoading();
							if (isSuccess) {
								ToolUtils.showToast(StringIds.login_success);
								KTLoginManager.finishLogin(getContext(), loginSettings, SnsLoginController.this);
							} else {
								PageUtils.showError(error);
							}
						}
					});
					break;
				}
			}
		}
	}

	private void loginWithSns(final Context context, final String snsType) {
		KTLoginManager.authorizeSnsLogin(snsType, new KTAccountManager.KTLoginListener() {

			@Override
			public void onLoginResult(boolean isSuccess, KTUser user, KTError error) {
				// Authorization can return after the page is closed, so a late result is dropped
				// without touching the UI.
				if (isDestroyed()) {
					return;
				}
				if (isSuccess) {
					ToolUtils.showToast(StringIds.login_success);
					// The community layer is told about the new user and SNS type before
					// finishLogin runs.
					CommunityController.getInstance().onUserStateChanged(KTLoginManager.getLoginUser(), snsType);
					KTLoginManager.finishLogin(getContext(), loginSettings, SnsLoginController.this);
				} else {
					int code = error.code;
					String msg = error.description;
					// Codes 11001, 11005 and 11009 show their own localized strings, and the 11001
					// string is filled with the localized SNS name. Any other code shows the
					// error's own description.
					switch (code) {
					case 11001:
						String errMsg = ElmeTiaCore.getContext().getString(StringIds.sns_login_error_11001);
						ToolUtils.showToast(String.format(ToolUtils.formatPlaceholders(errMsg),
								KTSNS.localizedName(ElmeTiaCore.getContext(), snsType, null)));
						break;
					case 11005:
						ToolUtils.showToast(StringIds.sns_login_error_11005);
						break;
					case 11009:
						ToolUtils.showToast(StringIds.sns_login_error_11009);
						break;
					default:
						ToolUtils.showToast(msg);
						break;
					}
				}

			}
		});

	}

	@Override
	public void onBackPressed(Context context) {

		// Back closes the page only for loginType 0, or for 1 with SSO accounts and no previous
		// SNS login. Otherwise back is ignored.
		if (loginSettings.loginType == 0) {
			backInVertical(context);
		} else if (loginSettings.loginType == 1 && SsoManager.loadAccounts(context, true) != null
				&& TextUtils.isEmpty(Tools.getLoginType())) {
			backInVertical(context);
		}
	}

	@Override
	protected int getSkin() {
		// The skin value is the request code from the login settings; applySkin below ignores it.
		return loginSettings.requestCode;
	}

	@Override
	protected void applySkin(Context context, View contentView, int skin) {
	}

	@Override
	protected int[] viewsHasClickEvent() {
		// Ids routed to onClick. Plugin cells are not listed because the adapter gives them their
		// own listeners.
		return new int[] { ViewIds.relogin_button, ViewIds.signup_using_email_button, ViewIds.email_login_button,
				ViewIds.sync_login_button };
	}
}
