/*
 * Renders one activity feed entry: who acted, when, the topic text with reply and like counts, an
 * optional first topic image, and a label for the kind of action. getView inflates or reuses a
 * row. bindData chooses what to show from model.topic, model.reply and model.type, and
 * setupListeners sends avatar taps as action 0 with the actor and row taps as action 1 with the
 * topic. Two DefaultIconImage loaders share the icon cache, one for avatars and one for post
 * images, each with its own placeholder.
 */
package com.elmetia.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.ActivityModel;
import com.elmetia.forum.User;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.Tools;
import com.elmetia.tools.ToolUtils;
import com.elmetia.widget.ButtonTouchListener;
import com.elmetia.widget.NoClickStateImageView;

@SuppressLint("ResourceAsColor")
public class PostCell extends ListItem {

    private ActivityModel model;
    /**
     * Avatar and post image use separate loaders so that each keeps its own placeholder resource.
     */
    private DefaultIconImage avatarLoader;
    private DefaultIconImage imageLoader;
    /**
     * These are static, so every PostCell shares them. Each constructor, and a bind that finds it
     * null, reloads countFormat; any instance's release() sets it to null for all rows.
     */
    private static String lastLabel, countFormat;
    /**
     * Held in addition to the base listener passed to setListener; release clears it.
     */
    ViewActionListener listener;
    /**
     * Built on first use by getMoreClickListener and then reused for every bind of this cell.
     */
    private View.OnClickListener moreClickListener;

    public PostCell(ViewActionListener listener, ActivityModel model) {
        setListener(listener);
        this.listener = listener;
        this.model = model;

        avatarLoader = new DefaultIconImage(this, ImageLoader.getIconCache());
        avatarLoader.setPlaceholderResId(DrawableIds.defaultAvatar);

        imageLoader = new DefaultIconImage(this, ImageLoader.getIconCache());
        imageLoader.setPlaceholderResId(DrawableIds.imagePlaceholder);
        // Loaded on every construction, which restores the shared value if an earlier release
        // cleared it.
        countFormat = ElmeTiaCore.getContext().getString(StringIds.countFormat);
    }

    @Override
    public View getView(View mView, boolean isScrolling) {
        ViewHolder holder = null;

        // Inflation happens when there is no view or its tag belongs to another class. A recycled
        // view with a null tag takes the reuse branch, where holder becomes null and the null
        // checks in bindData and setupListeners leave the row unbound.
        if (mView == null
                || !(mView.getTag() == null || ViewHolder.class.equals(mView
                .getTag().getClass()))) {
            Context mContext = ElmeTiaCore.getContext();
            mView = LayoutInflater.from(mContext).inflate(
                    LayoutIds.postItem, null);

            holder = createHolder(mView);
            mView.setTag(holder);
        } else {
            holder = (ViewHolder) mView.getTag();
        }

        bindData(holder, isScrolling);
        setupListeners(holder);
        return mView;
    }

    class ViewHolder {
        View root;
        ImageView avatar;
        TextView nameText;
        TextView timeText;
        TextView countText;
        TextView contentText;
        ViewGroup imageContainer;
        ImageView[] images;
        ImageView postImage;
        LinearLayout footer;
        TextView replyLabel;
        TextView actionLabel;
    }

    private ViewHolder createHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.root = view;

        Context mContext = ElmeTiaCore.getContext();
        holder.avatar = (ImageView) view
                .findViewById(ViewIds.postAvatar);
        holder.nameText = (TextView) view
                .findViewById(ViewIds.postName);
        holder.timeText = (TextView) view
                .findViewById(ViewIds.postTime);
        holder.countText = (TextView) view
                .findViewById(ViewIds.postCount);
        holder.contentText = (TextView) view
                .findViewById(ViewIds.postContent);
        holder.imageContainer = (ViewGroup) view
                .findViewById(ViewIds.postImageContainer);
        holder.postImage = (ImageView) view
                .findViewById(ViewIds.postImage);

        holder.footer = (LinearLayout) view
                .findViewById(ViewIds.postFooter);
        holder.replyLabel = (TextView) view
                .findViewById(ViewIds.postReplyLabel);
        holder.actionLabel = (TextView) view
                .findViewById(ViewIds.postActionLabel);

