/*
 * Shows a GameInfo as a list row with one image. The icon comes through an icon-cache loader whose
 * displayed bitmaps get rounded corners; when the model has no URL, the default icon is set
 * instead. getView inflates the layout only for a fresh view, keeps a ViewHolder in the view's tag
 * and reads it back for recycled views, then binds the image. release clears the model before
 * ListItem's own release runs.
 */
package com.elmetia.cell;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.forum.GameInfo;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;

public class AvatarItem extends ListItem {

    protected GameInfo model;

    public AvatarItem(GameInfo gameInfo) {
        this.model = gameInfo;
        ImageLoader.initialize();
        // Every bitmap this loader displays is rounded with a corner radius of 7.0 before the base
        // showBitmap puts it in the view.
        this.resource = new DefaultIconImage(this, ImageLoader.getIconCache()) {
            @Override
            protected void showBitmap(View imageView, Bitmap res) {
                Bitmap bt = BitmapUtil.getRoundedCornerBitmap(res, 7.0F);
                super.showBitmap(imageView, bt);
            }
        };
        // The placeholder is the same drawable bindData sets directly when the icon URL is null or
        // empty, so both cases look alike.
        this.resource.setPlaceholderResId(DrawableIds.default_icon);
    }

    @Override
    public ItemModel getModel() {
        return this.model;
    }

    static class ViewHolder {
        ImageView image;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            Context context = ElmeTiaCore.getContext();
            convertView = LayoutInflater.from(context).inflate(LayoutIds.avatar_item, null);
            viewHolder = createViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else {
            // A recycled view must carry a ViewHolder from this class in its tag; any other tag
            // makes this cast throw ClassCastException.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        this.bindData(viewHolder, isScrolling);

        this.bindClickListeners(viewHolder);

        return convertView;
    }

    private ViewHolder createViewHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.image = (ImageView) convertView.findViewById(ViewIds.avatar_image);
        return viewHolder;
    }

    private void bindData(ViewHolder viewHolder, boolean isScrolling) {
        // A missing model or holder leaves the image view untouched; a missing icon URL shows the
        // placeholder.
        if (this.model == null || viewHolder == null)
            return;
        if (model.getIconUrl() == null || "".equals(model.getIconUrl())) {
            viewHolder.image.setImageResource(DrawableIds.default_icon);
            return;
        }

        // The URL goes through buildSizedUrl with 60 by 60; the last argument is false while the
        // list is scrolling.
        this.resource
                .loadImage(DefaultIconImage.buildSizedUrl(this.model.getIconUrl(), 60, 60), viewHolder.image, !isScrolling);
    }

    private void bindClickListeners(final ViewHolder viewHolder) {

    }

    @Override
    public void release() {
        model = null;
        super.release();
    }
}
