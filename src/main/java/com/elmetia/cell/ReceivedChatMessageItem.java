/*
 * Draws one incoming chat message as a list row: the sender's round avatar, an optional relative
 * time, and then text, a downscaled image, a friendship notice or a fallback text, chosen by the
 * message type. getView reuses a row only when its tag is this item's own holder type; bindData
 * then fills the row and bindClickListeners attaches long-press and touch handlers. Taps and long
 * presses go back to the page listener through notifyAction with codes 100 and 101 and the message
 * as data. adjustImageSize sets the image and border size from the file's pixel bounds before the
 * image is loaded.
 */
package com.elmetia.cell;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.util.SysUtils;
import com.elmetia.avatar.CircleAvatar;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatModel;
import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.ModelWrapper;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ButtonTouchListener;

public class ReceivedChatMessageItem extends ListItem {

    /**
     * Read by bindData, adjustImageSize and the listeners; release sets it to null.
     */
    KTChatMessage message;
    private ModelWrapper chatModel;
    private boolean showTime;

    public ReceivedChatMessageItem(ViewActionListener listener, KTChatMessage tm, boolean needDisplayTime) {
        setListener(listener);
        this.showTime = needDisplayTime;
        message = tm;
        // getModel returns this wrapper, whose id is the message's messageId, whereas sent
        // messages use recordId.
        chatModel = new ModelWrapper(tm) {

            @Override
            public String getId() {
                return tm.messageId;
            }

        };
        this.resource = new DefaultIconImage(this, ImageLoader.getIconCache());
    }

    static class ReceivedMessageViewHolder {
        TextView textContent;
        ImageView avatarImage;
        ImageView messageImage;
        LinearLayout contentLayout;
        LinearLayout textContainer;
        LinearLayout imageContainer;
        TextView timeText;
        ImageView imageBorder;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        View v;
        ReceivedMessageViewHolder cellView = null;
        // Reuse needs the tag's class to equal ReceivedMessageViewHolder exactly, so a recycled
        // row from another item type, such as a sent message with its own holder, is dropped and a
        // fresh layout is inflated.
        if (convertView != null && convertView.getTag() != null && ReceivedMessageViewHolder.class.equals(convertView.getTag().getClass())) {
            v = convertView;
            cellView = (ReceivedMessageViewHolder) v.getTag();
        } else {
            Context mContext = ElmeTiaCore.getContext();
            v = LayoutInflater.from(mContext).inflate(LayoutIds.cell_received_message_item, null);

            cellView = createViewHolder(v);
            v.setTag(cellView);
        }

        bindData(cellView, isScrolling);
        bindClickListeners(cellView);
        return v;
    }

    private ReceivedMessageViewHolder createViewHolder(View v) {
        ReceivedMessageViewHolder cellView = new ReceivedMessageViewHolder();
        cellView.textContent = (TextView) v.findViewById(ViewIds.cell_received_message_item_text_content);
        cellView.avatarImage = (ImageView) v.findViewById(ViewIds.cell_received_message_item_avatar);
        cellView.messageImage = (ImageView) v.findViewById(ViewIds.cell_received_message_item_image);
        cellView.contentLayout = (LinearLayout) v.findViewById(ViewIds.cell_received_message_item_content_layout);
        cellView.textContainer = (LinearLayout) v.findViewById(ViewIds.cell_received_message_item_text_container);
        cellView.imageContainer = (LinearLayout) v.findViewById(ViewIds.cell_received_message_item_image_container);
        cellView.timeText = (TextView) v.findViewById(ViewIds.cell_received_message_item_time_text);
        cellView.imageBorder = (ImageView) v.findViewById(ViewIds.cell_received_message_item_image_border);
        return cellView;
    }

