/*
 * Matches users from a social network against the app's own users and lists the matches, with an
 * add-friend action and a share button. queryFriends joins the SNS user ids and asks the server
 * which app users they belong to. An empty reply or a failed request shows a hint view, while
 * matches get a title header, an optional footer and an adapter. Each returned user is paired back
 * with its SNS user through the id stored for this SNS type, and users without a pair are dropped.
 * The share controls are hidden when the SNS does not support posting a status.
 */
package com.elmetia.addfriends.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.util.DisplayUtil;
import com.elmetia.addfriends.api.NearbyApi;
import com.elmetia.cell.SnsUserItem;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.RegionHelper;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.BaseInfo;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.User;
import com.elmetia.login.KTLoginManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.share.ShareOptions;
import com.elmetia.share.SnsShareUtils;
import com.elmetia.tools.ToolUtils;

import java.util.ArrayList;

public class SnsFriendsController extends BaseController implements ViewActionListener {

    /**
     * SNS type read from the intent's "sns-type" extra; it is used for the title, property
     * lookups, matching and sharing.
     */
    private String snsType;
    /**
     * Users supplied by the caller; their ids form the query, and they are searched again in
     * convertModels to pair up rows.
     */
    private ArrayList<KTSNSUser> snsUsers;
    private ArrayList<JSONModel> users;
    private ListView listView;
    private final int pageSize = 20;
    /**
     * Kept so that onAction can refresh the list after a friend is added.
     */
    private ItemAdapter adapter = null;

    public SnsFriendsController(Context context, Intent intent, ArrayList<KTSNSUser> snsUser) {
        super(context, intent);
        // Without an intent, neither the type nor the users are stored, so queryFriends goes
        // straight to the no-friends view.
        if (intent != null) {
            this.snsType = intent.getStringExtra("sns-type");
            this.snsUsers = snsUser;
        }
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.elmetia_sns_friends;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        setupViews();
    }

    private void setupViews() {
        findViews();
        onViewsReady();
        loadFriends();
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
        options.showBackButton = true;
        String space = "";
        // The space between the SNS name and the title string is added only for the international
        // region.
        if (RegionHelper.isInternational()) {
            space = " ";
        }
        options.title = KTSNS.localizedName(context, this.snsType, null) + space
                + context.getResources().getString(StringIds.see_friends);
        return TitleBarFactory.createNavBar(context, this, options);
    }

    public void findViews() {
        this.listView = (ListView) getView().findViewById(ViewIds.list_view);
        // The share controls are hidden only when the SNS does not support "postStatus"; onClick
        // still handles both ids.
        if (!KTSNS.isActionSupported(getContext(), this.snsType, "postStatus")) {
            View contentView = getView();
            contentView.findViewById(ViewIds.payout_type_value).setVisibility(View.GONE);
            contentView.findViewById(ViewIds.action_share_button).setVisibility(View.GONE);
        }
    }

    public void loadFriends() {
        queryFriends();
    }

    public void onViewsReady() {

    }

