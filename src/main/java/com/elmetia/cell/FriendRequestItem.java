/*
 * Shows one phone contact as a list row with its label, its phone number and a single action
 * button whose text, background and text colour depend on the contact's level and selected flag.
 * getView inflates or reuses the row, fills it through bindData and attaches a click handler on
 * the action area. That handler reports action 0 or 1 to the listener given to the constructor.
 * onEvent code 2 replaces the contact and asks the owning adapter to redraw this row by its order
 * id, and release drops the contact.
 */
package com.elmetia.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.PhoneContact;
import com.elmetia.res.ids.ColorIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;

@SuppressLint("NewApi")
public class FriendRequestItem extends ListItem {

    public FriendRequestItem(ViewActionListener listener, PhoneContact item, boolean bSet) {
        setListener(listener);
        itemModel = item;
    }

    /**
     * Read by bindData and by the click handler at the moment each runs, so a contact swapped in
     * by onEvent code 2 is used from the next bind or click on.
     */
    public PhoneContact itemModel;

    public ItemModel getModel() {
        return itemModel;
    }

    static class FriendRequestViewHolder {
        TextView nameText;
        TextView detailText;
        TextView actionButton;
        View root;
        View actionView;
    }

    @SuppressLint("ResourceAsColor")
    public View getView(View convertView, boolean isScrolling) {
        FriendRequestViewHolder holder = null;
        View v = convertView;
        // Only a null convertView leads to inflation; any other view is taken as one of these
        // rows, and its tag is cast to FriendRequestViewHolder without the type check the chat
        // items make.
        if (v == null) {
            Context mContext = ElmeTiaCore.getContext();
            v = LayoutInflater.from(mContext).inflate(LayoutIds.cell_friend_request_item, null);
            holder = createViewHolder(v);

            v.setTag(holder);
        } else {
            holder = (FriendRequestViewHolder) v.getTag();
        }

        // Binding and the click handler are set on every call, so a recycled row shows this
        // contact rather than the one it last held.
        bindData(holder, isScrolling);

        bindClickListeners(holder);
        return v;
    }

    private void bindClickListeners(final FriendRequestViewHolder holder) {
        holder.actionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirrors the button states drawn by bindData: level 0, shown as the add button,
                // reports action 0, and any other level reports action 1 only while the contact is
                // not yet selected.
                if (itemModel.level == 0) {
                    notifyAction(0, itemModel);
                } else {
                    if (itemModel.selected) {
                        // 已经选择了，点击后不做任何上报
                    } else {
                        notifyAction(1, itemModel);
                    }
                }
            }
        });
    }

    private FriendRequestViewHolder createViewHolder(View v) {
        FriendRequestViewHolder holder = new FriendRequestViewHolder();
        holder.nameText = (TextView) v.findViewById(ViewIds.cell_friend_request_item_name);
        holder.detailText = (TextView) v.findViewById(ViewIds.cell_friend_request_item_detail);
        holder.actionButton = (TextView) v.findViewById(ViewIds.cell_friend_request_item_action_button);
        holder.actionView = v.findViewById(ViewIds.cell_friend_request_item_action);
        holder.root = v;
        return holder;
    }

    @SuppressLint("ResourceAsColor")
    private void bindData(FriendRequestViewHolder viewHolder, boolean isScrolling) {
        // With no contact or no holder, the row's views keep whatever they showed from their last
        // binding.
        if(itemModel == null || viewHolder == null) {
            return;
        }
        
        viewHolder.nameText.setText(itemModel.label);
        viewHolder.detailText.setText(itemModel.phoneNumber);

        // Three states: level 0 shows the add label and colours; a non-zero level shows the
        // invited look when selected and the invite look otherwise, both with the same text
        // colour.
        if (itemModel.level == 0) {
            viewHolder.actionButton.setText(ElmeTiaCore.getContext().getString(StringIds.friend_request_add));
            viewHolder.actionButton.setBackgroundDrawable(ElmeTiaCore.getContext().getResources().getDrawable(DrawableIds.friend_request_add_button_bg));
            viewHolder.actionButton.setTextColor(ElmeTiaCore.getContext().getResources().getColor(ColorIds.friend_request_add_button_text));
        } else {
            if (itemModel.selected) {
                viewHolder.actionButton.setText(ElmeTiaCore.getContext().getString(StringIds.friend_request_invited));
                viewHolder.actionButton.setBackgroundDrawable(ElmeTiaCore.getContext().getResources().getDrawable(DrawableIds.friend_request_invited_button_bg));
                viewHolder.actionButton.setTextColor(ElmeTiaCore.getContext().getResources().getColor(ColorIds.friend_request_button_text));
            } else {
                viewHolder.actionButton.setText(ElmeTiaCore.getContext().getString(StringIds.friend_request_invite));
                viewHolder.actionButton.setBackgroundDrawable(ElmeTiaCore.getContext().getResources().getDrawable(DrawableIds.friend_request_invite_button_bg));
                viewHolder.actionButton.setTextColor(ElmeTiaCore.getContext().getResources().getColor(ColorIds.friend_request_button_text));
            }
        }
    }

    @Override
    public void onEvent(int eventCode, int statusCode, Object data) {
        // Event 2 takes a PhoneContact as data, replaces itemModel and redraws this row through
        // its adapter. Unlike the chat items, super.onEvent is not called.
        switch (eventCode) {
            case 2:
                PhoneContact friend = (PhoneContact) data;
                itemModel = friend;
                submit();
                break;
            default:
                break;
        }
    }

    private void submit() {
        // Without an adapter the new contact is stored, but nothing redraws until the next
        // getView.
        if (getListAdapter() != null) {
            getListAdapter().refreshItem(getOrderId());
        }
    }

    @Override
    public void release() {
        itemModel = null;
        super.release();
    }

}