    private void bindClickListeners(final ReceivedMessageViewHolder cellView) {

        // All four content views report the same long press, action 101, whether the bubble or its
        // contents is pressed.
        cellView.imageContainer.setOnLongClickListener(longClickListener);
        cellView.textContainer.setOnLongClickListener(longClickListener);
        cellView.textContent.setOnLongClickListener(longClickListener);
        cellView.messageImage.setOnLongClickListener(longClickListener);
        cellView.textContainer.setOnTouchListener(new ButtonTouchListener());
        // Touches on the text are handed to the ButtonTouchListener code with textContainer as the
        // view, so the container gets the press feedback whichever of the two is touched.
        cellView.textContent.setOnTouchListener(new ButtonTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return super.onTouch(cellView.textContainer, event);
            };
        });
    }

    // action 101: a message view was long-pressed
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            notifyAction(101, message);
            // Returning true consumes the long press, so a click listener on the same view does
            // not fire on release.
            return true;
        }
    };

    // message types: 2 image, 3 text, 4 notification
    private void bindData(ReceivedMessageViewHolder cellView, boolean isScrolling) {
        // An empty avatar string passes null to CircleAvatar; otherwise the URL is requested at 60
        // by 60.
        final String avatar = TextUtils.isEmpty(message.sender.avatar()) ? null : DefaultIconImage.buildSizedUrl(message.sender.avatar(), 60, 60);
        cellView.avatarImage.setImageBitmap(CircleAvatar.getCircleAvatar(ElmeTiaCore.getContext(), avatar, true));
        // The time row needs both the constructor flag and a positive time; a time of 0 hides it.
        if (showTime && message.time > 0) {
            cellView.timeText.setVisibility(View.VISIBLE);
            cellView.timeText.setText(Tools.formatRelativeTime(ElmeTiaCore.getContext(), message.time));
        } else {
            cellView.timeText.setVisibility(View.GONE);
        }
        if (message.type == 3) {
            cellView.textContainer.setVisibility(View.VISIBLE);
            cellView.textContent.setText(message.text);
            cellView.imageContainer.setVisibility(View.GONE);
            cellView.contentLayout.setVisibility(View.GONE);
        } else if (message.type == 2) {
            
            /*
             * 调整图片大小
             */
            adjustImageSize(cellView);

            cellView.textContainer.setVisibility(View.GONE);
            cellView.contentLayout.setVisibility(View.GONE);
            // By now adjustImageSize has sized messageImage, so the 240 by 240 load fills that
            // box; the last argument is false while the list is scrolling.
            resource.loadImageSized(message.media.path, 240, 240, cellView.messageImage, !isScrolling);
            cellView.imageContainer.setVisibility(View.VISIBLE);

            // Only image rows get a tap handler, which reports action 100 with the message.
            cellView.messageImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyAction(100, message);
                }
            });

        } else if (message.type == 4) {
            Object data = KTChatHelper.parseChatUserData(message);
            if (data != null && data instanceof KTChatModel.NewFriendshipNotification) {
                KTChatModel.NewFriendshipNotification newFriendshipNoti = (KTChatModel.NewFriendshipNotification) data;
                String userId = message.receiver.getId();
                // The notice is shown only when this message's receiver is the notification's
                // sender. In any other case, including data that is not a
                // NewFriendshipNotification, no view is changed and the row keeps the state of its
                // last binding.
                if (userId.equals(newFriendshipNoti.senderId)) {
                    cellView.textContainer.setVisibility(View.VISIBLE);
                    cellView.textContent.setText(ElmeTiaCore.getContext().getString(StringIds.chat_new_friendship_received_notice));
                    cellView.imageContainer.setVisibility(View.GONE);
                    cellView.contentLayout.setVisibility(View.GONE);
                }
            }
        } else {
            // Unknown types show the fallback text in the text container and hide the image.
            cellView.textContainer.setVisibility(View.VISIBLE);
            cellView.imageContainer.setVisibility(View.GONE);
            cellView.textContent.setVisibility(View.VISIBLE);
            cellView.textContent.setText(ElmeTiaCore.getContext().getString(StringIds.chat_unsupported_message));
            cellView.contentLayout.setVisibility(View.GONE);
        }
    }

    private void adjustImageSize(ReceivedMessageViewHolder holder) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true; 
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and returns no
        // bitmap, so no pixels are loaded here.
        BitmapFactory.decodeFile(message.media.path, opts);
        int viewHeight = opts.outHeight;
        int viewWidth = opts.outWidth;
        // size is 160 dp in device pixels, while the checks below compare the raw image dimensions
        // with the plain number 160.
        int size = SysUtils.dip2px(ElmeTiaCore.getContext(), 160.0F);
        // This one LayoutParams object is set on both messageImage and imageBorder, so the border
        // always gets the same size as the image.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.messageImage.getLayoutParams();
        // A wide image fits its width to size and scales the height: an 800 by 400 file with size
        // 320 gives ratio 2.0 and a 320 by 160 box.
        if (viewWidth > viewHeight) {
            if (viewWidth > 160) {
                float tag =  (float) viewWidth / viewHeight;
                float newHeight = size / tag;
                params.width = size;
                params.height = (int) newHeight;
                holder.messageImage.setLayoutParams(params);
                holder.imageBorder.setLayoutParams(params);
                return;
            }
        } else if (viewWidth < viewHeight) {
            // A tall image does the same on its height: 400 by 800 with size 320 gives a 160 by
            // 320 box.
            if (viewHeight > 160) {
                float tag = (float) viewHeight / viewWidth;
                float newWidth  = size / tag;
                params.width = (int) newWidth;
                params.height = size;
                holder.messageImage.setLayoutParams(params);
                holder.imageBorder.setLayoutParams(params);
                return;
            }
        }
        // Reached by square images and by images whose longer side is at most 160 pixels. A square
        // above 160 gets a size by size box, and anything smaller has its pixel dimensions
        // converted as if they were dp.
        if (viewWidth > 160) {
            params.width = size;
            params.height = size;
        } else {
            params.width = SysUtils.dip2px(ElmeTiaCore.getContext(), viewWidth);
            params.height = SysUtils.dip2px(ElmeTiaCore.getContext(), viewHeight);
        }
        holder.messageImage.setLayoutParams(params);
        holder.imageBorder.setLayoutParams(params);
    }

    @Override
    public ItemModel getModel() {
        return chatModel;
    }

    @Override
    public void release() {
        // Cleared before super.release; bindData and the listeners read message, so they must not
        // run on this item afterwards.
        message = null;
        super.release();
    }

    @Override
    public void onEvent(int eventCode, int statusCode, Object data) {
        // Passes every event to ListItem without handling any code itself.
        super.onEvent(eventCode, statusCode, data);
    }

}