    private void queryFriends() {
        // A null or empty list shows the hint view without sending any request.
        if (snsUsers == null || snsUsers.isEmpty()) {
            showNoFriends();
            return;
        }

        StringBuffer ids = new StringBuffer();
        int index = 0;
        int size = snsUsers.size();
        for (KTSNSUser user : snsUsers) {
            ids.append(user.getUserId());
            // A comma follows every id except the last, so ids "11", "22" and "33" become
            // "11,22,33".
            if (index != size - 1) {
                ids.append(",");
            }
            index++;
        }

        showLoading();
        int tag = NearbyApi.querySnsFriends(snsType, ids.toString(), new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                // Every failure shows the hint view rather than an error message.
                hideLoading();
                if (success) {
                    Paginator paginator = (Paginator) successObj;
                    ArrayList<JSONModel> items = paginator.getItems();
                    showFriends(items);
                } else {
                    showNoFriends();
                }
            }
        });

        addRequestTag(tag);
    }

    private void showNoFriends() {
        Context context = getContext();

        String s = context.getString(StringIds.elmetia_allkeystring_nosnsfriends2);
        // The text is run through formatPlaceholders, then the SNS's localized name is formatted
        // in.
        s = String.format(ToolUtils.formatPlaceholders(s), KTSNS.localizedName(context, this.snsType, null));

        View contentView = getView();
        String friendsHintVisibility = (String) KTSNS.getProperty(context, this.snsType, "friends_hint_visibility");
        // The hint is shown only when the property is exactly "visible"; a null, empty or other
        // value hides it.
        if (!TextUtils.isEmpty(friendsHintVisibility) && friendsHintVisibility.equals("visible")) {
            contentView.findViewById(ViewIds.util_people_list_show).setVisibility(View.VISIBLE);
        } else {
            contentView.findViewById(ViewIds.util_people_list_show).setVisibility(View.GONE);
        }
        contentView.findViewById(ViewIds.elmetia_people_suggest).setVisibility(View.VISIBLE);
        contentView.findViewById(ViewIds.elmetia_people_list_layout).setVisibility(View.GONE);
        ((TextView) contentView.findViewById(ViewIds.elmetia_nearby_friend_title)).setText(s);
    }

    private void showFriends(ArrayList<JSONModel> items) {
        // The reply is stored before the empty check, so users is set even when the hint view is
        // shown.
        this.users = items;
        if (items == null || items.isEmpty()) {
            showNoFriends();
            return;
        }

        Context context = getContext();
        View contentView = getView();
        String friendsHintVisibility = (String) KTSNS.getProperty(context, this.snsType, "friends_hint_visibility");
        if (!TextUtils.isEmpty(friendsHintVisibility) && friendsHintVisibility.equals("visible")) {
            // The footer is inflated through an Activity cast of the context, so this path needs
            // an Activity context.
            Activity activity = (Activity) getContext();
            View v = activity.getLayoutInflater().inflate(LayoutIds.elmetia_sns_friends_footer, null);
            TextView textTV = (TextView) v.findViewById(ViewIds.text);
            textTV.setText(context.getString(StringIds.the_content_will_be_synchronized));
            listView.addFooterView(v);
        }
        contentView.findViewById(ViewIds.elmetia_people_suggest).setVisibility(View.GONE);
        contentView.findViewById(ViewIds.elmetia_people_list_layout).setVisibility(View.VISIBLE);

        String s = context.getString(StringIds.where_friends);
        s = String.format(ToolUtils.formatPlaceholders(s), getAppName(context));
        View header = PageUtils.createTitleView(context, s, null);
        // The header and footer are both added before setAdapter below; older Android versions
        // reject header views added after an adapter is set.
        listView.addHeaderView(header);

        setAdapterItems(convertModels(this.users), 0);
    }

    private String getAppName(Context context) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // getApplicationLabel returns a CharSequence, which is cast to String here.
        String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }

    private ArrayList<ListItem> convertModels(ArrayList<JSONModel> users) {
        int len = users == null ? 0 : users.size();
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < len; i++) {
            User model = (User) users.get(i);
            KTSNSUser snsUser = null;
            // Only users that have an id for this SNS type, matching one of snsUsers, become rows;
            // the rest are skipped. The search is linear, so it costs users times snsUsers
            // comparisons.
            String snsId = model.getSnsValue(this.snsType);
            if (snsId != null) {
                for (KTSNSUser user : this.snsUsers) {
                    if (snsId.equals(user.getUserId())) {
                        snsUser = user;
                        break;
                    }
                }
                if (snsUser != null) {
                    SnsUserItem item = new SnsUserItem(this, model, snsUser);
                    items.add(item);
                }
            }
        }
        return items;
    }

    private void setAdapterItems(ArrayList<ListItem> addItems, int page) {
        ListView listView = (ListView) getView().findViewById(ViewIds.result_list);
        // The adapter goes on the list view found in findViews and is also kept in the field for
        // later refreshes.
        adapter = new ItemAdapter(this.getContext(), this.listView, addItems);
        this.listView.setAdapter(adapter);
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }

    @Override
    public int[] viewsHasClickEvent() {
        return new int[]{
                ViewIds.payout_type_value,
                ViewIds.action_share_button
        };
    }

    @Override
    public void onPause(Context context) {
        // The keyboard is hidden before the base pause runs.
        DisplayUtil.hideKeyboard(getView());
        super.onPause(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    @Override
    public void handleNotification(NotificationData notification) {
        super.handleNotification(notification);
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == ViewIds.payout_type_value
                || id == ViewIds.action_share_button) {
            ShareOptions options = new ShareOptions();
            String name = BaseInfo.appName;
            String s = ElmeTiaCore.getContext().getString(StringIds.elmetia_allkeystring_snsshare_content1);
            // The share text is filled with the app name from BaseInfo and the logged-in user's
            // nickname.
            options.statusText = String.format(ToolUtils.formatPlaceholders(s), name, KTLoginManager.getLoginUser().nickname);
            options.startEventId = "elmetia_sns_share_click";
            options.successEventId = "elmetia_sns_share_from_addfriends_success";
            SnsShareUtils.share(snsType, snsType, null, options);
        }
    }

    /**
     * Action 1 sends a friend request for the user in obj; 2 opens that user's profile.
     */
    public void onAction(ListItem item, int action, Object obj) {
        switch (action) {
            case 1:
                User user = (User) obj;
                showLoading();
                int tag = NearbyApi.addFriends(user.userId, new KTNetRequestListener() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                        hideLoading();
                        if (success) {
                            ToolUtils.showToast(StringIds.add_success);
                            // On success the row gets event 1, and the shared adapter is refreshed
                            // so the row redraws.
                            item.onEvent(1, 0, null);
                            adapter.refresh();
                        } else {
                            PageUtils.showError(failureObj);
                        }
                    }
                });
                addRequestTag(tag);
                break;
            case 2:
                PageUtils.openUserProfile(this, obj);
                break;
        }
    }

    @Override
    public int[] adapterViewIds() {
        return new int[]{ViewIds.result_list};
    }
}
