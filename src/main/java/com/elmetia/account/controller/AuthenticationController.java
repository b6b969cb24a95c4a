package com.elmetia.account.controller;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.account.api.AccountApi;
import com.elmetia.controller.BaseController;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.forum.GameInfo;
import com.elmetia.forum.GameSelection;
import com.elmetia.forum.SsoDisabledState;
import com.elmetia.login.KTLoginManager;
import com.elmetia.login.LoginParams;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToolUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Logs in with the saved account picked on the account list ("login_usermodel"): the account's
 * platform login code is used to query the games it can enter, and the game is then entered with
 * the returned selection token. A failure uses up one of the account's security verifications.
 */
public class AuthenticationController extends BaseController {
	private LoginParams loginSettings;
	private SsoDisabledState userModel;

	public AuthenticationController(Context context, Intent intent, HashMap<String, Object> paramObjects) {
		super(context, intent, paramObjects);
		loginSettings = (LoginParams) paramObjects.get("login_settings");
		userModel = (SsoDisabledState) paramObjects.get("login_usermodel");
	}

	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected View createContentView(Context context) {
		TextView nickname = new TextView(context);
		nickname.setGravity(Gravity.CENTER);
		nickname.setText(userModel.user.nickname);
		return nickname;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
		options.showBackButton = true;
		options.title = context.getString(StringIds.login);
		return TitleBarFactory.createNavBar(context, this, options);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		showLoading();
		int tag = AccountApi.queryPlatformGameLogin(userModel.user.platformLoginCode, new KTNetRequestListener() {

			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object result, Object error) {
				hideLoading();
				if (isDestroyed()) {
					return;
				}
				if (isSuccess) {
					final GameSelection selection = (GameSelection) result;
					ArrayList<GameInfo> games = selection.getGames();
					// With several games the player picks one; its index goes with the token.
					if (games.size() > 1) {
						Context context = getContext();
						PageUtils.showMenu(context, context.getString(StringIds.login), games, 0, getView(),
								new PageUtils.MenuListener() {

									@Override
									public void onItemSelected(int index, Object target) {
										loginToGame(selection.getSelectToken(), index);
									}

									@Override
									public String getItemTitle(Object target) {
										return ((GameInfo) target).getName();
									}

									@Override
									public void onMenuDismissed() {
									}
								});
					} else {
						loginToGame(selection.getSelectToken(), 0);
					}
				} else {
					onLoginFailed(error);
				}
			}
		});
		addRequestTag(tag);
	}

	private void loginToGame(String selectToken, int gameIndex) {
		showLoading();
		int tag = KTLoginManager.loginWithPlatformCode(userModel.user.platformLoginCode, selectToken, gameIndex,
				new KTAccountManager.KTLoginListener() {

					@Override
					public void onLoginResult(boolean isSuccess, KTUser user, KTError error) {
						hideLoading();
						if (isSuccess) {
							ToolUtils.showToast(StringIds.login_success);
							KTLoginManager.finishLogin(getContext(), loginSettings, AuthenticationController.this);
						} else {
							onLoginFailed(error);
						}
					}
				});
		addRequestTag(tag);
	}

	/**
	 * Shows the error and counts one verification: the last one disables the saved account, which
	 * the account list hears and reloads. The page then goes back to the list.
	 */
	private void onLoginFailed(Object error) {
		PageUtils.showError(error);
		userModel.decrementVerify(getContext());
		backInHorizontal(getContext());
	}

	@Override
	protected int[] viewsHasClickEvent() {
		return null;
	}

	public void onClick(View v) {
	}

	@Override
	protected int getSkin() {
		return loginSettings.requestCode;
	}

	@Override
	protected void applySkin(Context context, View view, int skin) {
	}
}
