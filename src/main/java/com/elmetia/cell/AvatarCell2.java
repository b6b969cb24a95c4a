/*
 * Shows one user's avatar as a circular image in a list row. The constructor wraps the shared icon
 * cache in a DefaultIconImage whose showBitmap crops each loaded bitmap to a circle. getView
 * inflates or reuses the row. loadImage then either hands the head URL to that loader or draws a
 * bordered circle from the default drawable itself. release drops the user before the base class
 * releases the rest.
 */
package com.elmetia.cell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.forum.User;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;

public class AvatarCell2 extends ListItem {

    protected User model;

    public AvatarCell2(User model) {
        this.model = model;
        // ImageLoader.initialize runs before getIconCache so that the cache handed to the loader
        // is set up.
        ImageLoader.initialize();
        resource = new DefaultIconImage(this, ImageLoader.getIconCache()) {

            @Override
            protected void showBitmap(View view, Bitmap bitmap) {
                // Each bitmap this loader shows is cropped to a circle before the base class
                // displays it, so loaded avatars match the round placeholder set below.
                Bitmap bt = BitmapUtil.createCircleBitmap(bitmap);
                super.showBitmap(view, bt);
            }

        };
        resource.setPlaceholderResId(DrawableIds.defaultAvatarRound);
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
        // ViewHolder; any other tag makes the cast throw ClassCastException.
        if (view == null) {
            Context mContext = ElmeTiaCore.getContext();
            view = LayoutInflater.from(mContext).inflate(
                    LayoutIds.roundAvatarItem, null);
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
                // The sized URL is built with 60 by 60, and the last argument is false while the
                // list is scrolling.
                resource.loadImage(
                        DefaultIconImage.buildSizedUrl(model.headUrl, 60, 60),
                        viewHolder.avatar, !isScrolling);
            } else {
                Context mContext = ElmeTiaCore.getContext();
                Drawable defaultdrawable = mContext.getResources().getDrawable(DrawableIds.defaultAvatar);
                // The default avatar must be a BitmapDrawable; any other drawable type makes this
                // cast throw ClassCastException.
                BitmapDrawable bd = (BitmapDrawable) defaultdrawable;
                Bitmap bm = bd.getBitmap();
                // The circle is built again on every bind that has no URL, with a border of 2 in
                // white, whereas the loader path above crops without a border.
                Bitmap bitmap = BitmapUtil.createCircleBitmapWithBorder(bm, 2, Color.WHITE);
                viewHolder.avatar.setImageBitmap(bitmap);
            }
        }
    }

    private void setupListeners(final ViewHolder viewHolder) {

    }

    @Override
    public void release() {
        model = null;
        super.release();
    }

}
