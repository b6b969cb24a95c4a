/*
 * Shows a User as a tappable list row with nickname and avatar. getView inflates the row only for
 * a fresh view and caches a ViewHolder whose root is the row itself. It then binds the nickname
 * and avatar and sets one lazily built click listener on the root, which reports action 1 with the
 * user. The avatar comes through an icon-cache loader with the default avatar as placeholder, or
 * is set straight to that drawable when headUrl is empty. release drops the model before
 * ListItem's release.
 */
package com.elmetia.cell;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.User;
import com.elmetia.image.ImageLoader;
import com.elmetia.login.KTLoginManager;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;

public class ProfileItem extends ListItem {

    private User model;

    /**
     * Built on first use by getClickListener and then reused, so rebinding a row never allocates a
     * new listener.
     */
    private View.OnClickListener clickListener;

    public ProfileItem(ViewActionListener viewActionListener, User user) {
        this.setListener(viewActionListener);
        this.model = user;
        ImageLoader.initialize();
        this.resource = new DefaultIconImage(this, ImageLoader.getIconCache());
        this.resource.setPlaceholderResId(DrawableIds.default_avatar);
    }

    @Override
    public ItemModel getModel() {
        return this.model;
    }

    /**
     * Not static, so each holder keeps a reference to the ProfileItem that created it.
     */
    class ViewHolder {
        View root;
        ImageView image;
        ImageView avatar;
        TextView nickname;
        TextView infoText;
        TextView detailText;
        TextView extraText;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            Context context = ElmeTiaCore.getContext();
            convertView = LayoutInflater.from(context).inflate(LayoutIds.profile_item, null);
            viewHolder = createViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        this.bindData(viewHolder, isScrolling);

        this.bindClickListeners(viewHolder);

        return convertView;
    }

    private ViewHolder createViewHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        // The root is kept so bindClickListeners can attach the row-wide listener without another
        // lookup.
        viewHolder.root = convertView;
        viewHolder.image = (ImageView) convertView.findViewById(ViewIds.profile_image);
        viewHolder.avatar = (ImageView) convertView.findViewById(ViewIds.profile_avatar);
        viewHolder.nickname = (TextView) convertView.findViewById(ViewIds.profile_nickname);
        viewHolder.infoText = (TextView) convertView.findViewById(ViewIds.profile_info);
        viewHolder.detailText = (TextView) convertView.findViewById(ViewIds.profile_detail);
        viewHolder.extraText = (TextView) convertView.findViewById(ViewIds.profile_extra);
        return viewHolder;
    }

    private void bindData(ViewHolder viewHolder, boolean isScrolling) {
        // A null model returns before any view is set, so a recycled view keeps its previous
        // nickname and avatar.
        if (this.model == null)
            return;

        viewHolder.nickname.setText(model.nickname);
        if (KTLoginManager.getLoginUser() != null) {
            KTLoginManager.getLoginUser().getId();
            model.getId();
        }
        if (!TextUtils.isEmpty(model.headUrl)) {
            this.resource
                    .loadImage(DefaultIconImage.buildSizedUrl(this.model.headUrl, 60, 60), viewHolder.avatar, !isScrolling);
        } else {
            viewHolder.avatar.setImageResource(DrawableIds.default_avatar);
        }

    }

    private void bindClickListeners(ViewHolder viewHolder) {
        viewHolder.root.setOnClickListener(this.getClickListener());
    }

    private View.OnClickListener getClickListener() {
        if (this.clickListener == null) {
            this.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The model is read at tap time, so the listener reports the item's current
                    // user.
                    ProfileItem.this.notifyAction(1, ProfileItem.this.model);
                }
            };
        }
        return this.clickListener;
    }

    @Override
    public void release() {
        model = null;
        super.release();
    }
}
