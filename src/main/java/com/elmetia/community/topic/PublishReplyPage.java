/*
 * Lets a signed-in user write a reply to one topic, optionally with one image, and send it through
 * TopicApi.createReply. A FormValidator keeps the submit button in step with a non-empty rule, and
 * a LengthLimitWatcher caps the text at 1000 characters. Adding an image goes from onClick to a
 * delayed message 0, then the screenshot menu, addImageItem and compressAndStoreImage. The JPEG
 * encoding there runs in the background, fills imageData and sends message 2 to show the
 * thumbnail. imageData is keyed by Uri in insertion order, shared by these UI callbacks and read
 * by submitReply, which sends only the entries whose compression has finished.
 */
package com.elmetia.community.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationData;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.forum.Topic;
import com.elmetia.forum.User;
import com.elmetia.login.KTLoginManager;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ScreenshotMenu;
import com.elmetia.tools.ToolUtils;
import com.elmetia.ui.LengthLimitWatcher;
import com.elmetia.validation.FormValidator;
import com.elmetia.validation.NonEmptyRule;
import com.elmetia.validation.TextFieldCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 回复功能的添加与评论有很大的相似点
 */
public class PublishReplyPage extends com.elmetia.controller.BaseController {

    /**
     * 将要提交到服务器的图片数据
     */
    private LinkedHashMap<Uri, byte[]> imageData;
    /**
     * The topic passed as "model" in paramObjects. submitReply reads its topicId and raises its
     * replyCount on success, so it must be set before the submit button is pressed.
     */
    private Topic model;
    /**
     * Created in onViewCreated and disposed in onDestroy, so onDestroy expects onViewCreated to
     * have run first.
     */
    private FormValidator inputWatcher;

