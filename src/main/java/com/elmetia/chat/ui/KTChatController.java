/*
 * Runs a one-to-one chat screen: it lays out the message list and input bar, sends text and image
 * messages through KTChat, and shows KTChat results that arrive as NotificationCenter
 * notifications. The constructor records the target, marks unread messages read and registers for
 * chat notifications. onViewCreated then binds the views, requests the target's user info, and
 * loads both avatars before asking for the message history. Picked or captured images are
 * preprocessed on a worker thread and handed to the page handler as message 1, which sends them.
 * Cells are added, updated or reloaded through messageAdapter, and sessionChanged decides whether
 * onDestroy broadcasts a session-changed notification.
 */
package com.elmetia.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.ImagePickListener;
import com.elmetia.activity.ImagePickerHolder;
import com.elmetia.cell.ReceivedChatMessageItem;
import com.elmetia.cell.SentChatMessageItem;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.chat.KTChatMedia;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.BasePage;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.ModelWrapper;
import com.elmetia.forum.User;
import com.elmetia.login.KTLoginManager;
import com.elmetia.open.LanvotecFeatureManager;
import com.elmetia.avatar.CircleAvatar;
import com.elmetia.profile.ProfileController;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.MenuIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.MenuDialogHelper;
import com.elmetia.tools.MenuPopupHelper;
import com.elmetia.tools.ScreenshotMenu;
import com.elmetia.tools.SoundPlayer;
import com.elmetia.tools.ToolUtils;
import com.elmetia.ui.DialogHelper;
import com.elmetia.widget.ButtonTouchListener;
import com.elmetia.widget.menu.MenuAdapter2;
import com.elmetia.widget.menu.MenuDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Also serves as the ViewActionListener for its own cells: SentChatMessageItem and
 * ReceivedChatMessageItem are built with this as their first argument, and onAction receives the
 * clicked item together with its message object.
 */
public class KTChatController extends BasePage implements ViewActionListener {
    public static final int ACTION_ITEM_SEND_LOADING = 10;
    /**跳转到玩家信息*/
    public static final int REQUEST_TITLE_PLAYER_DETAILS = 0;
    /**跳转到投诉*/
    public static final int REQUEST_TITLE_REPORT = 1;
    /**跳转到屏蔽玩家*/
    public static final int REQUEST_TITLE_PLAYER_SHIELD = 2;

    /**
     * Chat-side identity of the logged-in account, taken from KTChat.currentLoginUser and filled
     * with the login profile in the constructor; every cell built here gets it as sender or
     * receiver.
     */
    private KTChatUser loginUser;

    /**
     * Conversation partner, taken from the "target" entry of the constructor data; several methods
     * cast it to KTChatUser, so it must actually be a KTChatUser or those casts throw
     * ClassCastException.
     */
    private KTChatTarget chatTarget;


    /**
     * Stays null until addItems or appendItem first has data; both check for null and create it
     * bound to listView.
     */
    private ItemAdapter messageAdapter;
    /**
     * Set by the two avatar loader callbacks: whichever finishes second sees the other flag
     * already true and issues the message request, so history is requested only after both avatars
     * have loaded.
     */
    private boolean targetAvatarLoaded;
    private boolean senderAvatarLoaded;
    /**
     * Read only in onDestroy, where true causes a session-content-changed notification carrying
     * chatTarget.
     */
    private boolean sessionChanged;
    /**
     * Time of the last call where disTimeItem returned true; it starts at 0, so the first call
     * returns true.
     */
    long lastDisplayTimeMillis;

