/*
 * Lists the device's phone contacts merged with the server users that match their numbers, with a
 * search box above the list. Once the user has consented (a per-user preference checked on
 * resume), a background thread reads the contacts provider and uploads each distinct number with a
 * region code. The reply is merged so that matching non-friends come first under their contact
 * names and unmatched contacts follow. The merged list is kept in static fields together with
 * needFetch, so later instances of the page show the cached list instead of reading and uploading
 * again. Typing filters that list by pinyin prefix, name or number, and list item actions send an
 * SMS invite or a friend request.
 */
package com.elmetia.addfriends.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.Persistence;
import com.elmetia.addfriends.api.NearbyApi;
import com.elmetia.cell.FriendRequestItem;
import com.elmetia.core.CountryList;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.BasePage;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.BaseInfo;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.PhoneContact;
import com.elmetia.forum.Paginator;
import com.elmetia.login.KTLoginManager;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.PinyinUtils;
import com.elmetia.tools.ToolUtils;
import com.elmetia.ui.DialogHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录好友推荐页
 */

@SuppressLint("NewApi")
public class ContactsFriendsPage extends BasePage implements TextWatcher, ViewActionListener {

	/**
	 * 通讯录好友
	 */

	private ListView contactsList;
	/**
	 * Upload payload built by addContact: one object per distinct number, with phone_regioncode
	 * and phone_number keys.
	 */
	private JSONArray contactsJson;
	/**
	 * Shared by all instances: it takes the fresh read when an upload reply arrives and, after a
	 * successful merge, the merged list that search and the cached path use.
	 */
	private static ArrayList<JSONModel> localContacts = new ArrayList<JSONModel>();
	/**
	 * Replaced rather than cleared by each readPhoneContacts call, so a reference the sync thread
	 * took earlier keeps its own list.
	 */
	private ArrayList<JSONModel> readContacts = new ArrayList<JSONModel>();
	private static ArrayList<JSONModel> searchResults;// 搜索结果

	/**
	 * Set from the SIM or locale country in readPhoneContacts before any addContact call, and
	 * copied into every uploaded entry and model.
	 */
	private String regionCode;
	/**
	 * Static, so once an upload succeeds, later page instances skip reading and uploading and show
	 * localContacts; it stays true after a failed upload.
	 */
	public static boolean needFetch = true;
	private ViewGroup headerView;
	private boolean searching;

	public ContactsFriendsPage(Context c, Intent arg1) {
		super(c, arg1);
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.contactsFriendsPage;
	}

	@Override
	public boolean handleMessage(Message msg) {

		// Message 1 loads the list and message 2 closes the page; the page's handler is passed to
		// the consent dialog in onResume.
		switch (msg.what) {
			case 1: {
				loadData();
				break;
			}
			case 2: {
				close(getContext(), null, null);
				break;
			}
		}
		return super.handleMessage(msg);
	}

	@Override
	protected View createView(Context context) {
		View contentView = super.createView(context);
		headerView = (ViewGroup) ((Activity) ElmeTiaCore.getContext()).getLayoutInflater()
				.inflate(LayoutIds.searchHeader, null);
		TextView searchButton = (TextView) headerView.findViewById(ViewIds.searchButton);
		searchButton.setVisibility(View.GONE);
		searchButton.setOnClickListener(this);
		bindSearchInput(headerView);
		ListView listView = (ListView) contentView.findViewById(ViewIds.listView);
		// The header is added as a non-selectable list header and hidden, so the search box
		// appears only after showItems has set an adapter that refreshAdapter can later find.
		listView.addHeaderView(headerView, null, false);
		headerView.setVisibility(View.GONE);
		return contentView;
	}

	@Override
	protected void onViewCreated(Context context, View contentView) {
		super.onViewCreated(context, contentView);
		return;
	}

	protected void loadData() {

		// contactsList must be bound before the sync starts, because both the upload callback and
		// the cached path show items through it.
		bindListView();
		startSync();
		return;
	}

