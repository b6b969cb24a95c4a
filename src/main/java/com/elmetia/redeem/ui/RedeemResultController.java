/*
 * Second page of the redeem dialog: it lists the rewards returned by the code check and, when a
 * user is logged in, redeems the code and dispatches the verified rewards. When nobody is logged
 * in it shows a login prompt; tapping the message opens login, and the login notification then
 * starts the redemption. Tapping the message while logged in sends handler message 0, and
 * handleMessage closes the dialog through the close listener from the parameters.
 */
package com.elmetia.redeem.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.KTLog;
import com.elmetia.cell.RewardItem;
import com.elmetia.controller.BaseController;
import com.elmetia.core.CommunityController;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.forum.JSONModel;
import com.elmetia.login.KTLoginManager;
import com.elmetia.login.LoginParams;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.paging.GameRewardsPagination;
import com.elmetia.redeem.RedeemApi;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ToolUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RedeemResultController extends BaseController {

	private ListView listView;
	private TextView messageText;
	private ImageView emptyImage;

	private RedeemDialogManager.CloseListener closeListener;
	private GameRewardsPagination models;

	public RedeemResultController(Context context, Intent intent, HashMap<String, Object> paramObjects) {
		super(context, intent);
		// The login notification starts the redemption, and the login-or-register finish
		// notification updates the text and title. The login one is also passed to
		// addIgnoredNotification.
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
		NotificationCenter.addObserver(this, "elmetia.notification.account.login");
		addIgnoredNotification("elmetia.notification.account.login");
		closeListener = (RedeemDialogManager.CloseListener) paramObjects.get("closedialog");
		// The check result from RedeemCodeController; setUp lists its items and requestRewards
		// reads its redeemCode.
		models = (GameRewardsPagination) paramObjects.get("models");
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.bs;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		setUp();
	}

	@Override
	protected View createTitleBar(Context context) {

		TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
		// Logged-in users see the eo title without a back button; others get the cz title with a
		// back button.
		if (KTLoginManager.isLoggedIn()) {
			options.title = getContext().getResources().getString(StringIds.eo);
		} else {
			options.title = getContext().getResources().getString(StringIds.cz);
			options.showBackButton = true;
		}

		return TitleBarFactory.createNavBar(context, this, options);
	}

	private void setUp() {
		// Views are found first because the next steps write to messageText, emptyImage and
		// listView.
		findViews();
		requestRewardsOrPromptLogin();
		prepareBeforeShowItems();
		// The listed rewards come from the check response and are shown whether or not the user is
		// logged in.
		showItems(toItems((List) models.items));
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}

	@Override
	public void onDestroy(Context context) {
		listView = null;
		super.onDestroy(context);
	}

	public void findViews() {
		listView = (ListView) getView().findViewById(ViewIds.gU);
		messageText = (TextView) getView().findViewById(ViewIds.gO);
		emptyImage = (ImageView) getView().findViewById(ViewIds.gV);
	}

	/**
	 * Logged in: the redemption is requested at once, the message shows the F text and the image
	 * is hidden. Otherwise the cy prompt and the image are shown.
	 */
	public void requestRewardsOrPromptLogin() {
		if (KTLoginManager.isLoggedIn()) {
			requestRewards();
			messageText.setText(StringIds.F);
			emptyImage.setVisibility(View.GONE);
		} else {
			messageText.setText(StringIds.cy);
			emptyImage.setVisibility(View.VISIBLE);
		}

	}

	public void prepareBeforeShowItems() {
	}

	private ArrayList<ListItem> toItems(List<JSONModel> models) {
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		// Each model is cast to KTRewardItem, the class the check request told
		// GameRewardsPagination to parse.
		for (JSONModel model : models) {
			RewardItem item = new RewardItem((KTRewardItem) model);
			items.add(item);
		}
		return items;
	}

	private void showItems(final ArrayList<ListItem> items) {
		ItemAdapter adapter = new ItemAdapter(getContext(), listView, items);
		listView.setAdapter(adapter);
		adapter.refresh();
	}

	@Override
	public int[] viewsHasClickEvent() {
		return new int[] { ViewIds.gO, };
	}

	@Override
	public void onClick(View v) {
		Context context = (Activity) getContext();
		int id = v.getId();
		if (id == ViewIds.gO) {
			// Logged in: message 0 reaches handleMessage, which closes the dialog. Otherwise the
			// login page is pushed with loginType 0.
			if (KTLoginManager.isLoggedIn()) {
				getHandler().sendEmptyMessage(0);
			} else {
				LoginParams settings = new LoginParams();
				settings.loginType = 0;
				PageUtils.pushLoginController(this, settings);
			}
		}
	}

	public void requestRewards() {
		showLoading();
		// The code comes from the check response and the timestamp is captured once, so the reply
		// can be matched against both.
		final String code = models.redeemCode;
		final long timestamp = System.currentTimeMillis();
		int tag = RedeemApi.requestRedeemUsage(code, timestamp,
				new KTNetRequestListener() {

					@Override
					public void onNetRequestComplete(KTNetRequest request,
							boolean OK, Object result, Object error) {
						hideLoading();

						if (OK) {
							GameRewardsPagination pagination = (GameRewardsPagination) result;
							// Rewards are handed out only for a response to this code and request time
							if (code.equals(pagination.redeemCode)
									&& pagination
											.verifyTimestampSignature(timestamp)) {
								// Each item is cast to KTRewardItem and copied into a typed list
								// for CommunityController.
								ArrayList<KTRewardItem> rewards = new ArrayList<KTRewardItem>();
								for (int i = 0; i < pagination.getItems()
										.size(); i++) {
									KTRewardItem item = (KTRewardItem) pagination
											.getItems().get(i);
									rewards.add(item);
								}
								CommunityController.getInstance().dispatchRewards(rewards);
							}
						} else {
							// On failure the page is closed first, then the error description is
							// shown as a toast.
							close(ElmeTiaCore.getContext(), null, null);
							KTError ktError = (KTError) error;

							ToolUtils.showToast(ktError.description);

						}
					}
				});
		addRequestTag(tag);
	}

	@Override
	protected void handleNotification(NotificationData notification) {
		super.handleNotification(notification);
		KTLog.v("KTRedemptionResultController","Redemption.handleNotification:" + notification);
		// Login starts the redemption. The finish notification only switches to the logged-in
		// text, hides the image and rebuilds the title bar, which then has no back button.
		if ("elmetia.notification.account.login".equals(notification.name)) {
			requestRewards();
		} else if ("com.elmetia.notification.account.loginorregister.finish".equals(notification.name)) {
			messageText.setText(StringIds.F);
			emptyImage.setVisibility(View.GONE);
			this.refreshTitleBar();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Any message closes the dialog through the listener taken from the parameter map.
		closeListener.onClose();
		return super.handleMessage(msg);
	}

}
