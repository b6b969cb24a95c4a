/*
 * Renders a friend row with avatar and nickname, and turns a tap on the row into an analytics
 * event plus action 1 carrying the user. getView reuses a view only when its tag is this class's
 * ViewHolder. loadImage then fills the avatar and name, and setupListeners attaches a new click
 * listener on each bind. The touch listener on the root is added only once, when the holder is
 * created.
 */
package com.elmetia.cell;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.analytics.Analytics;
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

public class FriendCell2 extends ListItem {
    protected User model;

    public FriendCell2(ViewActionListener listener, User model) {
        setListener(listener);
        this.model = model;

        ImageLoader.initialize();
        resource = new DefaultIconImage(this, ImageLoader.getIconCache());
        resource.setPlaceholderResId(DrawableIds.defaultAvatar);
    }

    @Override
    public ItemModel getModel() {
        // Returns null even though a user is held, so callers asking this row for its model get
        // nothing; the user reaches the listener only through the click action.
        return null;
    }

    static class ViewHolder {
        View root;
        ImageView avatar;
        TextView nameText;
    }

    @Override
    public View getView(View view, boolean isScrolling) {
        ViewHolder holder = null;
        // Reuse happens only when the tag is this class's ViewHolder. Any other holder, or no
        // tag, forces a fresh inflation.
        if (view == null || view.getTag() == null
                || !ViewHolder.class.equals(view
                .getTag().getClass())) {
            Context mContext = ElmeTiaCore.getContext();
            view = LayoutInflater.from(mContext).inflate(
                    LayoutIds.friendItem, null);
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
                .findViewById(ViewIds.friendAvatar);
        holder.nameText = (TextView) view
                .findViewById(ViewIds.friendName);
        holder.root = view;
        // Attached once per inflated view; the click listener, by contrast, is replaced on every
        // bind in setupListeners.
        holder.root.setOnTouchListener(new ButtonTouchListener());
        return holder;
    }

    private void loadImage(ViewHolder viewHolder, boolean isScrolling) {
        if (model != null && viewHolder != null) {
            // The last argument is false while the list scrolls; 60 by 60 is passed to
            // buildSizedUrl for the avatar size.
            if (!TextUtils.isEmpty(model.headUrl)) {
                resource.loadImage(
                        DefaultIconImage.buildSizedUrl(model.headUrl, 60, 60),
                        viewHolder.avatar, !isScrolling);
            } else {
                // Setting the default explicitly replaces any picture a recycled view still shows
                // from another friend.
                viewHolder.avatar.setImageResource(DrawableIds.defaultAvatar);
            }
            // The nickname is set only inside the null guard, so with a null model, as after
            // release, a recycled row keeps its old name.
            viewHolder.nameText.setText(model.nickname);
        }
    }

    private void setupListeners(ViewHolder viewHolder) {
        // The listener reads model when tapped, not when bound, so it reports whatever user this
        // cell holds at that moment.
        viewHolder.root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The event is logged with a null parameter map before action 1 goes out with the
                // user.
                Analytics.logEvent(ElmeTiaCore.getContext(),
                        "elmetia_community_friend_detail",null);
                notifyAction(1, model);
            }
        });

    }

    @Override
    public void release() {
        model = null;
        super.release();
    }
}