	@Override
	public void onResume(Context context) {

		super.onResume(context);

		// Consent is stored per logged-in user by appending the user id to the key; a missing
		// value counts as no consent.
		boolean contactConsent = Persistence.getPreferences(getContext()).getBoolean(
				"kt_friend_CONTACTS_IS_ENABLE" + KTLoginManager.getLoginUser().userId, false);

		if (!contactConsent) {
			DialogHelper.showContactsConsent(getContext(), this, LayoutIds.contactsConsentDialog,
					StringIds.contactsConsentMessage, StringIds.cancel, StringIds.confirm, getHandler());
		} else {

			loadData();
		}
	}

	public void bindListView() {

		contactsList = (ListView) getView().findViewById(ViewIds.listView);
		PageUtils.clearFocusOnScroll(contactsList);
	}

	private void startSync() {
		syncContacts();
	}

	@Override
	public void onBackPressed(Context context) {
		super.onBackPressed(context);
		return;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
		options.title = context.getResources().getString(StringIds.contactsFriendsTitle);
		options.showBackButton = true;
		return TitleBarFactory.createNavBar(context, this, options);
	}

	@Override
	protected boolean shouldLoadMore() {
		return false;
	}

	@Override
	protected boolean shouldStopLoadingMore() {
		return false;
	}

	/************************************************************************************
	 * 读取手机通讯录
	 ************************************************************************************/
	@SuppressWarnings("unused")
	private String readPhoneContacts() {

		// 数据制空
		readContacts = new ArrayList<JSONModel>();
		contactsJson = new JSONArray();

		// 获得手机的国家编码
		TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Falls back to the default locale's country when the SIM reports none.
		String countryIso = tm.getSimCountryIso();
		if (TextUtils.isEmpty(countryIso)) {
			countryIso = Locale.getDefault().getCountry();
		}
		regionCode = CountryList.findCountry(getContext(), countryIso).description;
		ContentResolver cr = getContext().getContentResolver();
		// Maps each contact id to a list whose element 0 is the display name and whose later
		// elements are that contact's distinct numbers.
		HashMap<String, ArrayList<String>> hashMap = new HashMap<String, ArrayList<String>>();
		Cursor phone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, null);

