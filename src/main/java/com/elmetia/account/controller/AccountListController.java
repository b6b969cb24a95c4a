/*
 * Shows the accounts saved on the device and lets the user pick one to log in with, or choose
 * another way to log in. The constructor takes the account list from the passed parameters or
 * loads it through SsoManager. onViewCreated then builds one selectable item per account: it shows
 * a single-account card for exactly one, a list for several, and jumps straight to
 * SnsLoginController when there are none. List selections arrive through onAction and set
 * selectedModel, which the login button hands to AuthenticationController through the shared
 * params map. Notifications for deleted or disabled accounts reload and rebuild the screen, and a
 * finished login or registration closes the page.
 */
package com.elmetia.account.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoader;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.cell.SingleSelectItem;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.SsoDisabledState;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.LoginParams;
import com.elmetia.login.SsoManager;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.IconsLoader;
import com.elmetia.tools.ToolUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 已保存账户列表，选择账户登录
 *
 */
public class AccountListController extends BaseController implements  ViewActionListener 
{
	/**
	 * Accounts shown on the page; null or empty means there is nothing to choose, and the page
	 * hands over to SNS login.
	 */
	private ArrayList<SsoDisabledState> userModels;
	/**
	 * Account the login button will use; set by a list pick or by the single-account card, and
	 * cleared by a deselect action.
	 */
	private SsoDisabledState selectedModel;
	private ListView accountList;
	private ItemAdapter accountAdapter;
	private LoginParams loginSettings;
	/**
	 * Map passed on to every controller this page pushes, so later pages get the same login
	 * settings and chosen account.
	 */
	HashMap<String, Object> params;
	/**
	 * Both loaders are static, so all instances share them; onPause and onDestroy clear them so
	 * the processor closure, which holds this controller, is not kept.
	 */
	private static DefaultIconImage headImageLoader;
	private static IconsLoader imageLoader;
	/**
	 * 控制器
	 * @param context 上下文
	 * @param intent 意图
	 * @param paramObjects 传递参数集
	 */
	public AccountListController(Context context, Intent intent,
			HashMap<String, Object> paramObjects) {
		super(context, intent,paramObjects);
		this.params = paramObjects;
		// A null map is replaced by a new one so the puts below and in onClick always have a
		// target.
		if (params != null)
		{
			loginSettings = (LoginParams) paramObjects.get("login_settings");
		}
		else
		{
			params = new HashMap<String, Object>();
		}
		if (loginSettings == null)
		{
			loginSettings = new LoginParams();
		}
		if (params.containsKey("userModels"))
		{
			this.userModels = (ArrayList <SsoDisabledState>)params.get("userModels");
		}
		else
		{
			this.userModels = SsoManager.loadAccounts(ElmeTiaCore.getContext(), true);
		}
		
		// Written back so a default LoginParams created above also reaches the pushed controllers.
		params.put("login_settings", loginSettings);
		
		// Each registration here pairs with a branch in handleNotification.
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
		NotificationCenter.addObserver(this, "com.elmetia.notification.sso.account.disabled");
		NotificationCenter.addObserver(this, "com.elmetia.notification.sso.account.deleted");
		
	}
	
	public void onClick(View v) 
	{
		int id = v.getId();
		
		if (id == ViewIds.account_login)
		{
			// Checked before pushing so the authentication page is not opened while the network is
			// unavailable.
			if (!SysUtils.isNetworkAvailable(ElmeTiaCore.getContext()))
			{
				ToolUtils.showToast(StringIds.network_unavailable);
				return;
			}
			params.put("login_usermodel", selectedModel);
			params.put("login_settings", loginSettings);
			AuthenticationController controller = new AuthenticationController(getContext(), null, params);
			pushControllerInHorizontal(getContext(), controller);
		}
		else if (id == ViewIds.account_other_login)
		{
			SnsLoginController controller = new SnsLoginController(ElmeTiaCore.getContext(), null, params);
			pushControllerInHorizontal(getContext(), controller);
		}
	}

	@Override
	protected int getLayoutId() 
	{
		return LayoutIds.account_list;
	}
	
	@Override
	protected void onViewCreated(Context context, View view)
	{
		super.onViewCreated(context,view);
		this.loadAccountList();
	}
	
	/**
	 * Looks up the list view again on every call, so handleNotification can re-run it after the
	 * account set changes.
	 */
	private void loadAccountList()
	{
		this.findAccountListView();
		//初始化,显示用户列表界面
		ArrayList<ListItem> items = this.buildAccountItems();
		showAccounts(items);
	}
	
	private void findAccountListView()
	{
		accountList = (ListView)getView().findViewById(ViewIds.account_list);
	}

	/**
	 * 构建标题
	 */
	@Override
	protected View createTitleBar(Context context)
	{
		TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
		options.title = context.getString(StringIds.account_list_title);
		options.showRightButton = loginSettings.showDialog;
		return TitleBarFactory.createNavBar(context, this, options);
	}
	
	@Override
	protected int[] viewsHasClickEvent()
	{
		return new int[] { ViewIds.account_login, ViewIds.account_other_login };
	}
	
	
	/**
	 * Chooses the screen from the built items: null means no accounts, one item shows the
	 * single-account card, and two or more fill the ListView through ItemAdapter.
	 */
	private void showAccounts (ArrayList<ListItem> addItems)
	{
		if (addItems == null)
		{
			//如果没有账户，直接进入SNS登录界面
			SnsLoginController c1 = new SnsLoginController(ElmeTiaCore.getContext(), null, params);
			pushControllerInHorizontal(getContext(), c1);
			// After pushing SNS login, this page removes itself so back does not return to an
			// empty account list.
			backInVertical(getContext());
		}
		else
		{
			if (addItems.size() == 1)
			{
				// With one item the list is skipped and that account is selected directly, e.g. a
				// single saved account goes straight to the card, and the login button uses it.
				this.showSelectedModel(userModels.get(0));
			}
			else
			{
				accountAdapter = new ItemAdapter(getContext(), (AdapterView) accountList, addItems);
				accountList.setAdapter(accountAdapter);
			}
		}
	}
	