        // 初始化图片个数
        int wh = mContext.getResources().getDimensionPixelSize(DimenIds.postImageSize);
        holder.images = new ImageView[5];
        // Five image views are made, each wh by wh pixels with postImageMargin on every side and
        // the placeholder as background. They are added to the container once per inflated row,
        // not per bind, so reuse never adds more.
        for (int i = 0; i < 5; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wh, wh);
            NoClickStateImageView imageview = new NoClickStateImageView(mContext);
            imageview.setBackgroundResource(DrawableIds.imagePlaceholder);
            imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int padding = mContext.getResources().getDimensionPixelSize(DimenIds.postImageMargin);
            lp.setMargins(padding, padding, padding, padding);
            imageview.setLayoutParams(lp);
            holder.imageContainer.addView(imageview);
            holder.images[i] = imageview;
        }

        return holder;
    }

    /**
     * 根据post的信息显示不同的UI
     */
    @SuppressLint("ResourceAsColor")
    private void bindData(ViewHolder holder, boolean isScrolling) {
        if (model != null && holder != null) {
            Context mContext = ElmeTiaCore.getContext();
            // A new touch listener is set on the footer at every bind.
            holder.footer.setOnTouchListener(new ButtonTouchListener());
            if (model.topic != null) {
                // createTime holds seconds; multiplying by 1000L gives the milliseconds
                // formatRelativeTime is given, e.g. "1500" becomes 1500000. A non-empty value must
                // be digits or Long.valueOf throws NumberFormatException.
                if (!TextUtils.isEmpty(model.createTime)) {
                    holder.timeText
                            .setText(""
                                    + Tools.formatRelativeTime(
                                    mContext,
                                    Long.valueOf(model.createTime) * 1000L));
                } else {
                    holder.timeText.setText("");
                }

                // Reloaded here because the release of any PostCell clears the shared value, even
                // while other rows still bind.
                if (countFormat == null) {
                    countFormat = mContext.getString(StringIds.countFormat);
                }
                // formatPlaceholders rewrites countFormat first, and the result receives two
                // values in order: reply count, then like count.
                holder.countText.setText(String.format(
                        ToolUtils.formatPlaceholders(countFormat),
                        model.topic.replyCount, model.topic.likeCount));

                //如果content为空，显示占位文字
                if (!TextUtils.isEmpty(model.topic.content)) {
                    holder.contentText.setText(model.topic.content);

                    holder.timeText.setVisibility(View.VISIBLE);
                    holder.countText.setVisibility(View.VISIBLE);
                    holder.replyLabel.setVisibility(View.VISIBLE);
                    holder.actionLabel.setVisibility(View.VISIBLE);
                } else {
                    // Without content, the time, counts, reply label and action label all hide; of
                    // these, only the reply label can be shown again below, for the reply types.
                    holder.contentText.setText(ElmeTiaCore.getContext().getResources().getString(StringIds.contentUnavailable));
                    holder.timeText.setVisibility(View.GONE);
                    holder.countText.setVisibility(View.GONE);
                    holder.replyLabel.setVisibility(View.GONE);
                    holder.actionLabel.setVisibility(View.GONE);
                }

                // Only the first URL in the list is shown; a missing or empty list, or an empty
                // first URL, hides the image view.
                if (model.topic.images != null && model.topic.images.size() > 0) {
                    String imageUrl = model.topic.images.get(0);
                    if (imageUrl != null && !"".equals(imageUrl)) {
                        holder.postImage.setVisibility(View.VISIBLE);
                        // The post image is requested through buildSizedUrl at 120 by 120, and the
                        // last argument is false while scrolling.
                        imageLoader.loadImage(
                                DefaultIconImage.buildSizedUrl(imageUrl, 120,
                                        120), holder.postImage,
                                !isScrolling);

                        holder.postImage
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        // model.topic.images is read at tap time, so the viewer
                                        // gets the first image of whatever topic the cell holds
                                        // then.
                                        PageUtils.showImageData(null, null, model.topic.images.get(0));
                                    }
                                });

                        // A visible image takes room in the row, so the name gets the narrower
                        // nameMaxWidthWithImage; both branches without an image use nameMaxWidth.
                        holder.nameText.setMaxWidth(ElmeTiaCore
                                .getContext().getResources()
                                .getDimensionPixelSize(DimenIds.nameMaxWidthWithImage));
                    } else {
                        holder.postImage.setVisibility(View.GONE);
                        holder.nameText.setMaxWidth(ElmeTiaCore
                                .getContext()
                                .getResources()
                                .getDimensionPixelSize(
                                        DimenIds.nameMaxWidth));
                    }
                } else {
                    holder.postImage.setVisibility(View.GONE);
                    holder.nameText.setMaxWidth(ElmeTiaCore
                            .getContext().getResources()
                            .getDimensionPixelSize(DimenIds.nameMaxWidth));
                }
            } else {
                // Without a topic, createTime is parsed with no empty check, so here it must hold
                // digits.
                holder.timeText.setText(""
                        + Tools.formatRelativeTime(mContext,
                        Long.valueOf(model.createTime) * 1000L));
                holder.contentText.setText(ElmeTiaCore.getContext().getResources()
                        .getString(StringIds.contentUnavailable));
                // This branch leaves nameText's max width untouched, so a recycled row keeps the
                // width from its last bind.
                holder.postImage.setVisibility(View.GONE);
                holder.countText.setVisibility(View.GONE);
                holder.timeText.setVisibility(View.VISIBLE);
                holder.actionLabel.setVisibility(View.VISIBLE);
            }

            // model.actor must be non-null, since both its nickname and headUrl are read without a
            // guard.
            holder.nameText.setText(model.actor.nickname);

            if (!TextUtils.isEmpty(model.actor.headUrl)) {
                avatarLoader.loadImage(
                        DefaultIconImage.buildSizedUrl(model.actor.headUrl, 60,
                                60), holder.avatar, !isScrolling);
            } else {
                holder.avatar.setImageResource(DrawableIds.defaultAvatar);
            }

            // Without reply content the label shows the unavailable text.
            if (model.reply != null && !TextUtils.isEmpty(model.reply.content)) {
                holder.replyLabel.setText(String.format(
                        ToolUtils.formatPlaceholders(ElmeTiaCore.getContext().getString(
                                StringIds.replyFormat)), model.reply.content));
            } else {
                holder.replyLabel.setText(ElmeTiaCore.getContext().getResources()
                        .getString(StringIds.contentUnavailable));
            }
            // model.type must be non-null because equals is called on it. "topic" and "like_topic"
            // hide the reply label, while "reply" and "like_reply" show it. Any other type changes
            // neither the reply label's visibility nor the action label's text, so a recycled row
            // keeps those from an earlier post.
            if (model.type.equals("topic")) {
                holder.replyLabel.setVisibility(View.GONE);
                holder.actionLabel.setText(ElmeTiaCore.getContext().getResources()
                        .getString(StringIds.actionTopic));
            } else if (model.type.equals("reply")) {
                holder.replyLabel.setVisibility(View.VISIBLE);
                holder.actionLabel.setText(ElmeTiaCore.getContext().getResources()
                        .getString(StringIds.actionReply));
                // With no reply object the label is set to the unavailable text again, the same
                // text the check above already chose for it.
                if (model.reply == null) {
                    holder.replyLabel.setText(ElmeTiaCore.getContext().getResources()
                            .getString(StringIds.contentUnavailable));
                }
            } else if (model.type.equals("like_topic")) {
                holder.replyLabel.setVisibility(View.GONE);
                holder.actionLabel.setText(ElmeTiaCore.getContext().getResources()
                        .getString(StringIds.actionLike));
            } else if (model.type.equals("like_reply")) {
                holder.replyLabel.setVisibility(View.VISIBLE);
                if (model.reply == null) {
                    holder.replyLabel.setText(ElmeTiaCore.getContext().getResources()
                            .getString(StringIds.contentUnavailable));
                }
                holder.actionLabel.setText(ElmeTiaCore.getContext().getResources()
                        .getString(StringIds.actionLike));
            }
        }

    }

    /**
     * 添加帖子的点击事件
     */
    private void setupListeners(final ViewHolder holder) {
        if (holder != null) {
            holder.avatar.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The actor is read when the avatar is tapped, not when the row is bound.
                    final User userModel = model.actor;
                    notifyAction(0, userModel);
                }
            });

            // The same lazily created listener is reused on every bind, while the touch listener
            // is new each time.
            holder.root.setOnClickListener(getMoreClickListener());
            holder.root.setOnTouchListener(new ButtonTouchListener());
        }
    }

    @Override
    public ItemModel getModel() {
        return model;
    }

    private View.OnClickListener getMoreClickListener() {
        // One listener per cell; it sends action 1 with model.topic, which is null for entries
        // without a topic.
        if (moreClickListener == null) {
            moreClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    notifyAction(1, model.topic);
                }

            };
        }
        return moreClickListener;
    }

    @Override
    public void release() {

        moreClickListener = null;

        // Each loader is released before its reference is dropped, and the null checks let a
        // second release call pass over them.
        if (avatarLoader != null) {
            avatarLoader.release();
            avatarLoader = null;
        }

        if (imageLoader != null) {
            imageLoader.release();
            imageLoader = null;
        }

        listener = null;

        model = null;
        // Clearing the statics affects every PostCell. countFormat is loaded again when a new
        // PostCell is constructed or when a row is bound.
        countFormat = null;
        lastLabel = null;
        lastLabel = null;

        super.release();
    }

}
