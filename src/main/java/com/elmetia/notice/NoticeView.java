/*
 * Builds the controller view for one Notification: it fills title, content and an optional icon,
 * fires a promotion request, then wires the single button by notice.type, and may replace its text
 * with notice.buttonTitle. The link, reward and deeplink paths also start loadFriends, which
 * chains random-user requests into friendModels until enough distinct users with head images are
 * collected or the request cap is hit, after which bindFriendGallery fills and sizes the avatar
 * strip. Reward claims go through login when needed and then requestRewards, which marks the
 * notice claimed and dispatches verified rewards. Token-expiry notifications reopen login.
 */
package com.elmetia.notice;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.CommunityController;
import com.elmetia.core.ListItem;
import com.elmetia.core.MessageStatusManager;
import com.elmetia.core.api.ApiClient;
import com.elmetia.core.page.EventTracker;
import com.elmetia.cell.ImageStripItem;
import com.elmetia.forum.BaseInfo;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.LinkContent;
import com.elmetia.forum.Notification;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.User;
import com.elmetia.forum.UserProfile;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.KTLoginManager;
import com.elmetia.notice2.NoticeArrayStack;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.open.KTUser;
import com.elmetia.paging.GameRewardsPagination;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.Tools;
import com.elmetia.tools.ToolUtils;
import com.elmetia.widget.ButtonTouchListener;
import com.elmetia.widget.HorizontalListView;

import java.util.ArrayList;

/**
 * 公告view
 *
 */

public class NoticeView extends BaseController {
    
    /**
     * The notice being shown; requestRewards changes its status to "2" after a successful claim,
     * and the download and deeplink handlers remove it from NoticeArrayStack.
     */
    private Notification notice = null;
    
    /**
     * Receives onClosed(false, notice) from the close, download and deeplink button paths; it must
     * be non-null by the time one of those buttons is clicked.
     */
    private CloseListener closeListener = null;
    
    /**
     * Only settings.dialog is read here: a successful deeplink closes it when it is non-null.
     */
    private NoticeSettings settings = null;
    
    /**
     * Distinct users collected across chained loadFriends requests; it is never cleared in this
     * class, so each later round extends the same list.
     */
    private ArrayList<UserProfile> friendModels = new ArrayList<UserProfile>();
    
    
    /**
     * Cap on collected users: 8 in landscape, 6 in portrait, and the default 8 for any other
     * orientation, chosen once in the constructor.
     */
    private int maxFriends = 8;
    
    
    /**
     * Counts loadFriends calls made by this instance; together with maxRequests it limits the
     * chain to three random-user requests, and it is never reset.
     */
    private int requestCount = 0;
    
    
    private int maxRequests = 3;
    
