/*
 * Lets a signed-in user publish a topic, with text and an optional image, through
 * TopicApi.createTopic, in the category given by the "category-id" extra. A pending screenshot or
 * image share from ShareActions fills in the text and supplies the image through loadSharedImage;
 * the share actions are then cleared. One image row is inflated in onViewCreated and reused by
 * addImageItem. compressAndStoreImage encodes on a background thread and stores the bytes only if
 * that bitmap is still shown. Both threads read and write imageData and shownImage under the
 * page's monitor. Handler messages 1, 2 and 3 show a shared image, open the picker and show the
 * thumbnail.
 */
package com.elmetia.community.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.topic.api.TopicApi;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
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
import java.util.Map;

/**
 * 发话题的页面
 */
public class PublishTopicPage extends com.elmetia.controller.BaseController {
    /**
     * 将要提交到服务器的图片数据
     */
    private LinkedHashMap<Uri, byte[]> imageData;

    /**
     * Bitmap of the image item currently shown. Compressed bytes are stored only while it is still
     * shown. Guarded by this page, like imageData.
     */
    private Bitmap shownImage;

    /**
     * Set up in onViewCreated, where it drives the submit button from the non-empty rule.
     */
    private FormValidator inputWatcher;

    /**
     * 0 when no intent is given or the extra is absent. submitTopic sends it as the category.
     */
    private int categoryId = 0;

    /**
     * These four views are set once in onViewCreated, so addImageItem, the delete listener and
     * message 3 all need it to have run.
     */
    ImageView previewImage;
    ViewGroup imageContainer;
    View imageItemView;
    ImageView deleteButton;

    public PublishTopicPage(Context context, Intent intent, HashMap<String, Object> paramObjects) {
        super(context, intent, paramObjects);
        categoryId = intent == null ? 0 : intent.getIntExtra("category-id", 0);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.publishTopic;
    }

    @Override
    protected void onViewCreated(Context context, View aRootView) {
        super.onViewCreated(context, aRootView);

        EditText input = (EditText) aRootView.findViewById(ViewIds.topicContent);

        // The same hint string is shown as the empty-content toast in isContentValid.
        String todoString = context.getString(StringIds.contentHint);
        input.setHint(todoString);
        input.setMaxLines(1000);

        // The share text comes from the launch intent's "ui-description" extra and is read only
        // while a share is still pending.
        if (ShareActions.isImageSharePending() || ShareActions.isScreenshotSharePending()) {
            input.setText(EventTracker.getLaunchIntent().getStringExtra("ui-description"));
        }

        // The submit button is enabled only while the content field holds text; refresh applies
        // the starting state.
        inputWatcher = new FormValidator(aRootView.findViewById(ViewIds.submitButton));
        TextFieldCondition topicCondition = new TextFieldCondition(input);
        topicCondition.addRule(NonEmptyRule.getInstance());
        inputWatcher.addCondition(topicCondition);
        inputWatcher.refresh();
        TextView surplusCharcater = (TextView) aRootView.findViewById(ViewIds.surplusCharacter);
        imageContainer = (ViewGroup) getView().findViewById(ViewIds.topicImageGroup);
        // Inflated against imageContainer without attaching, so it gets that parent's layout
        // params and is added only when an image is shown.
        imageItemView = ((Activity) ElmeTiaCore.getContext()).getLayoutInflater().inflate(LayoutIds.imageItem, imageContainer, false);
        previewImage = (ImageView) imageItemView.findViewById(ViewIds.itemImage);
        deleteButton = (ImageView) imageItemView.findViewById(ViewIds.itemDelete);
        new LengthLimitWatcher(context).bindLimit(
                this,
                input, surplusCharcater, 1000);

        // Order matters here. loadSharedImage checks the pending flags and reads "ui-path"
        // synchronously, then clearShareActions consumes them so the share is not picked up again.
        loadSharedImage();
        ShareActions.clearShareActions();
    }

