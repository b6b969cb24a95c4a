/*
 * Renders one user as a friend row with a circular avatar, the nickname and a gender badge, and
 * reports avatar and row taps to the listener. getView inflates or reuses a row, bindHolder fills
 * it from the User, and bindClickListeners attaches the taps. The constructor sets up the avatar
 * loader in the inherited resource field, and its showBitmap override crops each loaded bitmap to
 * a circle before showing it. release drops the model, so a later bind leaves the row's views
 * untouched.
 */
package com.elmetia.cell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapUtil;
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
import com.elmetia.widget.ButtonTouchListener;

public class FriendCell extends ListItem {

    protected User model;

    public FriendCell(ViewActionListener listener, User model) {
        this.setListener(listener);
        this.model = model;
        // The loader is built only while resource is still null, so a value already held there is
        // kept.
        if (resource == null) {

            ImageLoader.initialize();
            resource = new DefaultIconImage(this, ImageLoader.getIconCache()) {
                @Override
                protected void showBitmap(View view, Bitmap bitmap) {
                    // A null bitmap skips the crop and is passed unchanged to the base showBitmap.
                    if (bitmap != null) {
                        bitmap = BitmapUtil.createCircleBitmap(bitmap);
                    }
                    super.showBitmap(view, bitmap);
                }
            };
            resource.setPlaceholderResId(DrawableIds.defaultAvatar);
        }
    }

    @Override
    public ItemModel getModel() {
        return null;
    }

    static class ViewHolder {
        LinearLayout touchLayout;
        ImageView avatarView;
        ImageView badgeView;
        TextView nameView;
    }

    @Override
    public View getView(View view, boolean isScrolling) {
        ViewHolder holder;
        // A recycled row with no holder or another class's holder is inflated afresh rather than cast.
        if (view == null || view.getTag() == null || !ViewHolder.class.equals(view.getTag().getClass())) {
            Context mContext = ElmeTiaCore.getContext();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(LayoutIds.friendItem, null);
            holder = createViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        bindHolder(holder, isScrolling);
        bindClickListeners(holder);
        return view;
    }

    private ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.avatarView = (ImageView) view.findViewById(ViewIds.friendAvatar);
        holder.badgeView = (ImageView) view.findViewById(ViewIds.friendGenderBadge);
        holder.nameView = (TextView) view.findViewById(ViewIds.friendName);
        holder.touchLayout = (LinearLayout) view.findViewById(ViewIds.friendTouchLayout);
        // The press feedback is attached once per inflated row, because the holder is created only
        // on inflation.
        holder.touchLayout.setOnTouchListener(new ButtonTouchListener());
        return holder;
    }

    private void bindHolder(ViewHolder viewHolder, boolean isScrolling) {
        if (model != null && viewHolder != null) {
            // A non-empty headUrl is fetched as a 60 by 60 variant through the circle-cropping
            // loader, with the negated isScrolling flag as the loader's third argument.
            if (!TextUtils.isEmpty(model.headUrl)) {
                resource.loadImage(DefaultIconImage.buildSizedUrl(model.headUrl, 60, 60), viewHolder.avatarView, !isScrolling);
            } else {
                // With no URL, the default avatar resource is decoded and cropped here, so it
                // matches the circular look of loaded avatars.
                Bitmap bmp = BitmapFactory.decodeResource(ElmeTiaCore.getContext().getResources(), DrawableIds.defaultAvatar);
                bmp = BitmapUtil.createCircleBitmap(bmp);
                viewHolder.avatarView.setImageBitmap(bmp);
            }
            viewHolder.nameView.setText(model.nickname);
            // Gender 2 shows the female icon and 1 the male icon. Any other value sets resource 0,
            // which clears the badge so a recycled row does not keep a previous user's icon.
            if(model.gender == 2){
                viewHolder.badgeView.setImageResource(DrawableIds.genderFemaleIcon);
            }else if(model.gender == 1){
                viewHolder.badgeView.setImageResource(DrawableIds.genderMaleIcon);
            }else{
                viewHolder.badgeView.setImageResource(0);
            }
        }

    }

    private void bindClickListeners(ViewHolder viewHolder) {

        // New listeners are created on every getView call. Each reads the model field when tapped,
        // so it reports the user bound at that moment. The avatar sends action 1 and the whole row
        // sends action 2.
        viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyAction(1, model);
            }
        });
        viewHolder.touchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyAction(2, model);
            }
        });
    }

    @Override
    public void release() {
        this.model = null;
        super.release();
    }
}
