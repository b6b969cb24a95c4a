/*
 * Shows a Topic as a cell with a picture, the creator's avatar and the text, laid out for a parent
 * passed in at construction. Two loaders share the work: pictures go through the picture cache
 * with no placeholder, and avatars go through the icon cache with the default avatar as
 * placeholder. getView inflates against the parent for a fresh view and caches a ViewHolder in the
 * tag. On every call it binds data and attaches the avatar click handler. release frees both
 * loaders and drops the model and the parent.
 */
package com.elmetia.cell;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.Topic;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.widget.HorizontalListView;

public class HorizontalItem extends ListItem {

    private Topic model;
    private int itemWidth;
    private DefaultIconImage pictureLoader;
    private DefaultIconImage avatarLoader;
    private ViewGroup parentView;

    public HorizontalItem(Topic model, ViewActionListener viewActionListener, ViewGroup parentView) {
        this.setListener(viewActionListener);
        this.model = model;
        this.parentView = parentView;
        // width of one of three items side by side in the parent
        this.itemWidth = (parentView.getWidth() - 4 * 4) / 3;

        ImageLoader.initialize();
        this.avatarLoader = new DefaultIconImage(this, ImageLoader.getIconCache());
        this.avatarLoader.setPlaceholderResId(DrawableIds.default_avatar);

        ImageLoader.initialize();
        this.pictureLoader = new DefaultIconImage(this, ImageLoader.getPictureCache());
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {

        HorizontalItem.ViewHolder viewHolder;

        if (convertView == null) {
            Context context = ElmeTiaCore.getContext();
            // Passing the parent with attachToRoot false lets the inflater build layout params for
            // the parent's type without adding the view to it.
            convertView = LayoutInflater.from(context).inflate(LayoutIds.horizontal_item, this.parentView, false);

            viewHolder = new ViewHolder();
            viewHolder.image = (ImageView) convertView.findViewById(ViewIds.horizontal_image);
            viewHolder.avatar = (ImageView) convertView.findViewById(ViewIds.horizontal_avatar);
            viewHolder.content = (TextView) convertView.findViewById(ViewIds.horizontal_content);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HorizontalItem.ViewHolder) convertView.getTag();
        }

        this.bindData(viewHolder, isScrolling);

        this.bindClickListeners(viewHolder);

        return convertView;
    }

    private void bindData(HorizontalItem.ViewHolder viewHolder, boolean isScrolling) {
        if (this.model == null)
            return;

        // With a null or empty picture URL the image view is not touched.
        if (this.model.url != null && !"".equals(this.model.url)) {
            this.pictureLoader.loadImage(DefaultIconImage.buildSizedUrl(this.model.url, 240, 240),
                    viewHolder.image, !isScrolling);
        }
        // model.creator must be non-null here; only its headUrl may be empty, and an empty headUrl
        // shows the default avatar.
        if (!TextUtils.isEmpty(this.model.creator.headUrl)) {
            this.avatarLoader.loadImage(DefaultIconImage.buildSizedUrl(this.model.creator.headUrl,
                    60, 60), viewHolder.avatar, !isScrolling);
        } else {
            viewHolder.avatar.setImageResource(DrawableIds.default_avatar);
        }
        viewHolder.content.setText(model.content);

    }

    private void bindClickListeners(HorizontalItem.ViewHolder viewHolder) {

        viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static intercepting flag on HorizontalListView is cleared before the action
                // is sent. The payload is the creator, read from the model at click time.
                HorizontalListView.setIntercepting(false);
                HorizontalItem.this.notifyAction(1001, HorizontalItem.this.model.creator);
            }
        });
    }

    static class ViewHolder {
        public ImageView image;
        public ImageView avatar;
        public TextView content;
    }

    @Override
    public ItemModel getModel() {
        return this.model;
    }

    @Override
    public void release() {
        model = null;
        // Each loader is released once and then nulled, so a second release call skips it.
        if (avatarLoader != null) {
            avatarLoader.release();
            avatarLoader = null;
        }
        if (pictureLoader != null) {
            pictureLoader.release();
            pictureLoader = null;
        }
        parentView = null;
        super.release();
    }
}