    public PublishReplyPage(Context context, Intent intent, HashMap<String, Object> paramObjects) {
        super(context, intent, paramObjects);
        // paramObjects must be non-null here. A value that is not a Topic fails the cast when the
        // page is constructed.
        model = (Topic) paramObjects.get("model");
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.publishReply;
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
        options.rightButtonIcon = DrawableIds.titleBarIcon;
        options.showBackButton = true;
        options.rightButtonType = 1;
        options.rightButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReply();
            }
        };


        return TitleBarFactory.createNavBar(context, this, options);
    }

    @Override
    protected void onViewCreated(Context context, final View aRootView) {
        super.onViewCreated(context, aRootView);
        final EditText input = (EditText) aRootView.findViewById(ViewIds.replyContent);
        input.setMaxLines(1000);
        View showAddActionView = aRootView.findViewById(ViewIds.replyAddAction);
        View btnAddImage = aRootView.findViewById(ViewIds.replyAddImage);
        // Starting state: the action panel is hidden and the add-image button is shown.
        // addImageItem and the picker callback swap these once an image is attached.
        showAddActionView.setVisibility(View.GONE);
        btnAddImage.setVisibility(View.VISIBLE);
        TextView surplusCharcater = (TextView) aRootView.findViewById(ViewIds.surplusCharacter);

        // The validator enables the submit button only while its single condition holds. refresh
        // applies that to the still-empty field at once.
        inputWatcher = new FormValidator(aRootView.findViewById(ViewIds.submitButton));
        TextFieldCondition topicCondition = new TextFieldCondition(input);
        topicCondition.addRule(NonEmptyRule.getInstance());
        inputWatcher.addCondition(topicCondition);
        inputWatcher.refresh();

        Activity mActivity = (Activity) getContext();
        // Binds a 1000-character limit to input, with the remaining count shown in
        // surplusCharcater.
        new LengthLimitWatcher(mActivity).bindLimit(
                this,
                input, surplusCharcater, 1000);
    }

    @Override
    public void onDestroy(Context context) {
        // Once imageData is null, a compression callback posted later finds no key, and
        // getImageDataMap would return a new empty map.
        imageData = null;
        model = null;
        inputWatcher.dispose();
        super.onDestroy(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    /**
     * Adds the thumbnail row for a picked image and starts its compression. A Uri already in
     * imageData is ignored, so picking the same image twice adds only one row.
     */
    private void addImageItem(final Bitmap anImage, final Uri aURL) {
        final Activity mActivity = (Activity) getContext();

        // Hides the spinner that the picker callback showed, before any other work and also on the
        // duplicate return.
        hideLoading();
        if (getImageDataMap().containsKey(aURL)) {
            return;
        }

        final View parentView = getView();
        final ViewGroup imageGroup = (ViewGroup) parentView
                .findViewById(ViewIds.replyImageGroup);
        final View imageLayout = mActivity.getLayoutInflater().inflate(LayoutIds.imageItem,
                imageGroup, false);
        final ImageView gameImage = (ImageView) imageLayout.findViewById(ViewIds.itemImage);
        final ImageView deleteImage = (ImageView) imageLayout
                .findViewById(ViewIds.itemDelete);
        final View btnAddImage = parentView.findViewById(ViewIds.replyAddImage);

        // Deleting removes both the row and the map entry. With the key gone, a compression still
        // in flight drops its bytes at the containsKey check, and the add-image button comes back.
        deleteImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                imageGroup.removeView(imageLayout);
                getImageDataMap().remove(aURL);
                View showAddActionView = parentView.findViewById(ViewIds.replyAddAction);
                showAddActionView.setVisibility(View.GONE);
                btnAddImage.setVisibility(View.VISIBLE);
            }
        });

        gameImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored value stays null until compression finishes, so a tap before then
                // passes null to the viewer.
                byte[] data = getImageDataMap().get(aURL);
                PageUtils.showImageData(data, null, null);
            }
        });

        imageGroup.addView(imageLayout);
        btnAddImage.setVisibility(View.GONE);

        // Called after the row is added; the placeholder entry it writes is what marks the image
        // as attached.
        compressAndStoreImage(aURL, anImage);
    }

    /**
     * 对图片进行压缩并保存
     */
    private synchronized void compressAndStoreImage(final Uri aURL, final Bitmap anImage) {
        // A null placeholder reserves the key at once. This lets the duplicate check in
        // addImageItem and the size check in handleMessage see the image while it is still being
        // encoded.
        getImageDataMap().put(aURL, null);
        new Thread(new Runnable() {
            public void run() {
                // JPEG quality 60. This and the thumbnail scaling run off the main thread.
                final byte[] data = BitmapUtil.bitmapToJpeg(anImage, 60);
                Context ctx = getContext();
                Resources rec = ctx.getResources();
                // The thumbnail is decoded from the compressed bytes, using the imageThumbnailSize
                // dimension for both width and height.
                int minSize = rec.getDimensionPixelSize(DimenIds.imageThumbnailSize);
                final Bitmap bitmap = BitmapUtil.optimizeBitmap(data, minSize, minSize);
                // The map is written back on the handler's thread, and only if the key survived,
                // so a delete made during encoding wins.
                getHandler().post(new Runnable() {
                    public void run() {
                        if (getImageDataMap().containsKey(aURL)) {
                            getImageDataMap().put(aURL, data);
                            // Message 2 carries the thumbnail to handleMessage, which puts it in
                            // the item image view.
                            Message msg = getHandler().obtainMessage(2, bitmap);
                            msg.sendToTarget();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Submits the reply after the login and non-empty checks, with the stored images in insertion
     * order. On success the topic's replyCount and the user's replyCount are incremented, a
     * createdreply notification is posted and the page closes. On failure the error description is
     * shown as a toast.
     */
    private void submitReply() {
        if (!PageUtils.requireLogin(this)) {
            return;
        }

        final EditText input = (EditText) getView().findViewById(ViewIds.replyContent);
        if (!isReplyValid(input.getEditableText().toString())) {
            return;
        }

        final Activity mActivity = (Activity) getContext();
        String content = input.getEditableText().toString();

        showLoading();
        DisplayUtil.hideKeyboard(getView());

        // Collects finished images in insertion order. Null values are placeholders still encoding
        // and are left out; for example, submitting right after picking, before encoding ends,
        // sends an empty list.
        ArrayList<byte[]> images = new ArrayList<byte[]>();
        for (Iterator<byte[]> iter = getImageDataMap().values().iterator(); iter.hasNext(); ) {
            byte[] data = iter.next();
            if (data != null) {
                images.add(data);
            }
        }

        // The returned tag is registered with addRequestTag below.
        int tag = TopicApi.createReply(content, images, model.topicId, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest aRequest, boolean isOK, Object respond, Object error) {
                hideLoading();
                if (isOK) {
                    model.replyCount++;
                    User user = KTLoginManager.getLoginUser();
                    user.replyCount++;

                    ToolUtils.showToast(StringIds.replyPublished);
                    NotificationCenter.postNotification(new NotificationData("elmetia.notification.community.createdreply"));
                    backInHorizontal(getContext());
                } else {
                    // On failure the error object is taken to be a KTError.
                    KTError errorRespond = (KTError) error;

                    ToolUtils.showToast(errorRespond.description);
                }
            }
        });

        addRequestTag(tag);
    }

    /**
     * Returns false and shows the content-hint toast when the text is null or empty; otherwise
     * returns true.
     */
    private boolean isReplyValid(String topicReplyContent) {
        final Activity mActivity = (Activity) getContext();
        String content = topicReplyContent;

        if (content == null || content.length() < 1
                || TextUtils.isEmpty(content)) {
            ToolUtils.showToast(StringIds.contentHint);
            return false;
        }

        return true;
    }

    /**
     * 对话题图片管理，进行简单的封装
     */
    private HashMap<Uri, byte[]> getImageDataMap() {
        // Created lazily as a LinkedHashMap, so iteration in submitReply follows the order in
        // which images were added. After onDestroy nulls the field, a call here makes a new empty
        // map.
        if (imageData == null) {
            imageData = new LinkedHashMap<Uri, byte[]>();
        }
        return imageData;
    }

    @Override
    public int[] viewsHasClickEvent() {
        // Only the add-image button id is listed, and onClick handles exactly that id.
        return new int[]{ViewIds.replyAddImage};
    }

    public void onClick(View v) {
        int id = v.getId();

        if (id == ViewIds.replyAddImage) {  // 显示添加图片选择面板
            DisplayUtil.hideKeyboard(v);
            // Message 0 is sent 200 ms later, after the keyboard has been asked to hide, and
            // handleMessage then opens the picker.
            getHandler().sendEmptyMessageDelayed(0, 200);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                // One image per reply. The picker opens only while no image is attached.
                if (getImageDataMap().size() < 1) {
                    ScreenshotMenu.showScreenshotMenu(
                            (Activity) getContext(), getView(),
                            true, false, new ScreenshotMenu.ScreenshotListener() {
                                public void onScreenshotReady(byte fromType, final Bitmap bitmap, final Uri uri) {
                                    // A null bitmap from the menu is ignored. Otherwise the
                                    // spinner is shown, the row is added, and the add button is
                                    // swapped for the action panel.
                                    if (bitmap != null) {
                                        showLoading();
                                        addImageItem(bitmap, uri);
                                        final View parentView = getView();
                                        final View btnAddImage = parentView.findViewById(ViewIds.replyAddImage);
                                        btnAddImage.setVisibility(View.GONE);
                                        View showAddActionView = parentView.findViewById(ViewIds.replyAddAction);
                                        showAddActionView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                }
                break;
            }
            case 2: {
                final Bitmap img = (Bitmap) msg.obj;
                if (img != null) {
                    // findViewById returns the first itemImage in the page, which is the single
                    // attached row.
                    ImageView iv = (ImageView) getView().findViewById(ViewIds.itemImage);
                    iv.setImageBitmap(img);
                }
                break;
            }
        }

        // Every message, handled or not, is also passed to the base class.
        return super.handleMessage(msg);
    }
}
