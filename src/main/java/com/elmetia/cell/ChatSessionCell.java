package com.elmetia.cell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatModel;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.ModelWrapper;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.ToolUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ButtonTouchListener;

/**
 * List row for one chat session: the target's avatar and name, the last message, and the unread
 * count.
 */
public class ChatSessionCell extends ListItem {
    protected ModelWrapper targetModel;
    protected KTChatTarget target;
    private KTChatMessage message;
    /**
     * Decoded and cropped once, when the class loads, and shared by all rows. ElmeTiaCore must
     * already hold a context at that point.
     */
    private static Bitmap defaultAvatar = BitmapUtil.createCircleBitmap(BitmapFactory.decodeResource(ElmeTiaCore.getContext().getResources(), DrawableIds.defaultAvatar));
    private int unreadCount;

    /**
     * params are positional: [0] the chat target, [1] its last message, [2] an Integer unread
     * count. A null count throws on unboxing, and fewer than three entries throw on indexing.
     */
    public ChatSessionCell(ViewActionListener listener, Object... params) {
        this.setListener(listener);
        target = (KTChatTarget) params[0];
        message = (KTChatMessage) params[1];
        unreadCount = (Integer) params[2];
        // The id is read from the target field each time it is asked for, not captured at
        // construction.
        targetModel = new ModelWrapper(target) {
            @Override
            public String getId() {
                return ChatSessionCell.this.target.getId();
            }
        };
        if (resource == null) {
            ImageLoader.initialize();
            resource = new DefaultIconImage(this, ImageLoader.getIconCache()) {
                @Override
                protected void showBitmap(View view, Bitmap bitmap) {
                    if (bitmap != null) {
                        bitmap = BitmapUtil.createCircleBitmap(bitmap);
                    }
                    super.showBitmap(view, bitmap);
                }

                // The default image is the shared circular avatar, so a reused row shows it while
                // a new avatar loads.
                @Override
                protected void showLoadingState(View view) {
                    //clear old icon
                    ((ImageView) view).setImageBitmap(defaultAvatar);
                }
            };
        }
    }

    @Override
    public ItemModel getModel() {
        return targetModel;
    }

    static class ViewHolder {
        ImageView statusIcon;
        ImageView avatarView;
        TextView timeView;
        TextView typeView;
        TextView nameView;
        TextView unreadCountView;
        RelativeLayout clickArea;
        RelativeLayout contentLayout;
    }