		while (phone.moveToNext()) {
			String contactId = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
			String contactName = phone.getString(phone
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			// phone_number:联系人电话号码
			String phoneNumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			String normalizedNumber = phone.getString(phone
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			// 存储
			ArrayList<String> ad = hashMap.get(contactId);
			if (ad == null) {
				ad = new ArrayList<String>();
				ad.add(contactName);
			}
			// For a new list [name] the number is appended at once. For [name, n1], a new n2 is
			// appended when index 1 is reached without a match, while a repeat of n1 reaches the
			// else branch and is skipped. After an append, the next index holds the added number,
			// so the loop stops.
			for (int i = 0; i < ad.size(); i++) {
				if (ad.size() == 1 || !ad.get(i).equals(phoneNumber)) {
					if (i == ad.size() - 1) {
						ad.add(phoneNumber);
						hashMap.put(contactId, ad);
					}
				} else {
					break;
				}
			}
		}

		// 关闭
		phone.close();

		for (Map.Entry<?, ?> entry : hashMap.entrySet()) {
			Object val = entry.getValue();
			ArrayList<String> tmpList = (ArrayList<String>) val;
			String phoneNumber = null;
			// Numbers start at index 1 because element 0 is the name; a JSONException is only
			// printed and the remaining numbers still run.
			for (int index = 1; index < tmpList.size(); index++) {
				phoneNumber = tmpList.get(index);
				try {
					addContact(tmpList.get(0), phoneNumber);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Sorted by label here, so unmatched contacts keep this order when mergeServerUsers
		// appends them.
		sortContacts(readContacts);
		return contactsJson.toString();
	}

	private void sortContacts(ArrayList<JSONModel> mLocationContactslist) {
		final Collator instance = Collator.getInstance();
		Collections.sort(mLocationContactslist, new Comparator<Object>() {

			@Override
			public int compare(Object arg0, Object arg1) {
				// Every element must be a PhoneContact or the cast throws; Collator orders labels
				// by the default locale.
				return instance.compare(((PhoneContact) arg0).label, ((PhoneContact) arg1).label);
			}
		});
	}

	private void addContact(String contactName, String phoneNumber) throws JSONException {
		if (TextUtils.isEmpty(phoneNumber)) {
			return;
		}
		PhoneContact model = null;
		JSONObject contact = new JSONObject();

		String label = contactName;
		String number = phoneNumber;

		// A contact without a name is labelled by its number.
		if (TextUtils.isEmpty(label)) {
			label = number;
		}

		// count 停在最后一个未匹配的下标
		int count = -1;
		for (int i = 0; i < contactsJson.length(); i++) {
			if (contactsJson.getJSONObject(i).getString("phone_number").equals(number)) {
				break;
			}
			count = i;
		}
		// Appends only when no entry has this number. With three entries and a match at index 1,
		// the loop stops with count 0, which is not 2, so nothing is added; with no match, count
		// ends at 2 and the number is added. An empty array always appends.
		if (contactsJson.length() == 0 || count == contactsJson.length() - 1) {
			contact.put("phone_regioncode", regionCode);
			contact.put("phone_number", number);
			contactsJson.put(contact);

		}
		// readContacts gets a model for every non-empty number, even when the upload array
		// skipped it.
		model = new PhoneContact();
		model.label = label;
		model.phoneNumber = number;
		model.phoneRegionCode = regionCode;
		if (model != null) {
			readContacts.add(model);
		}
	}

	protected void syncContacts() {
		// needFetch false means an earlier upload succeeded, so the cached localContacts list is
		// shown without reading contacts or using the network.
		if (needFetch) {
			showLoading();
			new Thread(new Runnable() {

				@Override
				public void run() {
					final String contactsInfos;
					final ArrayList<JSONModel> readList;
					// Reading under the page lock and keeping the list reference means this
					// callback uses the list from this read, even if another readPhoneContacts
					// call replaces the field.
					synchronized (ContactsFriendsPage.this) {
						contactsInfos = readPhoneContacts();
						readList = readContacts;
					}

					final int tag = NearbyApi.uploadContacts(contactsInfos, new KTNetRequestListener() {
						@Override
						public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj,
								Object failureObj) {
							Paginator pagination = null;
							// localContacts takes the fresh read even when the upload fails, but
							// in that case nothing is shown and needFetch stays true.
							localContacts = readList;
							if (success) {
								pagination = (Paginator) successObj;
								ArrayList<JSONModel> arraylist = pagination.getItems();
								// mergeServerUsers both returns and stores into localContacts the
								// list shown here.
								showItems(buildItems(mergeServerUsers(arraylist)), 0);
								needFetch = false;
							} else {
								KTError error = (KTError) failureObj;
								ToolUtils.showToast(error.description);
							}
							hideLoading();
						}
					});
					addRequestTag(tag);
				}
			}).start();
		} else {
			showItems(buildItems(localContacts), 0);
		}

	}

	private void bindSearchInput(View searchParentView) {
		EditText searchInput = (EditText) searchParentView.findViewById(ViewIds.searchInput);
		searchInput.addTextChangedListener(this);
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable arg0) {
		if (this.isDestroyed()) {
			return;
		}
		// The clear button's listener is set again on every edit.
		ImageView clearButton = (ImageView) getView().findViewById(ViewIds.searchClear);
		clearButton.setOnClickListener(this);
		// An empty box hides both buttons and restores the full localContacts list.
		if (arg0.toString().length() == 0) {
			clearButton.setVisibility(View.GONE);
			TextView searchButton = (TextView) getView().findViewById(ViewIds.searchButton);
			searchButton.setVisibility(View.GONE);
			refreshAdapter(buildItems(localContacts));
		} else {
			clearButton.setVisibility(View.VISIBLE);
			searching = false;
			// Non-empty text shows the search button and filters live; because refreshAdapter
			// ignores an empty result, the list keeps its previous rows when nothing matches.
			setSearchMode(true);
			filterContacts(arg0.toString());
			refreshAdapter(buildItems(searchResults));
		}
	}

	/**
	 * Walks both lists from the end, so removals don't shift indices not yet visited. Example:
	 * local [A 111, B 222, C 333], server [u 222 not friend, v 333 friend]. C and v are both
	 * dropped, B is dropped and u takes label B, and A stays, giving [u (B), A].
	 */
	private ArrayList<JSONModel> mergeServerUsers(ArrayList<JSONModel> serverUsers) {
		ArrayList<JSONModel> arraylistNew = new ArrayList<JSONModel>();
		for (int i = localContacts.size() - 1; i >= 0; i--) {
			PhoneContact localInfo = (PhoneContact) localContacts.get(i);
			for (int j = serverUsers.size() - 1; j >= 0; j--) {
				PhoneContact serverInfo = (PhoneContact) serverUsers.get(j);
				// level is set to 1 on server users only while localContacts is non-empty, since
				// otherwise this loop never runs.
				serverInfo.level = 1;
				// 通讯录和服务器返回的结果有交集
				if (localInfo.phoneNumber.equals(serverInfo.phoneNumber)) {
					// "已经成为好友"
					if (serverInfo.isFriend == 1) {
						// After local i is removed, the inner loop continues with the same
						// localInfo, so further server entries with that number are handled too.
						localContacts.remove(i);
						serverUsers.remove(j);
					} else {
						localContacts.remove(i);
						serverInfo.label = localInfo.label;
						serverUsers.set(j, serverInfo);
					}
				}
			}
		}
		// Matched server users are sorted by label, and the unmatched local contacts, already
		// sorted in readPhoneContacts, are appended after them.
		sortContacts(serverUsers);
		for (int i = 0; i < localContacts.size(); i++) {
			serverUsers.add(localContacts.get(i));
		}
		// localContacts becomes the merged list, so search and the cached path use it.
		localContacts = serverUsers;
		return serverUsers;
	}

	private ArrayList<ListItem> buildItems(ArrayList<JSONModel> serverUsers) {

		// A null list yields no items.
		int len = serverUsers == null ? 0 : serverUsers.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();

		for (int i = 0; i < len; i++) {
			FriendRequestItem item = new FriendRequestItem(this, (PhoneContact) serverUsers.get(i), true);
			items.add(item);
		}
		return items;
	}

	private void showItems(ArrayList<ListItem> addItems, int page) {

		// A new adapter is created on each call; refreshAdapter later reuses it through
		// fromAdapterView.
		ItemAdapter adapter = new ItemAdapter(getContext(), contactsList, addItems);
		// When the header is already attached, as it is from createView, it is just made visible.
		if (contactsList.getHeaderViewsCount() <= 0)
			contactsList.addHeaderView(headerView, null, false);
		else
			headerView.setVisibility(View.VISIBLE);

		contactsList.setAdapter(adapter);
	}

	@Override
	protected void onLoadMore() {
	}

	private void sendFriendRequest(final ListItem item, final PhoneContact model) {
		// Returns without a request when requireLogin reports no login.
		if (!PageUtils.requireLogin(this))
			return;
		showLoading();
		String sendFriendRequestString = model.user.userId;
		final int tag = NearbyApi.addFriends(sendFriendRequestString, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {

				hideLoading();
				if (success) {
					// On success the model is marked selected, the item gets event 2 with it, and
					// then a named notification is posted.
					model.selected = true;
					item.onEvent(2, 0, model);
					NotificationCenter
							.postNotification(new NotificationData("com.elmetia.notification.friend.recommend.complete"));
				} else {
					PageUtils.showError(failureObj);
				}
			}
		});
		addRequestTag(tag);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == ViewIds.searchButton) {
			EditText searchInput = (EditText) getView().findViewById(ViewIds.searchInput);
			final String keyword = searchInput.getText().toString();
			// Searching with the button hides it again and filters; an empty result only shows a
			// toast and leaves the list as it is.
			setSearchMode(false);
			filterContacts(keyword);
			if (searchResults == null || searchResults.size() == 0) {
				ToolUtils.showToast(StringIds.noSearchResult);
			} else {
				refreshAdapter(buildItems(searchResults));
			}
		} else if (id == ViewIds.searchClear) {
			EditText searchInput = (EditText) getView().findViewById(ViewIds.searchInput);
			// Clearing the text triggers afterTextChanged with an empty string, which restores the
			// full list.
			searchInput.setText("");
			DisplayUtil.hideKeyboard(getView());
		}
	}

	private void refreshAdapter(ArrayList<ListItem> addItems) {
		// An empty item list is ignored, so a search with no matches doesn't blank the list.
		if (addItems.size() == 0)
			return;
		ItemAdapter adapter = ItemAdapter.fromAdapterView(contactsList);
		adapter.clear();
		adapter.addAll(addItems);
		adapter.refresh();
	}

	/***********************************************************************
	 * 筛选搜索结果
	 ***********************************************************************/
	private void filterContacts(String key) {
		// With no local contacts it returns without touching searchResults, so an earlier result
		// stays.
		if (null == localContacts || localContacts.size() == 0) {
			return;
		}
		if (null != searchResults) {
			searchResults.clear();
		}
		// Filters a shallow copy so localContacts keeps all entries; clearing the old result first
		// leaves localContacts alone, since that result was a copy too.
		searchResults = (ArrayList<JSONModel>) localContacts.clone();
		for (int i = 0; i < searchResults.size(); i++) {
			String phoneName = ((PhoneContact) searchResults.get(i)).label;
			String phoneNumber = ((PhoneContact) searchResults.get(i)).phoneNumber;
			// Keeps an entry whose label matches through matchesKeyword or whose number contains
			// the key.
			if (!matchesKeyword(phoneName, key) && !phoneNumber.contains(key)) {
				searchResults.remove(i);
				// Steps back after a removal because the next element has moved into index i.
				--i;
			}
		}
	}

	/**
	 * 判断搜索词语与联系人是否匹配
	 */
	private boolean matchesKeyword(String name, String characters) {

		String pinyin = PinyinUtils.toPinyin(name);
		if (pinyin == null) {
			pinyin = name;
		}
		// Compares only as many characters as the shorter string has.
		int i = pinyin.length() > characters.length() ? characters.length() : pinyin.length();
		// 具体比对
		for (int j = 0; j < i; j++) {
			// On the first differing character, or when the key is longer than the pinyin, it
			// falls back to a case-insensitive substring test on the name. Example: for pinyin
			// zhangsan, key zhang matches as a prefix, while key san fails at index 0 and is then
			// tested against the name. An empty pinyin or key skips the loop and matches.
			if (!(pinyin.charAt(j) + "").equalsIgnoreCase(characters.charAt(j) + "") || characters.length() > pinyin.length()) {
				return name.toUpperCase(Locale.ENGLISH).contains(characters.toUpperCase(Locale.ENGLISH));
			}
		}
		return true;
	}

	/**
	 * 设置搜索模式下的UI
	 */
	private void setSearchMode(boolean isSearch) {
		Context context = getContext();
		TextView searchButton = (TextView) getView().findViewById(ViewIds.searchButton);
		if (searchButton != null) {
			// true shows the button labelled with the search text; false relabels it cancel and
			// hides it, so the cancel text is only set on a hidden button.
			if (isSearch) {
				String str = context.getString(StringIds.search);
				searchButton.setText(str);
				searchButton.setVisibility(View.VISIBLE);
			} else {
				String str = context.getString(StringIds.cancel);
				searchButton.setText(str);
				searchButton.setVisibility(View.GONE);
			}
		}
	}

	public void onAction(ListItem item, int action, Object obj) {

		switch (action) {
			// Opens the SMS composer for the contact's number, with an invite text formatted from
			// the app name, download URL and current user's nickname.
			case 0: {
				PhoneContact model = (PhoneContact) obj;
				String url = BaseInfo.appDownloadUrl;
				String title = BaseInfo.appName;
				String s = ElmeTiaCore.getContext().getString(StringIds.smsInviteMessage);
				String status = String.format(ToolUtils.formatPlaceholders(s), title, url, KTLoginManager.getLoginUser().nickname);
				String sendString = status;
				Uri smsToUri = Uri.parse("smsto:" + model.phoneNumber + "");
				Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
				mIntent.putExtra("sms_body", sendString);
				ElmeTiaCore.getContext().startActivity(mIntent);

				break;
			}
			// Sends a friend request to the server user attached to the contact.
			case 1: {
				PhoneContact model = (PhoneContact) obj;
				sendFriendRequest(item, model);
				break;
			}
		}
	}

	@Override
	protected int[] viewsHasClickEvent() {
		return null;
	}

	@Override
	public int[] adapterViewIds() {
		return new int[] { ViewIds.adapterView };
	}

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}

}