    @Override
    public void onDestroy(Context context) {
        // Drops the image bytes. getImageDataMap recreates an empty map if it is used
        // afterwards.
        synchronized (this) {
            imageData = null;
        }
        super.onDestroy(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    /**
     * Both branches hand the bitmap to the handler as message 1, in an "image" entry. The image
     * branch decodes the file on a new thread and sends nothing when the path is empty or decoding
     * returns null.
     */
    private void loadSharedImage() {
        if (ShareActions.isScreenshotSharePending()) {
            ScreenshotMenu.getScreenshot((Activity) getContext(), false, new ScreenshotMenu.ScreenshotListener() {
                @Override
                public void onScreenshotReady(byte fromType, final Bitmap bitmap, Uri uri) {
                    PageUtils.showImageSource(getContext().getContentResolver(), uri);
                    Handler handler = getHandler();
                    HashMap<String, Object> obj = new HashMap<>();
                    obj.put("uri", uri);
                    obj.put("image", bitmap);
                    handler.sendMessage(handler.obtainMessage(1, obj));
                }
            });
        } else if (ShareActions.isImageSharePending()) {
            final String path = EventTracker.getLaunchIntent().getStringExtra("ui-path");
            if (!TextUtils.isEmpty(path)) {
                new Thread() {
                    @Override
                    public void run() {
                        // Decoded through optimizeBitmap with 1024 and 1024 as the size arguments,
                        // off the main thread.
                        Bitmap img = BitmapUtil.optimizeBitmap(path, 1024, 1024);
                        if (img != null) {
                            Handler handler = getHandler();
                            HashMap<String, Object> obj = new HashMap<>();
                            obj.put("path", path);
                            obj.put("image", img);
                            handler.sendMessage(handler.obtainMessage(1, obj));
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Ignores a null bitmap. Otherwise it attaches the image, hides the add button and shows the
     * image group.
     */
    private void showSelectedImage(Bitmap anImage, Uri aURL) {
        if (anImage != null) {
            addImageItem(anImage, aURL);
            final View btnAddImage = getView().findViewById(ViewIds.topicAddImage);
            btnAddImage.setVisibility(View.GONE);
            final ViewGroup imageGroup = (ViewGroup) getView().findViewById(ViewIds.topicImageGroup);
            imageGroup.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
        options.showBackButton = true;
        options.rightButtonIcon = DrawableIds.titleBarIcon;
        options.rightButtonType = 1;
        options.rightButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitTopic();
            }
        };

        return TitleBarFactory.createNavBar(context, this, options);
    }

    /**
     * Attaches the reused row for aURL and starts compression. If imageData already holds aURL,
     * the spinner is hidden and nothing else changes.
     */
    private void addImageItem(final Bitmap anImage, final Uri aURL) {
        final Activity mActivity = (Activity) getContext();
        synchronized (this) {
            if (getImageDataMap().containsKey(aURL)) {
                hideLoading();
                return;
            }
            // The bitmap is recorded under the lock so that the compression thread can tell
            // whether its result is still wanted.
            shownImage = anImage;
        }

        // The listeners are set again for each image so that they capture the current aURL.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                imageContainer.removeView(imageItemView);
                // Clearing shownImage together with the entry makes an in-flight compression
                // discard its bytes.
                synchronized (PublishTopicPage.this) {
                    shownImage = null;
                    getImageDataMap().remove(aURL);
                }
                View mAddImageButton = getView().findViewById(
                        ViewIds.topicAddImage);
                mAddImageButton.setVisibility(View.VISIBLE);
                // Hides the whole image group and restores the add-image button.
                imageContainer.setVisibility(View.GONE);
            }
        });

        previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] data;
                // Read under the lock because the compression thread writes the map. The value is
                // null until encoding has stored the bytes.
                synchronized (PublishTopicPage.this) {
                    data = getImageDataMap().get(aURL);
                }
                PageUtils.showImageData(data, null, null);
            }
        });

        // The same view object is added each time; the delete listener removes it again, which
        // lets a later image reuse it.
        imageContainer.addView(imageItemView);

        final View btnAddImage = getView().findViewById(ViewIds.topicAddImage);
        btnAddImage.setVisibility(View.GONE);

        compressAndStoreImage(aURL, anImage);
    }