    @Override
    public View getView(View view, boolean isScrolling) {
        ViewHolder holder;
        // There is no tag check. A recycled view is assumed to hold this class's holder.
        if (view == null) {
            Context mContext = ElmeTiaCore.getContext();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(LayoutIds.chatSessionItem, null);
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
        holder.avatarView = (ImageView) view.findViewById(ViewIds.chatAvatar);
        holder.clickArea = (RelativeLayout) view.findViewById(ViewIds.chatClickArea);
        holder.unreadCountView = (TextView) view.findViewById(ViewIds.chatUnreadCount);
        holder.nameView = (TextView) view.findViewById(ViewIds.chatName);
        holder.typeView = (TextView) view.findViewById(ViewIds.chatMessage);
        holder.timeView = (TextView) view.findViewById(ViewIds.chatTime);
        holder.contentLayout = (RelativeLayout) view.findViewById(ViewIds.chatContent);
        holder.contentLayout.setOnTouchListener(new ButtonTouchListener());
        holder.statusIcon = (ImageView) view.findViewById(ViewIds.chatStatusIcon);
        return holder;
    }

    private void bindHolder(ViewHolder viewHolder, boolean isScrolling) {
        // Nothing is bound once the target is cleared by release.
        if (target != null && viewHolder != null) {
            if (!TextUtils.isEmpty(target.avatar())) {
                resource.loadImage(DefaultIconImage.buildSizedUrl(target.avatar(), 60, 60), viewHolder.avatarView, !isScrolling);
            } else {
                viewHolder.avatarView.setImageBitmap(defaultAvatar);
            }
            viewHolder.nameView.setText(target.displayName());
            bindMessage(viewHolder);
            bindUnreadCount(viewHolder);
        }
    }

    private void bindUnreadCount(ViewHolder viewHolder) {
        if (unreadCount > 0) {
            // counts above 99 show an overflow marker instead of the number
            if (unreadCount > 99) {
                viewHolder.unreadCountView.setVisibility(View.GONE);
                // The overflow view is looked up by id on each bind rather than kept in the
                // holder.
                viewHolder.contentLayout.findViewById(ViewIds.chatUnreadOverflow).setVisibility(View.VISIBLE);
            } else {
                viewHolder.unreadCountView.setVisibility(View.VISIBLE);
                viewHolder.unreadCountView.setText(String.valueOf(unreadCount));
                viewHolder.contentLayout.findViewById(ViewIds.chatUnreadOverflow).setVisibility(View.GONE);
            }

        } else {
            viewHolder.unreadCountView.setVisibility(View.GONE);
            viewHolder.contentLayout.findViewById(ViewIds.chatUnreadOverflow).setVisibility(View.GONE);
        }
    }

    private void bindMessage(ViewHolder viewHolder) {
        // A time of zero or less clears the time text instead of formatting it.
        if (message.time <= 0) {
            viewHolder.timeView.setText(null);
        } else {
            viewHolder.timeView.setText(Tools.formatRelativeTime(ElmeTiaCore.getContext(), message.time));
        }

        switch (message.status) {
            case 5:
                viewHolder.statusIcon.setVisibility(View.VISIBLE);
                break;
            default:
                viewHolder.statusIcon.setVisibility(View.GONE);
                break;
        }
        // Type 1 shows an audio label, 2 an image label and 3 the message text. Type 4 shows a
        // friendship notice only when the message's user data parses to that notification.
        switch (message.type) {
            case 1:
                viewHolder.typeView.setText(StringIds.chatAudioMessage);
                break;
            case 2:
                viewHolder.typeView.setText(StringIds.chatImageMessage);
                break;
            case 3:
                viewHolder.typeView.setText(message.text);
                break;
            case 4:
                Object obj = KTChatHelper.parseChatUserData(message);
                if (obj != null && obj instanceof KTChatModel.NewFriendshipNotification) {
                    // The sent form names the target. The received form is a fixed string.
                    if (KTChatHelper.isMessageSendFromMe(message)) {
                        String s = String.format(ToolUtils.formatPlaceholders(ElmeTiaCore.getContext().getString(StringIds.newFriendSentFormat)), target.displayName());
                        viewHolder.typeView.setText(s);
                    } else {
                        viewHolder.typeView.setText(ElmeTiaCore.getContext().getString(StringIds.newFriendReceived));
                    }
                }
                break;
        }
    }


    private void bindClickListeners(final ViewHolder viewHolder) {
        // A tap on the click area reports event 1, and a tap on the content reports event 2.
        viewHolder.clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyAction(1, target);
            }
        });
        viewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyAction(2, target);
            }
        });

        viewHolder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                notifyAction(3, target);
                // Returning true consumes the long press, so no content click follows it.
                return true;
            }
        });
    }

    @Override
    public void release() {
        target = null;
        super.release();
    }

    @Override
    public void onEvent(int event, int arg, Object obj) {
        switch (event) {
            case 2: {
                // For event 2, obj is expected to be this row's view. Only the last message and
                // unread count are reloaded and rebound, leaving avatar and name as they are.
                View v = (View) obj;
                if (v != null) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    if (holder != null) {
                        message = KTChat.lastMessage(ElmeTiaCore.getContext(), target);
                        unreadCount = KTChat.unreadMessageCount(ElmeTiaCore.getContext(), target);
                        bindMessage(holder);
                        bindUnreadCount(holder);
                    }
                }
            }
            break;
        }
        // Every event, handled or not, is still passed on to the base class.
        super.onEvent(event, arg, obj);
    }
}