    /**
     * Orientation is read only here, so a later rotation does not change maxFriends for this
     * instance.
     */
    public NoticeView(Context context, Notification notice, NoticeSettings settings, CloseListener listener) {
        super(context);
        NotificationCenter.addObserver(this, "com.elmetia.notification.usertoken.expired");
        NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            maxFriends = 8;
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            maxFriends = 6;
        }
        this.notice = notice;
        this.settings = settings;
        this.closeListener = listener;
    }
    
    @Override
    protected View createView(Context context) {
        MessageStatusManager.setStatus(32, false);
        return super.createView(context);
    }
    
    /**
     * 登录
     */
    private KTAccountManager.KTLoginListener createRewardLoginListener() {
        // Shared by the reward button and the token-expiry handler. Whatever the outcome it sets
        // NoticeManager.isShowing back to true; success claims rewards for this notice, while
        // failure only posts the login-result notification that requestRewards also posts after
        // its own request.
        return new KTAccountManager.KTLoginListener() {
            
            @Override
            public void onLoginResult(boolean isSuccess, KTUser user, KTError error) {
                NoticeManager.isShowing = true;
                if (isSuccess) {
                    requestRewards(notice);
                } else {
                    NotificationCenter.postNotification(new NotificationData("elmetia.notification.login.sns.result"));
                }
            }
        };
    }
    
    /**
     * Every view found below except contentLayout is used without a null check on some path, so
     * the layout must contain them. Button wiring is chosen by type first, and the optional
     * buttonTitle override runs last for every type.
     */
    @Override
    protected void onViewCreated(final Context context, View view) {
        super.onViewCreated(context, view);
        final ImageView mPicture = (ImageView) view.findViewById(ViewIds.pictureId);
        TextView title = (TextView) view.findViewById(ViewIds.titleId);
        title.setText(notice.title);
        TextView content = (TextView) view.findViewById(ViewIds.contentId);
        content.setText(notice.content);
        final TextView mButton = (TextView) view.findViewById(ViewIds.buttonId);
        LinearLayout mBottomLayout = (LinearLayout) view.findViewById(ViewIds.bottomLayoutId);
        TextView mBottomtitle = (TextView) view.findViewById(ViewIds.bottomTitleId);
        HorizontalListView playerGallery = (HorizontalListView) view.findViewById(ViewIds.playerGalleryId);
        RelativeLayout mSubmitLayout = (RelativeLayout) view.findViewById(ViewIds.submitLayoutId);
        RelativeLayout mSubmitOkLayout = (RelativeLayout) view.findViewById(ViewIds.submitOkLayoutId);
        RelativeLayout contentLayout = (RelativeLayout) view.findViewById(ViewIds.contentLayoutId);
        // 设置小屏幕的布局
        if (ToolUtils.isSmallScreen(ElmeTiaCore.getContext())) {
            Resources res = ElmeTiaCore.getContext().getResources();
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mPicture.getLayoutParams();
            lp.width = res.getDimensionPixelSize(DimenIds.pictureWidth);
            mPicture.setLayoutParams(lp);
            if (contentLayout != null) {
                LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
                lp1.width = res.getDimensionPixelSize(DimenIds.contentWidth);
                lp1.setMargins(res.getDimensionPixelSize(DimenIds.contentMarginLeft), res.getDimensionPixelSize(DimenIds.contentMarginTop), res.getDimensionPixelSize(DimenIds.contentMarginRight), 0);
                contentLayout.setLayoutParams(lp1);
            }
        }
        
        // 根据类型和切换不同的布局
        String pic = notice.iconUrl;
        String type = notice.type;
        final String download_url = notice.downloadUrl;
        
        // Sent on every view build, whatever the type; requestPromotion skips an empty msgId.
        mButton.setOnTouchListener(new ButtonTouchListener());
        requestPromotion(notice);
        
        // The bottom friends area starts visible; only the close-only branch and an empty friend
        // result hide it again.
        mBottomtitle.setVisibility(View.VISIBLE);
        mBottomLayout.setVisibility(View.VISIBLE);
        mBottomtitle.setText(ElmeTiaCore.getContext().getResources().getString(StringIds.friendsTitle));
        // A null or empty icon URL hides the picture. The load is asynchronous and a null bitmap
        // is ignored, so a failed load leaves the layout's own image in place.
        if (pic != null && !"".equals(pic)) {
            mPicture.setVisibility(View.VISIBLE);
            ImageLoader.initialize();
            ImageLoader.getIconCache().load(pic, new ImageLoadListener() {
                
                @Override
                public void onStart() {
                    
                }
                
                @Override
                public void onLoaded(Bitmap bitmap) {
                    if (bitmap != null) {
                        mPicture.setImageBitmap(bitmap);
                    }
                    
                }
            });
        } else {
            mPicture.setVisibility(View.GONE);
        }
        // notice.type must be non-null. Any type other than the three below gets no click listener
        // and no friend loading, leaving the button with its layout text unless buttonTitle is
        // set.
        if (type.equals("notification")) {
            // With a download URL the button confirms and opens it; without one the button only
            // closes the notice.
            if (!TextUtils.isEmpty(download_url)) {
                loadFriends(getContext(), playerGallery, pic, mBottomLayout);
                mButton.setText(ElmeTiaCore.getContext().getResources().getString(StringIds.confirmButton));
                mButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Offline, the click does nothing: the notice is neither removed from the
                        // stack nor dismissed.
                        if (!SysUtils.isNetworkAvailable(ElmeTiaCore.getContext())) {
                            return;
                        }
                        // The response only matters on failure, where it is toasted and logged;
                        // the steps below run at once without waiting for it.
                        ApiClient.requestPromotion(notice.msgId, new KTNetRequestListener() {
                            
                            @Override
                            public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object responseObject, Object error) {
                                ElmeTiaCore.getContext();
                                int messageResId = 0;
                                String text = "";
                                if (!isSuccess) {
                                    KTError ktError = (KTError) error;
                                    String description = ktError.description;
                                    int code = ktError.code;
                                    ToolUtils.showToast(description);
                                    KTLog.e("KTNoticeController", "game/message/promotion failed, errorCode = " + code);
                                }
                            }
                        });
                        
                        NoticeArrayStack.getInstance().removeNotification(notice);
                        closeListener.onClosed(false, notice);
                        
                        ToolUtils.openUrl(download_url);
                        NoticeManager.dismissNotice();
                    }
                });
            } else {
                mButton.setText(ElmeTiaCore.getContext().getResources().getString(StringIds.closeButton));
                mButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        
                        NoticeManager.dismissNotice();
                        closeListener.onClosed(false, notice);
                    }
                });
                // Close-only notices hide the friends area: landscape keeps its space with
                // INVISIBLE, portrait keeps it only when a picture is shown and otherwise
                // collapses it with GONE; any other orientation leaves it visible.
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mBottomLayout.setVisibility(View.INVISIBLE);
                } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (pic != null && !"".equals(pic)) {
                        mBottomLayout.setVisibility(View.INVISIBLE);
                    } else {
                        mBottomLayout.setVisibility(View.GONE);
                    }
                }
                mBottomtitle.setVisibility(View.INVISIBLE);
            }
        } else if (type.equals("reward")) {
            loadFriends(getContext(), playerGallery, pic, mBottomLayout);
            mButton.setText(ElmeTiaCore.getContext().getResources().getString(StringIds.rewardButton));
            
            mButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // When logged out the claim waits for the login callback, and requestRewards
                    // runs only if login succeeds. isShowing is cleared after either path, and the
                    // login listener sets it back to true when it reports.
                    if (!KTLoginManager.isLoggedIn()) {
                        KTLoginManager.showLoginPage(true, 0, createRewardLoginListener());
                    } else {
                        requestRewards(notice);
                    }
                    NoticeManager.isShowing = false;
                }
            });
            
            // notice.status must be non-null; "2" is the value requestRewards writes after a
            // successful claim, so a rebuilt view opens already showing the submitted layout.
            if (notice.status.equals("2")) {
                
                mSubmitLayout.setVisibility(View.GONE);
                mSubmitOkLayout.setVisibility(View.VISIBLE);
            }
            
        } else if (type.equals("deeplink")) {
            loadFriends(getContext(), playerGallery, pic, mBottomLayout);
            mButton.setText(ElmeTiaCore.getContext().getResources().getString(StringIds.confirmButton));
            mButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    String msgId = notice.msgId;
                    // Loading stays up until the deeplink response arrives. On success linkSchema
                    // is dispatched, tracked events are flushed and the settings dialog is closed;
                    // on failure only a toast and a log follow.
                    showCancelLoading();
                    int tag = ApiClient.requestDeeplink(msgId, SysUtils.generateDeviceId(ElmeTiaCore.getContext()), new KTNetRequestListener() {
                        
                        @Override
                        public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object responseObject, Object error) {
                            hideLoading();
                            LinkContent model = null;
                            ElmeTiaCore.getContext();
                            int messageResId = 0;
                            String text = "";
                            if (isSuccess) {
                                model = (LinkContent) responseObject;
                                CommunityController.getInstance().dispatchDeepLink(model.linkSchema);
                                EventTracker.flush();
                                if (settings.dialog != null) {
                                    settings.dialog.close(ElmeTiaCore.getContext());
                                }
                            } else {
                                KTError ktError = (KTError) error;
                                String description = ktError.description;
                                int code = ktError.code;
                                ToolUtils.showToast(description);
                                KTLog.e("KTNoticeController", "getRewards failed, errorCode = " + code);
                            }
                        }
                    });
                    addRequestTag(tag);
                    // Removal and the close callback run immediately after sending, before the
                    // response, so a failed request still removes the notice from the stack.
                    NoticeArrayStack.getInstance().removeNotification(notice);
                    closeListener.onClosed(false, notice);
                }
            });
            
        }
        
        // The custom title overrides whatever text the type branch set. Titles over ten characters
        // are cut to their first ten UTF-16 units, e.g. a 14-character title keeps characters 0 to
        // 9.
        if (!TextUtils.isEmpty(notice.buttonTitle)) {
            String btnName = notice.buttonTitle;
            if (btnName.length() > 10) {
                btnName = btnName.substring(0, 10);
                mButton.setText(btnName);
            } else {
                mButton.setText(btnName);
            }
            
        }
    }
    
    @Override
    protected int getLayoutId() {
        return LayoutIds.noticeViewLayout;
    }
    
    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }
    
    @Override
    public void onDestroy(Context activity) {
        super.onDestroy(activity);
    }
    
    @Override
    public int[] viewsHasClickEvent() {
        return null;
    }
    
    public void onClick(View view) {
        
    }
    
    /**
     * 加载好友
     */
    protected void loadFriends(final Context activity, final HorizontalListView playerGallery, final String pic, final LinearLayout mBottomLayout) {
        // Requests 20 random users per round. Each successful response adds distinct users with
        // head URLs until maxFriends is reached; if still short and fewer than maxRequests calls
        // were made, it calls itself again, otherwise it binds the gallery. E.g. portrait (cap 6):
        // round one yields 4 usable users, requestCount 1 < 3, so round two runs; 2 more make 6
        // and the strip is bound. A failed or null response binds nothing and ends the chain.
        requestCount++;
        showCancelLoading();
        int tag = ApiClient.getRandomUsers(20, new KTNetRequestListener() {
            
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object responseObject, Object error) {
                Paginator model = null;
                // Each round shows its own loading indicator and hides it here, before the result
                // is processed.
                hideLoading();
                if (isSuccess) {
                    model = (Paginator) responseObject;
                    if (model != null) {
                        ArrayList<JSONModel> models = model.getItems();
                        OUT:
                        for (int i = 0; i < models.size() && friendModels.size() < maxFriends; i++) {
                            UserProfile mFriendModel = (UserProfile) models.get(i);
                            String mUserId = mFriendModel.getUserId();
                            String mHeadUrl = mFriendModel.getHeadUrl();
                            // Friends without a head URL are skipped, as are user ids already
                            // collected. User ids must be non-null.
                            if (mHeadUrl != null && !mHeadUrl.equals("")) {
                                // A candidate is compared with every collected user and appended
                                // only when the last index is reached without a match; the loop
                                // then visits the just-added entry, matches its own id and jumps
                                // to OUT, which ends the inner scan.
                                if (friendModels.size() > 0) {
                                    for (int j = 0; j < friendModels.size(); j++) {
                                        UserProfile mHaveFriendModel = friendModels.get(j);
                                        String mHaveUserId = mHaveFriendModel.getUserId();
                                        if (mUserId.equals(mHaveUserId)) {
                                            continue OUT;
                                        } else {
                                            if (j == friendModels.size() - 1) {
                                                friendModels.add(mFriendModel);
                                            }
                                        }
                                    }
                                } else {
                                    friendModels.add(mFriendModel);
                                }
                            }
                            
                        }
                        // After the third round the gallery is bound with however many users were
                        // found, possibly none.
                        if (friendModels.size() < maxFriends && requestCount < maxRequests) {
                            loadFriends(activity, playerGallery, pic, mBottomLayout);
                        } else {
                            bindFriendGallery(friendModels, activity, playerGallery, pic, mBottomLayout);
                        }
                    }
                }
                
            }
        });
        addRequestTag(tag);
    }
    
    /**
     * 好友头像列表布局
     */
    @SuppressWarnings("unchecked")
    private void bindFriendGallery(ArrayList<UserProfile> models, Context activity, HorizontalListView playerGallery, String pic, LinearLayout mBottomLayout) {
        // Wraps each user in an ImageStripItem and sizes the strip to its content. Width is in
        // pixels: (len - 1) * spacing + len * headSize + 30, e.g. 3 heads of 50 px with 10 px
        // spacing give 2*10 + 150 + 30 = 200. The adapter is attached even when the list is empty.
        ArrayList<ListItem> playerItemList = new ArrayList<ListItem>();
        ListItem tempItem = null;
        int len = models == null ? 0 : models.size();
        for (int i = 0; i < len; i++) {
            
            tempItem = new ImageStripItem(models.get(i));
            playerItemList.add(tempItem);
        }
        
        if (len > 0) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playerGallery.getLayoutParams();
            int spacing = activity.getResources().getDimensionPixelSize(DimenIds.friendSpacing);
            int headSize = activity.getResources().getDimensionPixelSize(DimenIds.friendHeadSize);
            params.width = (len - 1) * spacing + len * headSize + 30;
            // Margins are raw pixels, not scaled by density; playerGallery's params must be
            // LinearLayout.LayoutParams.
            params.setMargins(15, 0, 0, 0);
            playerGallery.setLayoutParams(params);
        } else {
            // ElmeTiaCore's context must be an Activity here. An empty list collapses the bottom
            // area unless portrait with a picture, where the space is kept.
            Activity mActivity = (Activity) ElmeTiaCore.getContext();
            if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (pic != null && !"".equals(pic)) {
                    mBottomLayout.setVisibility(View.INVISIBLE);
                } else {
                    mBottomLayout.setVisibility(View.GONE);
                }
            } else {
                mBottomLayout.setVisibility(View.GONE);
            }
            
        }
        
        // 位置
        ItemAdapter mPlayerAdapter = new ItemAdapter(activity, playerGallery, playerItemList);
        playerGallery.setAdapter(mPlayerAdapter);
        playerGallery.setSelection(0);
        mPlayerAdapter.notifyDataSetChanged();
        mPlayerAdapter.refresh();
    }
    
    /**
     * 发起读取奖励网络请求
     */
    private void requestRewards(final Notification notice) {
        // Sends the claim for notice.msgId. On success the notice is stored in unreadInforms with
        // status "2", the submit layout is switched if the view still exists, and rewards are
        // dispatched only when the response's signature check against msgId passes. Either way the
        // login-result notification is posted afterwards.
        String deivceId = SysUtils.generateDeviceId(ElmeTiaCore.getContext());
        String gameId = BaseInfo.gameId + "";
        String msgId = notice.msgId;
        String userToken = null;
        User user = KTLoginManager.getLoginUser();
        if (user != null) {
            userToken = user.userToken;
        }
        showCancelLoading();
        ApiClient.requestReward(msgId, new KTNetRequestListener() {
            
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object responseObject, Object error) {
                hideLoading();
                GameRewardsPagination model = null;
                ElmeTiaCore.getContext();
                int messageResId = 0;
                String text = "";
                if (isSuccess) {
                    // The notice is removed, marked "2" and added again, so unreadInforms ends up
                    // holding it with the claimed status.
                    CommunityController.unreadInforms.remove(notice);
                    notice.status = "2";
                    CommunityController.unreadInforms.add(notice);
                    if (getView() != null) {
                        RelativeLayout mSubmitLayout = (RelativeLayout) getView().findViewById(ViewIds.submitLayoutId);
                        RelativeLayout mSubmitOkLayout = (RelativeLayout) getView().findViewById(ViewIds.submitOkLayoutId);
                        
                        mSubmitLayout.setVisibility(View.GONE);
                        mSubmitOkLayout.setVisibility(View.VISIBLE);
                    }
                    
                    model = (GameRewardsPagination) responseObject;
                    
                    // Responses that fail the signature check still mark the notice claimed and
                    // switch the layout, but dispatch no rewards.
                    if (model.verifyMsgSignature(notice.msgId)) {
                        ArrayList<KTRewardItem> rewards = new ArrayList<KTRewardItem>();
                        
                        if (model != null) {
                            for (int i = 0; i < model.getItems().size(); i++) {
                                
                                // Each item must be a KTRewardItem; the cast fails otherwise.
                                KTRewardItem item = (KTRewardItem) model.getItems().get(i);
                                rewards.add(item);
                            }
                        }
                        //执行奖励回调方法
                        CommunityController.getInstance().dispatchRewards(rewards);
                    }
                    
                } else {
                    KTError ktError = (KTError) error;
                    String description = ktError.description;
                    int code = ktError.code;
                    ToolUtils.showToast(description);
                    KTLog.e("KTNoticeController", "getRewards failed, errorCode = " + code);
                }
                
                NotificationCenter.postNotification(new NotificationData("elmetia.notification.login.sns.result"));
                
            }
        });
    }
    
    private void requestPromotion(Notification model) {
        // msgId must be non-null; an empty id sends nothing. The request is sent with no listener,
        // so its outcome is not observed here, but its tag is registered like the others.
        if (!model.msgId.equals("")) {
            int tag = ApiClient.requestPromotion(model.msgId, null);
            addRequestTag(tag);
        }

    }
    
    @Override
    public void onBackPressed(Context activity) {
        
    }
    
    @Override
    protected void handleNotification(NotificationData notification) {
        super.handleNotification(notification);
        // On token expiry the user is told and the login page reopens with the reward login
        // listener, so a successful re-login claims rewards for this notice whatever its type.
        if ("com.elmetia.notification.usertoken.expired".equals(notification.name)) {
            ToolUtils.showToast(StringIds.tokenExpiredMessage);
            KTLoginManager.showLoginPage(true, 0, createRewardLoginListener());
        }
    }
    
    /**
     * Called with clicked set to false by every call site in this class.
     */
    public interface CloseListener {
        
        void onClosed(boolean clicked, Notification notice);
    }
    
}