    /**
     * 对图片进行压缩并保存
     */
    private synchronized void compressAndStoreImage(final Uri aURL, final Bitmap anImage) {
        // Encoding runs on a new thread. The method's own lock is held only while that thread is
        // started.
        new Thread(new Runnable() {
            public void run() {
                byte[] data = BitmapUtil.bitmapToJpeg(anImage, 60);
                synchronized (PublishTopicPage.this) {
                    // If the bitmap was deleted or replaced during encoding, the bytes are
                    // dropped, but message 3 is still sent without a bitmap so that handleMessage
                    // hides the spinner. For example, tapping delete mid-encode leaves shownImage
                    // null, so null != anImage and nothing is stored.
                    if (shownImage != anImage) {
                        getHandler().obtainMessage(3, null).sendToTarget();
                        return;
                    }
                    // Stored under the same lock as the check, so a delete cannot slip in between
                    // them.
                    getImageDataMap().put(aURL, data);
                }

                // The thumbnail is decoded from the JPEG bytes at the imageThumbnailSize
                // dimension, outside the lock.
                Context ctx = getContext();
                Resources rec = ctx.getResources();
                int minSize = rec.getDimensionPixelSize(DimenIds.imageThumbnailSize);
                Bitmap bitmap = BitmapUtil.optimizeBitmap(data, minSize, minSize);

                // Message 3 carries the thumbnail to handleMessage.
                Message msg = getHandler().obtainMessage(3, bitmap);
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * Checks login and non-empty content, then sends the text, categoryId and stored images. On
     * success the user's topicCount rises, a createdtopic notification is posted and the page goes
     * back. On failure the error description is shown as a toast.
     */
    private void submitTopic() {
        if (!PageUtils.requireLogin(this)) {
            return;
        }

        final EditText input = (EditText) getView().findViewById(ViewIds.topicContent);
        if (!isContentValid(input.getEditableText().toString())) {
            return;
        }


        final Context context = getContext();

        String content = input.getEditableText().toString();

        DisplayUtil.hideKeyboard(getView());
        showLoading();

        ArrayList<byte[]> images = new ArrayList<>();
        ArrayList<Map.Entry<String, byte[]>> bean = new ArrayList<>();
        // The entries are copied under the lock so the compression thread cannot change the map
        // during iteration.
        synchronized (this) {
            for (Iterator iter = getImageDataMap().entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry<String, byte[]> entry = (Map.Entry<String, byte[]>) iter.next();
                bean.add(entry);
                if (!"".equals(entry.getValue())) {
                    images.add(entry.getValue());
                }
            }
        }

        // The returned tag is passed to addRequestTag.
        int tag = TopicApi.createTopic(content, categoryId, images, new KTNetRequestListener() {
            public void onNetRequestComplete(KTNetRequest aRequest, boolean isOK, Object respond, Object error) {
                hideLoading();
                int messageResId = StringIds.topicPublished;
                String toastTip = context.getString(messageResId);
                if (isOK) {
                    toastTip = context.getString(messageResId);
                    User mUserModel = KTLoginManager.getLoginUser();
                    mUserModel.topicCount++;
                    ToolUtils.showToast(StringIds.topicPublished);
                    NotificationCenter.postNotification("elmetia.notification.community.createdtopic");
                    backInHorizontal(context);
                } else {
                    // error is taken to be a KTError; its code is logged and its description is
                    // shown.
                    KTError errorRespond = (KTError) error;
                    messageResId = 0;
                    KTLog.d("YpPublishTopicPage", "denny all friend request, errorCode = "
                            + errorRespond.code);
                    ToolUtils.showToast(errorRespond.description);
                }
            }
        });

        addRequestTag(tag);
    }

    /**
     * Returns false and shows the content-hint toast for null or empty text; otherwise returns
     * true.
     */
    private boolean isContentValid(String topicContent) {
        if (TextUtils.isEmpty(topicContent)) {
            ToolUtils.showToast(StringIds.contentHint);
            return false;
        }
        return true;
    }

    /**
     * 对话题图片管理，进行简单的封装
     */
    private HashMap<Uri, byte[]> getImageDataMap() {
        // Lazily created as a LinkedHashMap. After onDestroy clears the field, a later call makes
        // a new empty one.
        if (imageData == null) {
            imageData = new LinkedHashMap<>();
        }
        return imageData;
    }

    @Override
    public int[] viewsHasClickEvent() {
        // Only the add-image button id is listed, and onClick handles that id.
        return new int[]{ViewIds.topicAddImage};
    }

    public void onClick(View v) {
        int id = v.getId();
        Activity mActivity = (Activity) getContext();

        if (id == ViewIds.topicAddImage) {  // 显示添加图片选择面板
            DisplayUtil.hideKeyboard(v);
            // Message 2 follows 300 ms later, once the keyboard has been asked to hide.
            getHandler().sendEmptyMessageDelayed(2, 300);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // params comes from loadSharedImage; its "uri" and "image" entries are passed to
            // showSelectedImage.
            case 1: {
                HashMap<String, Object> params = (HashMap<String, Object>) msg.obj;
                final Uri uri = (Uri) params.get("uri");
                final Bitmap img = (Bitmap) params.get("image");
                showSelectedImage(img, uri);
                return true;
            }
            case 2: {
                boolean noImage;
                // The size is read under the lock. The picker opens only while no image bytes are
                // stored.
                synchronized (this) {
                    noImage = getImageDataMap().size() < 1;
                }
                if (noImage) {
                    ScreenshotMenu.showScreenshotMenu(
                            (Activity) getContext(), getView(),
                            true, false, new ScreenshotMenu.ScreenshotListener() {
                                public void onScreenshotReady(byte fromType, final Bitmap bitmap, final Uri uri) {
                                    if (bitmap != null) {
                                        showLoading();
                                        addImageItem(bitmap, uri);
                                        final View mAddImageButton = getView().findViewById(ViewIds.topicAddImage);
                                        mAddImageButton.setVisibility(View.GONE);
                                        ViewGroup imageGroup = (ViewGroup) getView().findViewById(ViewIds.topicImageGroup);
                                        imageGroup.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                }
                break;
            }
            // Message 3 always hides the spinner, and sets the preview only when a thumbnail came
            // with it.
            case 3: {
                final Bitmap img = (Bitmap) msg.obj;
                if (img != null) {
                    previewImage.setImageBitmap(img);
                }
                hideLoading();
                break;
            }
        }
        // All messages, handled or not, also reach the base class.
        return super.handleMessage(msg);
    }
}
