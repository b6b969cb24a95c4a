/*
 * Renders a forum topic row: the topic text, who wrote the last reply, a reply info area, a new
 * badge for logged-in users and up to five thumbnails of the last reply's images. The constructor
 * creates one image loader and one click listener slot for each reply image. getView then inflates
 * or reuses the row, bindHolder fills it, and bindClickListeners wires the thumbnail and row taps.
 * A thumbnail tap opens the unsized image URL, and a row tap reports the topic as action 1.
 * release frees the per-image loaders before the base release.
 */
package com.elmetia.cell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.MessageStatusManager;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.TopicWithReply;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.ToolUtils;
import com.elmetia.widget.NoClickStateImageView;

public class TopicCell extends ListItem {
    /**
     * Holds one loader per last-reply image, index-aligned with lastReply.images. It is null when
     * the reply or its image list is absent.
     */
    private DefaultIconImage[] imageLoaders;
    /**
     * Threshold compared against the topic's modifyTime to decide whether the new badge shows.
     */
    private long lastQueryTime;
    private boolean isLoginUser;

    private TopicWithReply model;
    /**
     * Lazily filled cache with the same length as imageLoaders, so each thumbnail index gets one
     * listener object for the cell's lifetime.
     */
    private View.OnClickListener[] imageClickListeners;
    private View.OnClickListener rootClickListener;

    /**
     * model must be non-null, because its lastReply is read directly here.
     */
    public TopicCell(TopicWithReply model, ViewActionListener listener, long lastQueryTime, boolean isLoginUser) {
        this.lastQueryTime = lastQueryTime;
        this.isLoginUser = isLoginUser;
        this.model = model;
        this.setListener(listener);
        ImageLoader.initialize();
        resource = new DefaultIconImage(this, ImageLoader.getIconCache());
        resource.setPlaceholderResId(DrawableIds.defaultAvatar);
        if (model.lastReply != null && model.lastReply.images != null) {
            int len = model.lastReply.images.size();
            imageLoaders = new DefaultIconImage[len];
            imageClickListeners = new View.OnClickListener[len];
            for (int i = 0; i < len; i++) {
                // Each image gets its own loader instance rather than sharing resource.
                imageLoaders[i] = new DefaultIconImage(this, ImageLoader.getIconCache());
            }
        }
    }

    @Override
    public View getView(View mView, boolean isScrolling) {
        ViewHolder holder;
        // A recycled row whose tag holds no holder or another class's holder is inflated afresh
        // rather than cast to this holder.
        if (mView == null || mView.getTag() == null || !ViewHolder.class.equals(mView.getTag().getClass())) {
            Context mContext = ElmeTiaCore.getContext();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            mView = inflater.inflate(LayoutIds.topicItem, null);
            holder = createViewHolder(mView);
            mView.setTag(holder);
        } else {
            holder = (ViewHolder) mView.getTag();
        }
        bindHolder(holder, isScrolling);
        bindClickListeners(holder);
        return mView;
    }

    static class ViewHolder {
        View root;
        LinearLayout infoLayout;
        ImageView statusIcon;
        TextView titleView;
        TextView subtitleView;
        ViewGroup imageContainer;
        ImageView[] imageViews;
        ImageView newBadge;
    }

    private ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.root = view;
        Context mContext = ElmeTiaCore.getContext();
        holder.infoLayout = (LinearLayout) view.findViewById(ViewIds.topicInfoLayout);
        holder.newBadge = (ImageView) view.findViewById(ViewIds.topicNewBadge);
        holder.statusIcon = (ImageView) view.findViewById(ViewIds.topicStatusIcon);
        holder.titleView = (TextView) view.findViewById(ViewIds.topicTitle);
        holder.subtitleView = (TextView) view.findViewById(ViewIds.topicSubtitle);
        holder.imageContainer = (ViewGroup) view.findViewById(ViewIds.topicImageContainer);
        int size = mContext.getResources().getDimensionPixelSize(DimenIds.topicImageSize);
        // Exactly five image slots are always built. bindHolder fills at most the first five of
        // them.
        holder.imageViews = new ImageView[5];
        for (int i = 0; i < 5; i++) {
            // Each slot is a square of the configured image size.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            NoClickStateImageView imageview = new NoClickStateImageView(mContext);
            imageview.setBackgroundResource(DrawableIds.imageBackground);
            // The padding insets the image inside the background drawable set just above.
            int padding = mContext.getResources().getDimensionPixelSize(DimenIds.topicImagePadding);
            imageview.setPadding(padding, padding, padding, padding);
            imageview.setLayoutParams(lp);
            imageview.setScaleType(ImageView.ScaleType.FIT_XY);
            // Slots are appended in index order, so slot i is the i-th thumbnail shown in the
            // container.
            holder.imageContainer.addView(imageview);
            holder.imageViews[i] = imageview;
        }