    private ListView listView;
    /**
     * Input bar views, all bound in initViews; sendButton and voiceButton swap visibility with the
     * input text (see bindInputListeners).
     */
    EditText messageInput;
    ImageView voiceButton;
    TextView sendButton;
    RelativeLayout inputBarLayout;
    LinearLayout addButtonsLayout;
    ImageView photoButton;
    ImageView cameraButton;
    /**
     * Undoes the layout change made when the add-buttons row opens: it puts the input bar back at
     * the parent bottom and hides the row. -1 is RelativeLayout.TRUE, turning ALIGN_PARENT_BOTTOM
     * back on after onClick cleared it with 0. Also called before sending text and on back press,
     * so the row never stays open across those actions.
     */
    public void hideAddButtonView() {
        RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) inputBarLayout.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        inputBarLayout.setLayoutParams(params);
        addButtonsLayout.setVisibility(View.GONE);
    }

    /**
     * Handles clicks for the ids returned by viewsHasClickEvent. The voice button toggles the
     * add-buttons row, send hides the row and sends the typed text, and photo and camera both
     * obtain an image URI and pass it to processPickedImage.
     */
    public void onClick(View v) {
        int id = v.getId();
        // Assumes the core context is an Activity; the cast throws otherwise.
        final Activity activity = (Activity)ElmeTiaCore.getContext();

        if (id == ViewIds.chat_voice_button) {
            // Opening the row: hide the keyboard, clear bottom alignment (0 removes the rule) and
            // anchor the input bar ABOVE the add-buttons row so the row shows beneath it; a second
            // click takes the else branch and closes it.
            if (addButtonsLayout.getVisibility() == View.GONE) {
                DisplayUtil.hideKeyboard(getView());
                RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) inputBarLayout.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                params.addRule(RelativeLayout.ABOVE, ViewIds.chat_add_buttons);
                inputBarLayout.setLayoutParams(params);

                addButtonsLayout.setVisibility(View.VISIBLE);
            } else {
                hideAddButtonView();
            }
        }
        else if (id == ViewIds.chat_send_button) {
            hideAddButtonView();
            sendTextMessage();
        } else if (id == ViewIds.chat_photo_button) {
            // The picker is asked for a path only. Its result comes back through the static
            // ImagePickerHolder.listener, which is replaced on each click, so only the latest
            // callback is kept; a null URI is ignored.
            Intent intent = new Intent();
            intent.setClass(activity, GetPhotoActivity.class);
            intent.putExtra("path_only", true);
            ImagePickerHolder.listener = new ImagePickListener() {

                @Override
                public void onImageSelected(Bitmap responseBitmap, Uri uri) {
                    if (uri != null) {
                        processPickedImage(uri);
                    }
                }
            };
            activity.startActivity(intent);
        }
        else if (id == ViewIds.chat_camera_button) {
            SoundPlayer.playSound(1);
            // The captured image URI goes to PageUtils.showImageSource and is then queued for
            // sending like a picked photo; there is no null check on uri here, but
            // processPickedImage does nothing for a null source.
            ScreenshotMenu.getScreenshot((Activity)this.getContext(), false,
                    new ScreenshotMenu.ScreenshotListener() {
                        public void onScreenshotReady(byte fromMenuId, Bitmap bitmap, Uri uri) {
                            PageUtils.showImageSource(getContext().getContentResolver(), uri);

                            processPickedImage(uri);
                        }
                    });
        }
    }

    /**
     * Launches GetPhotoActivity in photograph mode with a fixed output file under sdPath, passed
     * as a file URI in the "path" extra; for example sdPath "/sdcard" gives
     * /sdcard/elmetia/tmp/photo/chatPic.png. The result arrives through
     * ImagePickerHolder.listener, then is shown and queued like a camera capture.
     */
    public void intentGetPhoto(Activity activity, String sdPath) {
        Intent intent = new Intent();
        intent.setClass(activity, GetPhotoActivity.class);

        intent.putExtra("Photograph", true);
        intent.putExtra("path_only", true);
        File file = new File(sdPath + "/elmetia/tmp/photo/" + "chatPic.png");
        intent.putExtra("path", Uri.fromFile(file));

        ImagePickerHolder.listener = new ImagePickListener() {

            @Override
            public void onImageSelected(Bitmap responseBitmap, Uri uri) {
                if (uri != null) {
                    PageUtils.showImageSource(getContext().getContentResolver(), uri);

                    processPickedImage(uri);
                }
            }
        };
        activity.startActivity(intent);
    }

    /**
     * Returns the external storage root as a string, or null when Environment returns no
     * directory.
     */
    public String getSDPath() {
        File sdDir = null;
        sdDir = Environment.getExternalStorageDirectory();// 获取根目录
        if (sdDir != null) {

            return sdDir.toString();
        }
        return null;

    }

    @Override
    protected boolean shouldLoadMore() {
        return false;
    }


    /**
     * Shows the loading view and starts both circular avatar loads at 60x60.
     * KTChat.requestMessages is deferred until both have loaded; the second callback to finish
     * makes the request and hides the loading view. An empty avatar string becomes a null URL,
     * which is still passed to the loader.
     */
    private void loadAvatarsAndMessages() {
        showLoading();
        final String lurl = TextUtils.isEmpty(loginUser.avatar()) ? null : DefaultIconImage.buildSizedUrl(loginUser.avatar(), 60, 60);
        final String rurl = TextUtils.isEmpty(chatTarget.avatar()) ? null : DefaultIconImage.buildSizedUrl(chatTarget.avatar(), 60, 60);
        CircleAvatar.loadCircleAvatar(getContext(), lurl, new ImageLoadListener() {
            public void onStart() {
            }

            public void onLoaded(Bitmap bm) {
                senderAvatarLoaded = true;

                if(targetAvatarLoaded) {
                    KTChat.requestMessages(getContext(), chatTarget, false);
                    hideLoading();
                }
            }
        });

        CircleAvatar.loadCircleAvatar(getContext(), rurl, new ImageLoadListener() {
            public void onStart() {
            }

            public void onLoaded(Bitmap bm) {
                targetAvatarLoaded = true;

                if(senderAvatarLoaded) {
                    KTChat.requestMessages(getContext(), chatTarget, false);
                    hideLoading();
                }
            }
        });
    }

    @Override
    protected void onViewCreated(Context context, View viewport) {
        super.onViewCreated(context, viewport);
        initViews(viewport);
        bindInputListeners();

        // The answer arrives as the userinfo.get.success notification, which copies isBlocked onto
        // chatTarget and refreshes the title bar.
        KTChat.requestUserInfo(getContext(), (KTChatUser)this.chatTarget);

        loadAvatarsAndMessages();
    }

    /**
     * Bind input listeners to EditText
     */
    private void bindInputListeners() {
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // After any edit, an empty field shows the voice button and hides send, and any
                // text does the reverse, so the send button stays hidden while the input is empty.
                if(messageInput.getText().toString().length() == 0) {
                    sendButton.setVisibility(View.GONE);
                    voiceButton.setVisibility(View.VISIBLE);
                } else {
                    sendButton.setVisibility(View.VISIBLE);
                    voiceButton.setVisibility(View.GONE);
                }
            }
        });
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus it makes the field focusable in touch mode as well and requests
                // focus both ways.
                if(hasFocus) {
                    messageInput.setFocusable(true);
                    messageInput.setFocusableInTouchMode(true);
                    messageInput.requestFocus();
                    messageInput.requestFocusFromTouch();
                }
            }
        });
    }


    /**
     * Looks up every input-bar view by id from the page layout. The camera and photo buttons are
     * hidden unless LanvotecFeatureManager reports the matching feature flag.
     */
    private void initViews(View viewport) {
        listView = (ListView)viewport.findViewById(ViewIds.chat_message_list);
        sendButton = (TextView) viewport.findViewById(ViewIds.chat_send_button);
        sendButton.setOnTouchListener(new ButtonTouchListener());
        voiceButton = (ImageView) viewport.findViewById(ViewIds.chat_voice_button);
        messageInput = (EditText)viewport.findViewById(ViewIds.chat_message_input);
        inputBarLayout= (RelativeLayout) viewport.findViewById(ViewIds.chat_input_bar);
        addButtonsLayout = (LinearLayout) viewport.findViewById(ViewIds.chat_add_buttons);
        photoButton = (ImageView) viewport.findViewById(ViewIds.chat_photo_button);
        cameraButton = (ImageView) viewport.findViewById(ViewIds.chat_camera_button);
        if (!LanvotecFeatureManager.hasFeature(2048L)) {
            cameraButton.setVisibility(View.GONE);
        }
        if (!LanvotecFeatureManager.hasFeature(4096L)) {
            photoButton.setVisibility(View.GONE);
        }
    }


    /**
     * Builds one cell for a message added after the current list, choosing the sent or received
     * cell. A timestamp header is requested when the adapter is absent or empty, or when the gap
     * to the adapter's last message exceeds 300000 ms (five minutes). For example, times 1,000,000
     * and 1,400,000 differ by 400,000, so the header shows. When the list already has items, a
     * message with time 0 or less gets no header.
     */
    private ListItem createItem(KTChatMessage msg) {

        ListItem item = null;
        boolean isFirstOrNeedsTime = messageAdapter == null || messageAdapter.getCount() == 0;
        if(!isFirstOrNeedsTime && msg.time > 0) {
            ListItem lastItem = (ListItem)messageAdapter.getItem(messageAdapter.getCount() - 1);
            // Assumes every adapter item's model is a ModelWrapper around a KTChatMessage.
            final KTChatMessage lastMessage = (KTChatMessage)((ModelWrapper)lastItem.getModel()).getModel();
            if(lastMessage != null) {
                // Show the time when more than five minutes passed since the previous message
                isFirstOrNeedsTime = (msg.time - lastMessage.time) > 300000L;
            }
        }

        // Mutates msg itself: sender and receiver are overwritten with this page's loginUser and
        // chatTarget objects.
        if (KTChatHelper.isMessageSendFromMe(msg)) {
            msg.sender = loginUser;
            msg.receiver = chatTarget;
            item = new SentChatMessageItem(this, msg, isFirstOrNeedsTime);
        } else {
            msg.sender = chatTarget;
            msg.receiver = loginUser;
            item = new ReceivedChatMessageItem(this, msg, isFirstOrNeedsTime);
        }

        return item;
    }

    /**
     * Same cell choice as createItem but for a whole batch. Each message is compared only with its
     * predecessor in models, not with the adapter, and the first of the batch always gets a
     * header. For example, times 0, 200000 and 600000 give headers at index 0 and 2 (gap 400000).
     * Null models yields an empty list.
     */
    private ArrayList<ListItem> createItems(final ArrayList<KTChatMessage> models) {
        int len = models == null ? 0 : models.size();

        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for(int i = 0; i < len; ++i) {
            final KTChatMessage tm = models.get(i);
            boolean isFirstOrNeedsTime = i == 0;
            if(!isFirstOrNeedsTime) {
                final KTChatMessage lastTm = models.get(i - 1);
                isFirstOrNeedsTime = (tm.time - lastTm.time) > 300000L;
            }
            final ListItem item;
            if (KTChatHelper.isMessageSendFromMe(tm)) {
                tm.sender = loginUser;
                tm.receiver = chatTarget;
                item = new SentChatMessageItem(this, tm, isFirstOrNeedsTime);
                items.add(item);
            } else {
                tm.sender = chatTarget;
                tm.receiver = loginUser;
                item = new ReceivedChatMessageItem(this, tm, isFirstOrNeedsTime);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Inserts a batch at the head (toHead) or tail, creating the adapter on first use. The check
     * on the last visible row happens before the change: if the last row was visible, the
     * selection moves to the new last row afterwards, so a reader at the bottom stays there and
     * one scrolled up is not moved. Nothing happens while listView is null.
     */
    private void addItems(ArrayList<ListItem> addItems, boolean toHead) {
        if(listView != null) {
            boolean lastVisibleFullyShown = listView.getLastVisiblePosition() == (messageAdapter == null ? 0 : messageAdapter.getCount() - 1);
            if (messageAdapter == null) {
                messageAdapter = new ItemAdapter(getContext(), listView, addItems);
                listView.setAdapter(messageAdapter);
                messageAdapter.refresh();
                listView.setSelection(messageAdapter.getCount() - 1);
            } else {
                if(toHead) { //插头
                    messageAdapter.insertAll(addItems, 0);
                } else { //插尾
                    messageAdapter.addAll(addItems);
                }
                messageAdapter.refresh();
            }
            if(lastVisibleFullyShown) {
                listView.setSelection(messageAdapter.getCount() - 1);
            }
        }
    }

    /**
     * Adds one cell at the tail. toSelf forces the jump to the last row and is passed as true for
     * sent, image and resent messages; incoming messages pass false and scroll only if the last
     * row was visible before the add.
     */
    private void appendItem(ListItem item, boolean toSelf) {
        if(listView != null) {
            boolean lastVisibleFullyShown = toSelf ? true : listView.getLastVisiblePosition() == (messageAdapter == null ? 0 : messageAdapter.getCount() - 1);
            if(messageAdapter == null) {
                ArrayList<ListItem> items = new ArrayList<ListItem>();
                items.add(item);
                messageAdapter = new ItemAdapter(getContext(), (AdapterView)listView, items);
                listView.setAdapter(messageAdapter);
                messageAdapter.refresh();
            } else {
                messageAdapter.add(item);
                messageAdapter.refresh();
            }

            if(lastVisibleFullyShown) {
                listView.setSelection(messageAdapter.getCount() - 1);
            }
        }
    }


    /**
     * Asks for confirmation with the target's display name in the prompt; the dialog's confirming
     * click calls KTChat.blockUser, whose outcome returns as the user.block success or failed
     * notification.
     */
    private void confirmBlockUser(final KTChatTarget target) {
        final String msg = String.format(
                ToolUtils.formatPlaceholders(ElmeTiaCore.getContext().getString(StringIds.chat_block_confirm_format)), target.displayName());
        DialogHelper.showMessageDialogWithIds(
                getContext(),
                ElmeTiaCore.getContext().getString(StringIds.dialog_title),
                msg,
                StringIds.dialog_ok,
                StringIds.dialog_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        KTChat.blockUser(getContext(), (KTChatUser)target);
                    }
                }, true);
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.LoaderOptions option = new TitleBarFactory.LoaderOptions();
        if (((KTChatUser)chatTarget).isBlocked) {
            option.title = String.format(ToolUtils.formatPlaceholders(ElmeTiaCore.getContext().getString(StringIds.chat_title_blocked_format)), chatTarget.displayName());
        } else {
            option.title = chatTarget.displayName();
        }
        option.rightButtonIcon = DrawableIds.title_bar_menu;
        option.showRightButton = true;
        // The menu is inflated anew on every click, so removing the block entry follows the
        // current isBlocked value. View profile opens ProfileController with a User holding only
        // the target id under "model"; block goes through confirmBlockUser.
        option.rightButtonListener = new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                DisplayUtil.hideKeyboard(getView());
                Activity act = (Activity)ElmeTiaCore.getContext();
                MenuInflater mi = act.getMenuInflater();
                Menu menu = new MenuAdapter2(act);

                mi.inflate(MenuIds.chat_target_menu, menu);

                if (((KTChatUser)chatTarget).isBlocked) {
                    menu.removeItem(ViewIds.menu_block_user);
                }

                MenuPopupHelper.showMenu((Activity)ElmeTiaCore.getContext(), getView(), menu, new MenuDialog.Listener() {

                    @Override
                    public void onCancel(MenuDialog dialog) {
                    }

                    @Override
                    public void onItemClick(MenuDialog dialog, MenuItem item) {

                        final int id = item.getItemId();
                        if (id == ViewIds.menu_view_profile) {
                            Context context = ElmeTiaCore.getContext();
                            User model = new User();
                            model.userId = chatTarget.getId();
                            HashMap<String, Object> data = new HashMap<String, Object>();
                            data.put("model", model);
                            final ProfileController controller = new ProfileController(context, null, data);
                            pushControllerInHorizontal(context, controller);
                        } else if (id == ViewIds.menu_block_user) {
                            confirmBlockUser(chatTarget);
                        }
                    }
                });
            }
        };
        return TitleBarFactory.createNavBar(context, this, option);
    }


    @Override
    protected boolean shouldStopLoadingMore() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.chat_controller;
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected int[] viewsHasClickEvent() {
        return new int[] { ViewIds.chat_voice_button, ViewIds.chat_send_button, ViewIds.chat_photo_button, ViewIds.chat_camera_button };
    }



    /**
     * Prefers largeImagePath and falls back to media.path; an empty result does nothing. An
     * existing file opens in the image viewer. A missing file is downloaded only when download is
     * true. The download.success handler calls back with download false, so a file still missing
     * after download stops there instead of starting another download.
     */
    private void openOrDownloadImage(KTChatMessage kcm, boolean download) {
        String path = kcm.media.largeImagePath;
        if(TextUtils.isEmpty(path)) {
            path = kcm.media.path;
        }
        if(!TextUtils.isEmpty(path)) {
            final File f = new File(path);
            if(f.exists()) {
                PageUtils.showImageData((byte[])null, path, (String)null);
            } else if(download) {
                showLoading();
                KTChat.downloadMessage(getContext(), kcm);
            }
        }
    }

    /**
     * Menu for one message: the copy entry is kept only for type 3, the type sendTextMessage gives
     * text messages. Delete removes the message through KTChat and drops the cell locally at once,
     * marking the session changed.
     */
    private void showMessageMenu(Object obj, final ListItem item) {
        final KTChatMessage msg = (KTChatMessage)obj;
        final Activity act = (Activity)ElmeTiaCore.getContext();
        MenuInflater mi = act.getMenuInflater();
        Menu menu = new MenuAdapter2(act);

        mi.inflate(MenuIds.chat_message_menu, menu);
        if (msg.type != 3) {
            menu.removeItem(ViewIds.menu_copy_text);
        }

        MenuDialogHelper.showMenu(act, getView(), menu, new MenuDialog.Listener() {

            @Override
            public void onCancel(MenuDialog dialog) {
            }

            @Override
            public void onItemClick(MenuDialog dialog, MenuItem menuItem) {

                if (menuItem.getItemId() == ViewIds.menu_copy_text) {
                    copyText(msg.text);
                } else if (menuItem.getItemId() == ViewIds.menu_delete_message) {
                    KTChat.deleteMessage(getContext(), msg);
                    sessionChanged = true;

                    if(listView != null) {
                        messageAdapter.remove(item);
                        messageAdapter.refresh();
                    }
                }
            }
        });

    }

    /**
     * Uses the android.text ClipboardManager; an empty string leaves the clipboard unchanged.
     */
    protected void copyText(String text) {
        if(text.length() > 0) {
            ClipboardManager cm = (ClipboardManager)ElmeTiaCore.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(text);
        }
    }

    /**
     * data must hold a KTChatTarget under "target". The target id is registered with KTChatHelper
     * and cleared again in onDestroy. Any unread messages are marked read right away, which alone
     * counts as a session change.
     */
    public KTChatController(Context context, Intent intent, HashMap<String, Object> data) {
        super(context, intent);

        chatTarget = (KTChatTarget) data.get("target");

        KTChatHelper.setTargetId(chatTarget.getId());
        if(KTChat.unreadMessageCount(context, chatTarget) > 0) {
            KTChat.markMessagesAsRead(getContext(), chatTarget); //Mark unread messages as read
            sessionChanged = true;
        }

        loginUser = KTChat.currentLoginUser(getContext());

        // Copies the login manager's profile onto loginUser so sent cells carry the account's
        // current profile.
        KTChatHelper.copyProfileToChatUser(KTLoginManager.getLoginUser(), loginUser);

        // Observers are added here, before any view exists, so the handlers also guard against a
        // null listView.
        NotificationCenter.addObserver(this, "elmetia.notification.chat.message.receive_success");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.message.receive_failed");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.message.send.success");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.message.send.failed");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.get.success");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.get.failed");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.download.success");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.download.failed");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.user.block.success");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.user.block.failed");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.userinfo.get.success");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.userinfo.get.failed");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.load.success");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.messages.load.failed");
        NotificationCenter.addObserver(this, "elmetia.notification.chat.user.logout.success");
    }

    /**
     * One-minute gate: it returns true and restarts the window when more than 60000 ms have passed
     * since the last true, otherwise false. For example, after true at T, a call at T+30000
     * returns false and one at T+61000 returns true.
     */
    public boolean disTimeItem() {
        long nowTime = System.currentTimeMillis();
        if (nowTime - lastDisplayTimeMillis > 60000) {
            lastDisplayTimeMillis = nowTime;
            return true;
        }
        return false;
    }

    /**
     * KTChatHelper.preprocessImagePath runs on a new thread. The resulting path is posted as
     * what=1 to the page handler, so sendImageMessage runs from handleMessage on the handler's
     * thread, not on the worker. A null source or a null result path sends nothing.
     */
    private void processPickedImage(final Object src) {
        if(src != null) {
            new Thread() {
                @Override
                public void run() {
                    final String path = KTChatHelper.preprocessImagePath(getContext().getContentResolver(), src);
                    if(path != null) {
                        final Message msg = getHandler().obtainMessage(1, path);
                        msg.sendToTarget();
                    }
                }
            }.start();
        }
    }

    /**
     * Builds a type 2 message with both media paths set to the local file and any typed text as
     * its text. It hands the message to KTChat.sendMessage, clears the input, and appends the cell
     * right away. The send.success and send.failed handlers later find this cell by the message's
     * recordId.
     */
    private void sendImageMessage(String path) {
        scrollToBottom(true);

        final String msgText = messageInput.getText().toString();
        final KTChatMessage message = new KTChatMessage();
        message.text = msgText;
        message.receiver = chatTarget;
        message.sender = loginUser;
        message.type = 2;
        message.status = 3;

        final KTChatMedia media = new KTChatMedia();
        media.path = path;
        media.largeImagePath = path;
        message.media = media;

        KTChat.sendMessage(getContext(), message);

        messageInput.setText("");

        appendItem(createItem(message), true);
    }

    /**
     * Builds a type 3 message from the input; text longer than 500 chars is cut to its first 500,
     * so 620 typed characters send only indexes 0 to 499. The cell is appended at once and updated
     * later by recordId from the send result.
     */
    private void sendTextMessage() {
        scrollToBottom(true);

        String msgText = messageInput.getText().toString();

        if(msgText.length() > 500) {
            msgText = msgText.substring(0, 500);
        }

        final KTChatMessage message = new KTChatMessage();
        message.text = msgText;
        message.receiver = chatTarget;
        message.sender = loginUser;
        message.type = 3;
        message.status = 3;

        KTChat.sendMessage(getContext(), message);

        messageInput.setText("");
        appendItem(createItem(message), true);
    }

    @Override
    public void handleNotification(NotificationData notif) {

        if(notif.matchesName("elmetia.notification.chat.message.receive_success")) {
            // Every received message counts as a session change, but only messages from the
            // current target are shown and marked read here.
            sessionChanged = true;
            final KTChatMessage message = (KTChatMessage)notif.payload;

            if(message.sender.getId().equals(chatTarget.getId())) {
                message.sender = chatTarget;
                message.receiver = loginUser;

                final ListItem item = createItem((KTChatMessage)notif.payload);
                appendItem(item, false);

                KTChat.markMessageAsRead(getContext(), message);
            }
        } else if(notif.matchesName("elmetia.notification.chat.message.send.success")) {
            KTLog.d("KTChatController", "KTChatController.sendMessageSuccess");
            sessionChanged = true;

            final KTChatMessage msg = (KTChatMessage)notif.payload;
            String recordId = msg.recordId;

            ListItem item = this.messageAdapter.getItemById(recordId);
            if(item != null) {
                item.onEvent(0,
                        0,
                        notif.payload);

                // indexOf takes the record id, the same key getItemById uses above.
                int idx = messageAdapter.indexOf(msg.recordId);
                if (idx > 0) {
                    ListItem item2 = (ListItem)messageAdapter.getItem(idx - 1);
                    final KTChatMessage lastMessage = (KTChatMessage)((ModelWrapper)item2.getModel()).getModel();
                    if(lastMessage != null) {
                        boolean isFirstOrNeedsTime = (msg.time - lastMessage.time) > 300000L;
                        if(isFirstOrNeedsTime) {
                            item.onEvent(4,
                                    notif.arg1,
                                    notif.payload);
                        }
                    }
                }

                KTLog.d("KTChatController", "KTChatController.refreshItem");
                item.onEvent(6,
                        0,
                        PageUtils.findChildViewFor((AdapterView)listView, item));
            }
        } else if(notif.matchesName("elmetia.notification.chat.message.send.failed")) {
            sessionChanged = true;
            final KTChatMessage msg = (KTChatMessage)notif.payload;
            String recordId = msg.recordId;

            ListItem item = this.messageAdapter.getItemById(recordId);
            if(item != null) {
                // The failure is forwarded as event 1 with arg1 and the payload, then event 6 with
                // the cell's current child view so it redraws.
                item.onEvent(1,
                        notif.arg1,
                        notif.payload);
                item.onEvent(6,
                        notif.arg1,
                        PageUtils.findChildViewFor((AdapterView)listView, item));
            }
        }

        else if(notif.matchesName("elmetia.notification.chat.messages.load.success")) {
            // Serves both the first load and pull-refresh. It ends the refresh indicator, then
            // fixes senders: own messages get the login profile, others become chatTarget, and
            // received ones with status 1 are marked read. Any existing cells are then cleared and
            // the whole batch is inserted at the head, so the payload replaces the list rather
            // than adding a page. A null or empty payload leaves the list untouched.
            getPullRefreshView().finishRefresh();
            final ArrayList<KTChatMessage> messages = (ArrayList<KTChatMessage>)notif.payload;
            if(messages != null && !messages.isEmpty()) {
                for(KTChatMessage msg : messages) {
                    if(KTChatHelper.isMessageSendFromMe(msg)) {
                        KTChatHelper.copyProfileToChatUser(KTLoginManager.getLoginUser(), (KTChatUser)msg.sender);
                    } else {
                        msg.sender = chatTarget;
                        if(msg.status == 1) {
                            KTChat.markMessageAsRead(getContext(), msg);
                        }
                    }
                }
                if(messageAdapter != null && messageAdapter.getCount() > 0) {
                    messageAdapter.clear();
                    scrollToBottom(false);
                }
                final ArrayList<ListItem> items = createItems(messages);
                addItems(items, true);
            }
        } else if(notif.matchesName("elmetia.notification.chat.messages.load.failed")) {
            getPullRefreshView().finishRefresh();
        } else if(notif.matchesName("elmetia.notification.chat.messages.get.success")) {
            // Re-requests messages with the same flag as the initial load.
            KTChat.requestMessages(getContext(), chatTarget, false);
        } else if(notif.matchesName("elmetia.notification.chat.messages.download.success")) {
            hideLoading();

            final KTChatMessage message = (KTChatMessage)notif.payload;
            // download false, so a file still missing after the download does not start another
            // one.
            openOrDownloadImage(message, false);
        } else if(notif.matchesName("elmetia.notification.chat.messages.download.failed")) {
            hideLoading();
        } else if(notif.matchesName("elmetia.notification.chat.user.block.success")) {
            // Marks the target blocked locally and rebuilds the title, so it uses the blocked
            // format and the next menu omits the block entry.
            hideLoading();
            ((KTChatUser)chatTarget).isBlocked = true;
            refreshTitleBar();
        } else if(notif.matchesName("elmetia.notification.chat.user.block.failed")) {
            hideLoading();
            ToolUtils.showToast(StringIds.chat_block_failed);
        } else if(notif.matchesName("elmetia.notification.chat.userinfo.get.success")) {
            hideLoading();
            KTChatUser user = (KTChatUser)notif.payload;
            // Info for other users is ignored; this answers the request made in onViewCreated and
            // syncs isBlocked.
            if(user.userId.equals(((KTChatUser)chatTarget).userId)) {
                ((KTChatUser)chatTarget).isBlocked = user.isBlocked;
                refreshTitleBar();
            }
        } else if(notif.matchesName("elmetia.notification.chat.userinfo.get.failed")) {
            hideLoading();
        } else if(notif.matchesName("elmetia.notification.chat.user.logout.success")) {
            // After logout the login page is pushed on top of this one.
            KTChatLoginController loginPage = new KTChatLoginController(getContext());
            pushControllerInHorizontal(getContext(), loginPage);
        }
    }

    @Override
    public void onBackPressed(Context activity) {
        // Closes the add-buttons row before the default back handling.
        hideAddButtonView();
        super.onBackPressed(activity);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 1 comes from processPickedImage with the processed path in obj; every message is
        // still passed on to the base handler.
        switch(msg.what) {
            case 1:
                sendImageMessage((String)msg.obj);
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh: hides the keyboard and requests messages with true; both load.success
        // and load.failed call finishRefresh to end the indicator.
        KTLog.v("KTChatController", "TopicList refresh...");

        super.onRefresh();

        DisplayUtil.hideKeyboard(getView());
        KTChat.requestMessages(getContext(), chatTarget, true);
    }

    private void scrollToBottom(final boolean smooth) {
    }

    @Override
    public void onDestroy(Context activity) {
        // Clears the target id set in the constructor and deactivates the session.
        // session.content.changed with chatTarget is posted only if sessionChanged was set during
        // this page's life, before the base teardown runs.
        KTChatHelper.setTargetId(null);
        KTChat.deactivateSession(activity, chatTarget);
        if (sessionChanged) {
            NotificationData data = new NotificationData("elmetia.notification.chat.session.content.changed");
            data.payload = chatTarget;
            NotificationCenter.postNotification(data);
        }
        super.onDestroy(activity);
    }

    public void onAction(final ListItem item,
                         int actionId, Object obj) {
        final KTChatMessage message = (KTChatMessage)obj;
        switch (actionId) {
            case 2:
            case 100:
                openOrDownloadImage(message, true);
                break;
            case 3:
            case 101:
                showMessageMenu(obj, item);
                break;
            case 7:
                MenuDialogHelper.showMenuFromLayout((Activity)ElmeTiaCore.getContext(), getView(), MenuIds.chat_failed_message_menu, new MenuDialog.Listener() {

                    @Override
                    public void onCancel(MenuDialog dialog) {
                    }

                    @Override
                    public void onItemClick(MenuDialog dialog, MenuItem menuItem) {

                        final int id = menuItem.getItemId();
                        // Delete removes the stored message and its cell and marks the session
                        // changed.
                        if(id == ViewIds.menu_failed_delete) {

                            KTChat.deleteMessage(getContext(), message);
                            messageAdapter.remove(item);
                            sessionChanged = true;

                        } else if(id == ViewIds.menu_failed_resend) { //Re-send

                            // Resend deletes the stored copy and its cell and clears messageId and
                            // recordId, so the resent message carries no earlier id. It then
                            // appends a fresh cell at the bottom and sends the same object again.
                            KTChat.deleteMessage(getContext(), message);
                            messageAdapter.removeById(message.recordId);

                            message.messageId = null;
                            message.recordId = null;

                            final ListItem chatItem = createItem(message);
                            appendItem(chatItem, true);

                            KTChat.sendMessage(getContext(), message);

                        }

                        // The adapter is refreshed after either choice so the removed or re-added
                        // cell shows.
                        if(listView != null) {
                            messageAdapter.refresh();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause(Context activity) {
        // The session is active only while the page is resumed; both onPause and onDestroy
        // deactivate it, and onResume activates it again.
        KTChat.deactivateSession(activity, chatTarget);
        super.onPause(activity);
    }

    @Override
    public void onResume(Context activity) {
        super.onResume(activity);
        KTChat.activateSession(getContext(), chatTarget);
    }


}