	private void showSelectedModel(SsoDisabledState model)
	{
		selectedModel = model;
		getView().findViewById(ViewIds.account_list_layout).setVisibility(View.GONE);
		getView().findViewById(ViewIds.account_single_layout).setVisibility(View.VISIBLE);
		
		ImageView headImage = (ImageView)getView().findViewById(ViewIds.account_head_image);
		 ImageLoader.initialize();
		imageLoader = ImageLoader.getIconCache();
		// The processor rounds every bitmap the shared icon cache delivers, adding a 2 dp border
		// in the fixed color used throughout this method.
		imageLoader.setProcessor(new BitmapLoader.Processor()
		{
			@Override
			public Bitmap process(String url, Bitmap bitmap) 
			{
				 bitmap =  BitmapUtil.createCircleBitmapWithBorder(bitmap, SysUtils.dip2px(AccountListController.this.getContext(), 2.0F), 0xFF16AE2B);
				return bitmap;
			}
		});
		// The showBitmap override applies the same circle and border, and passes a null bitmap to
		// the parent unchanged.
		headImageLoader = new DefaultIconImage(headImage, imageLoader)
		{
			@Override 
            protected void showBitmap(View view, Bitmap bitmap)
			{
				if (bitmap != null)
				{
					bitmap =  BitmapUtil.createCircleBitmapWithBorder(bitmap, SysUtils.dip2px(AccountListController.this.getContext(), 2.0F), 0xFF16AE2B);
				}    
               super.showBitmap(view, bitmap);
			}
        };
		headImageLoader.setPlaceholderResId(DrawableIds.avatar_placeholder);         
		
		// A non-empty head URL is loaded at 120 by 120; an empty one falls back to the bundled
		// default avatar, rounded the same way.
		if (!TextUtils.isEmpty(model.user.headUrl))
		{
			String url = DefaultIconImage.buildSizedUrl(model.user.headUrl, 120, 120);
			headImageLoader.loadImage(url, headImage);
		}
		else
		{
			Bitmap defaultBmp = BitmapFactory.decodeResource(ElmeTiaCore.getContext().getResources(), DrawableIds.default_avatar);
			defaultBmp = BitmapUtil.createCircleBitmapWithBorder(defaultBmp, SysUtils.dip2px(getContext(), 2.0F), 0xFF16AE2B);
			headImage.setImageBitmap(defaultBmp);
		}

		TextView username = (TextView)getView().findViewById(ViewIds.account_nickname);
		username.setText(model.user.nickname);
	}
	
	@Override
	public void onAction(ListItem item, int action, Object data) 
	{
		// Action 0 selects the account passed as data and enables the login button; action 1
		// clears the selection and disables it; other codes are ignored.
		switch (action) 
		{
			case 0:
			{
				selectedModel = (SsoDisabledState)data;
				getView().findViewById(ViewIds.account_login).setEnabled(true);
			}
			break;
			case 1:
			{
				if (selectedModel != null)
				{
					selectedModel = null;
				}
				getView().findViewById(ViewIds.account_login).setEnabled(false);
			}
			break;
		}
	}

	/**
	 * Returns null rather than an empty list when there are no accounts, and showAccounts uses
	 * that null to route to SNS login. Only the first account gets true as its third argument,
	 * e.g. three accounts give true, false, false.
	 */
	private ArrayList<ListItem> buildAccountItems () {
	    ArrayList<ListItem> arrayList = new ArrayList<ListItem>();
		if (userModels == null || userModels.size() == 0)
		{
			return null;
		}
		for(int i = 0; i < userModels.size(); i++)
	    {
			if (i == 0)
			{
				arrayList.add(new SingleSelectItem(this, userModels.get(i), true));
			}
			else
			{
				arrayList.add(new SingleSelectItem(this, userModels.get(i), false));
			}
	    }
	    return arrayList;
	}
	
	@Override 
	public void handleNotification (final NotificationData notification)
	{
		if (notification.matchesName("com.elmetia.notification.account.loginorregister.finish"))
		{
			backInVertical(getContext());
		}
		else if (notification.matchesName("com.elmetia.notification.sso.account.deleted") || notification.matchesName("com.elmetia.notification.sso.account.disabled"))
		{
			// Reloads from SsoManager instead of editing the list, then rebuilds the screen; if no
			// accounts remain, showAccounts opens SNS login.
			userModels = SsoManager.loadAccounts(ElmeTiaCore.getContext(), true);
			loadAccountList();
		}
	}
	
	@Override
	public void onPause(Context context)
	{
		if (imageLoader != null)
		{
			// Detaches the processor from the shared cache before dropping the reference.
			imageLoader.setProcessor((BitmapLoader.Processor) null);
			imageLoader = null;
		}
		headImageLoader = null;
		super.onPause(context);
	}
	
	@Override
	public void onDestroy(Context context)
	{
		selectedModel = null;
		if (imageLoader != null)
		{
			imageLoader.setProcessor((BitmapLoader.Processor) null);
			imageLoader = null;
		}
		headImageLoader = null;
		super.onDestroy(context);
	}

	@Override
	public void onBackPressed(Context context)
	{
		// Back leaves the page only when loginType is 0; for any other value, back press does
		// nothing here.
		if (loginSettings.loginType == 0)
		{
			backInVertical(context);
		}
	}
}
