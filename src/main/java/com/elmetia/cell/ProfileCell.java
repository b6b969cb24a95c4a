/*
 * Shows a friend request row with the requester's avatar and name, a fixed info text, and a more
 * button that a long press swaps for a delete button. The delete state lives in the static
 * deleteMode, which every ProfileCell reads. A long press toggles it along with one row's buttons,
 * a row click clears it and rebinds the list through closeMenu, and getView clears it after each
 * bind. Taps become actions: 1 for more, 2 for delete with the request, and 3 for the avatar with
 * the requester.
 */
package com.elmetia.cell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.FriendRequest;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.ToolUtils;
import com.elmetia.widget.ButtonTouchListener;

public class ProfileCell extends ListItem {

    protected FriendRequest model;

    public ProfileCell(FriendRequest model, ViewActionListener listener) {
        setListener(listener);
        this.model = model;

        ImageLoader.initialize();
        resource = new DefaultIconImage(this, ImageLoader.getIconCache());
        resource.setPlaceholderResId(DrawableIds.defaultAvatar);
    }

    static class ViewHolder {
        ImageView avatar;
        TextView nameText;
        TextView infoText;
        TextView deleteButton;
        TextView moreButton;
    }

    /**
     * Rebinds all rows through the adapter, which closes their open menus (deleteMode is off).
     */
    public void closeMenu() {
        getListAdapter().refresh();
    }

    @Override
    public View getView(View view, boolean isScrolling) {
        ViewHolder holder = null;
        // Reuse casts the tag without a type check, so a recycled view must carry this class's
        // ViewHolder or the cast throws ClassCastException.
        if (view == null) {
            Context mContext = ElmeTiaCore.getContext();
            view = LayoutInflater.from(mContext).inflate(
                    LayoutIds.friendRequestItem, null);
            holder = createHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        loadImage(holder, isScrolling);
        // setupListeners reads deleteMode before the reset at the end of getView. So during a
        // rebind only a row bound while the flag is still true shows the delete button, and every
        // row bound after it in the same pass sees false.
        setupListeners(holder);
        // A final copy so the long-click listener can reach this row's buttons.
        final ViewHolder myHolder = holder;
        // 长按切换删除按钮
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // When the flag is already set, the press only restores this row's more button;
                // other rows keep whatever buttons they show until they are bound again.
                if(deleteMode){
                    deleteMode = false;
                    myHolder.moreButton.setVisibility(View.VISIBLE);
                    myHolder.deleteButton.setVisibility(View.GONE);
                }else{
                    // v is this row's view, whose tag is myHolder, so this call and the two lines
                    // after it set the same buttons.
                    setDeleteButtonVisible(v, true);
                    deleteMode = true;
                    myHolder.deleteButton.setVisibility(View.VISIBLE);
                    myHolder.moreButton.setVisibility(View.GONE);
                }
                // Returning true consumes the long press so the row's click listener does not also
                // run.
                return true;
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before the refresh so every rebound row shows the more
                // button.
                deleteMode = false;
                closeMenu();
            }
        });
        deleteMode = false;
        return view;
    }
    /**
     * With a null view it inflates and tags a new row and sets its buttons, but that row is not
     * returned. A non-null view must carry this class's ViewHolder, or the cast throws.
     */
    public void setDeleteButtonVisible(View v, boolean isShowDeleteButton){
        ViewHolder holder = null;
        if (v == null) {
            Context mContext = ElmeTiaCore.getContext();
            v = LayoutInflater.from(mContext).inflate(
                    LayoutIds.friendRequestItem, null);
            holder = createHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        holder.deleteButton.setVisibility(isShowDeleteButton ? View.VISIBLE : View.GONE);
        holder.moreButton.setVisibility(isShowDeleteButton ? View.GONE : View.VISIBLE);

    }

    /**
     * Static, so one long press changes the state that the next bind of any ProfileCell reads.
     */
    private static boolean deleteMode = false;

    private ViewHolder createHolder(View view) {
        ViewHolder holder = new ViewHolder();

        holder.avatar = (ImageView) view
                .findViewById(ViewIds.friendAvatar);
        holder.nameText = (TextView) view
                .findViewById(ViewIds.friendName);
        holder.infoText = (TextView) view
                .findViewById(ViewIds.friendInfo);
        holder.moreButton = (TextView) view
                .findViewById(ViewIds.moreButton);
        holder.deleteButton = (TextView) view
                .findViewById(ViewIds.deleteButton);

        return holder;
    }

    private void loadImage(ViewHolder viewHolder, boolean isScrolling) {
        if (model != null && viewHolder != null) {
            // A null user or a blank head URL both fall back to the default avatar; a null user
            // also shows an empty name.
            if (model.user != null
                    && !ToolUtils.isBlank(model.user.headUrl)) {
                resource.loadImage(
                        DefaultIconImage.buildSizedUrl(model.user.headUrl, 60,
                                60), viewHolder.avatar, !isScrolling);
            } else {
                viewHolder.avatar.setImageResource(DrawableIds.defaultAvatar);
            }
            viewHolder.nameText.setText(model.user != null ? model.user.nickname : "");
            viewHolder.infoText.setText(StringIds.friendRequestInfo);
            ElmeTiaCore.getContext();

        }
    }

    private void setupListeners(final ViewHolder viewHolder) {
        if(!deleteMode){
            viewHolder.moreButton.setVisibility(View.VISIBLE);
            viewHolder.deleteButton.setVisibility(View.GONE);
        }else {
            viewHolder.moreButton.setVisibility(View.GONE);
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
        }
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before action 2 is sent so that the next bind shows the more
                // button again.
                deleteMode = false;
                notifyAction(2, model);
            }
        });

        viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                notifyAction(1, model);
            }
        });

        viewHolder.moreButton.setOnTouchListener(new ButtonTouchListener());

        viewHolder.avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // model.user may be null here, since loadImage accepts a request without a user.
                notifyAction(3, model.user);
            }
        });

    }

    @Override
    public ItemModel getModel() {
        return model;
    }

    @Override
    public void release() {
        model = null;
        super.release();
    }

}