        return holder;
    }

    private void bindHolder(ViewHolder holder, boolean isScrolling) {
        if (model != null) {
            // model.topic is read without a check, so a bound model must carry a topic.
            holder.titleView.setText(model.topic.content);
            // With no last reply, the subtitle visibility is left as it was, so a recycled row
            // keeps its previous subtitle state.
            if (model.lastReply != null) {
                if (model.lastReply.creator == null) {
                    holder.subtitleView.setVisibility(View.GONE);
                } else {
                    holder.subtitleView.setVisibility(View.VISIBLE);
                    // The string resource passes through ToolUtils.formatPlaceholders before
                    // String.format inserts the replier's nickname.
                    holder.subtitleView.setText(String.format(ToolUtils.formatPlaceholders(ElmeTiaCore.getContext().getString(StringIds.topicReplyFormat)), model.lastReply.creator.nickname));
                }
            }

            // The info area appears only when the topic has at least one reply. A count of zero
            // hides it.
            if (model.topic.replyCount > 0) {
                holder.infoLayout.setVisibility(View.VISIBLE);
            } else {
                holder.infoLayout.setVisibility(View.GONE);
            }

            if (isLoginUser) {
                // Both conditions must hold for the badge to show. For a user who is not logged
                // in, the badge visibility is not touched here.
                if (MessageStatusManager.hasNewMessage(8)) {
                    // the topic is new when it changed after the last query
                    long savedTime = lastQueryTime;
                    long modifyTime = model.topic.modifyTime;
                    // Only a strictly later time counts as new. With lastQueryTime 1000, a
                    // modifyTime of 1001 shows the badge, while 1000 hides it.
                    boolean isNewStatus = (modifyTime - savedTime > 0);
                    holder.newBadge.setVisibility(isNewStatus ? View.VISIBLE : View.GONE);
                } else {
                    holder.newBadge.setVisibility(View.GONE);
                }
            }


            // The count is capped at the five prebuilt slots. Seven reply images bind slots 0 to
            // 4. Two images bind slots 0 and 1 and hide slots 2 to 4. No loaders gives 0 and hides
            // the container.
            int len = imageLoaders == null ? 0 : Math.min(5, imageLoaders.length);
            if (len > 0) {
                holder.imageContainer.setVisibility(View.VISIBLE);
            } else {
                holder.imageContainer.setVisibility(View.GONE);
            }

            for (int i = 0; i < len; i++) {
                holder.imageViews[i].setVisibility(View.VISIBLE);
                // Thumbnails load a 60 by 60 variant of each URL, while the click listener opens
                // the unsized URL.
                imageLoaders[i].loadImage(DefaultIconImage.buildSizedUrl(model.lastReply.images.get(i), 60, 60), holder.imageViews[i], !isScrolling);
            }

            // Unused slots are hidden so a recycled row shows no thumbnails from the previous
            // topic.
            for (int i = len; i < 5; i++) {
                holder.imageViews[i].setVisibility(View.GONE);
            }

        }

    }

    private void bindClickListeners(final ViewHolder holder) {
        // Uses the same cap as bindHolder, so listeners go only on the slots that were filled.
        int len = imageLoaders == null ? 0 : Math.min(5, imageLoaders.length);
        for (int i = 0; i < len; i++) {
            holder.imageViews[i].setOnClickListener(createImageClickListener(holder, i));
        }
        holder.root.setOnClickListener(createRootClickListener());
    }

    private View.OnClickListener createImageClickListener(final ViewHolder holder, final int index) {
        // Created once per index and reused on later binds. The listener reads model at tap time,
        // so it shows the image at that index of the current last reply.
        if (imageClickListeners[index] == null) {
            imageClickListeners[index] = new View.OnClickListener() {
                @Override
                public void onClick(View v1) {
                    PageUtils.showImageData(null, null, model.lastReply.images.get(index));
                }
            };
        }
        return imageClickListeners[index];
    }

    @Override
    public ItemModel getModel() {
        return model;
    }

    private View.OnClickListener createRootClickListener() {
        // Built once per cell, it reports model.topic, not the whole model, as action 1.
        if (rootClickListener == null) {
            rootClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyAction(1, model.topic);
                }
            };
        }
        return rootClickListener;
    }

    @Override
    public void release() {
        // The loaders are released and dropped before the base release. With model null, a later
        // bindHolder leaves the row untouched.
        model = null;
        if (imageLoaders != null) {
            for (DefaultIconImage loader : imageLoaders) {
                loader.release();
            }
            imageLoaders = null;
        }
        super.release();
    }
}
