/*
 * Renders a single user as a row that shows only an avatar, and reports a tap on the avatar as
 * action 0 with the user. getView inflates the row the first time, or reuses a passed-in row and
 * treats its tag as the holder. It then calls bindHolder to load the avatar and bindClickListener
 * to attach the one cached listener. The constructor builds the avatar loader with the default
 * avatar as its placeholder.
 */
package com.elmetia.cell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.User;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;

public class UserCell extends ListItem {

    private User model;

    private View.OnClickListener clickListener;

    public UserCell(ViewActionListener listener, User model) {
        this.setListener(listener);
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
        View root;
        ImageView avatarView;
    }

    @Override
    public View getView(View mView, boolean isScrolling) {
        ViewHolder holder;
        // Any non-null recycled view is assumed to carry this class's ViewHolder as its tag. The
        // tag type is not checked before the cast.
        if (mView == null) {
            Context mContext = ElmeTiaCore.getContext();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            mView = inflater.inflate(LayoutIds.userItem, null);
            holder = createViewHolder(mView);
            mView.setTag(holder);
        } else {
            holder = (ViewHolder) mView.getTag();
        }
        bindHolder(holder, isScrolling);
        bindClickListener(holder);
        return mView;
    }

    private ViewHolder createViewHolder(View view) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.root = view;
        viewHolder.avatarView = (ImageView) view.findViewById(ViewIds.userAvatar);
        return viewHolder;
    }

    private void bindHolder(ViewHolder viewHolder, boolean isScrolling) {
        if (model != null) {
            // A non-empty headUrl loads its 60 by 60 variant, with the negated isScrolling flag as
            // the loader's third argument.
            if (!TextUtils.isEmpty(model.headUrl)) {
                resource.loadImage(DefaultIconImage.buildSizedUrl(model.headUrl, 60, 60), viewHolder.avatarView, !isScrolling);
            } else {
                Context mContext = ElmeTiaCore.getContext();
                // With no URL, the default avatar drawable is shown square, without the circle
                // crop FriendCell applies. The cast requires that resource to be a bitmap
                // drawable.
                Drawable defaultdrawable = mContext.getResources().getDrawable(DrawableIds.defaultAvatar);
                BitmapDrawable bd = (BitmapDrawable) defaultdrawable;
                Bitmap bm = bd.getBitmap();
                viewHolder.avatarView.setImageBitmap(bm);
            }

        }

    }

    private void bindClickListener(final ViewHolder viewHolder) {
        viewHolder.avatarView.setOnClickListener(createClickListener());
    }

    private View.OnClickListener createClickListener() {
        // Built once per cell and reused on every bind. It reads model at tap time, so after
        // release it reports null.
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyAction(0, model);
                }
            };
        }
        return clickListener;
    }

    @Override
    public void release() {
        model = null;
        super.release();
    }
}
