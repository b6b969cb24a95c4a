/*
 * Displays one user's avatar in a row. It loads the head URL through a DefaultIconImage backed by
 * the shared icon cache and falls back to the default avatar resource. The view holder keeps only
 * the image view, and getView rebinds it on every call.
 */
package com.elmetia.cell;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.forum.User;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;

public class ImageCell extends ListItem {

    protected User model;

    public ImageCell(User model) {
        this.model = model;
        ImageLoader.initialize();
        resource = new DefaultIconImage(this, ImageLoader.getIconCache());
        resource.setPlaceholderResId(DrawableIds.defaultAvatar);
    }

    @Override
    public ItemModel getModel() {
        return model;
    }

    static class ViewHolder {
        ImageView avatar;
    }

    @Override
    public View getView(View view, boolean isScrolling) {
        ViewHolder holder = null;
        // Reuse casts the tag without a type check, so a recycled view must carry this class's
        // ViewHolder or the cast throws ClassCastException.
        if (view == null) {
            Context mContext = ElmeTiaCore.getContext();
            view = LayoutInflater.from(mContext).inflate(
                    LayoutIds.avatarItem, null);
            holder = createHolder(view);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        loadImage(holder, isScrolling);
        setupListeners(holder);

        return view;
    }

    private ViewHolder createHolder(View view) {
        ViewHolder holder = new ViewHolder();

        holder.avatar = (ImageView) view
                .findViewById(ViewIds.avatarImage);

        return holder;
    }

    private void loadImage(final ViewHolder viewHolder, boolean isScrolling) {
        if (model != null && viewHolder != null) {
            if (!TextUtils.isEmpty(model.headUrl)) {
                // The last argument is false while the list scrolls; the avatar is requested
                // through buildSizedUrl with 60 by 60.
                resource.loadImage(
                        DefaultIconImage.buildSizedUrl(model.headUrl, 60, 60),
                        viewHolder.avatar, !isScrolling);
            } else {
                // Setting the resource explicitly replaces whatever image a recycled view still
                // shows.
                viewHolder.avatar.setImageResource(DrawableIds.defaultAvatar);
            }
        }
    }

    private void setupListeners(final ViewHolder viewHolder) {

    }

    @Override
    public void release() {
        // Once model is null, loadImage's guard skips binding for any later getView on this cell.
        model = null;
        super.release();
    }

}
