/*
 * Draws one outgoing chat message as a list row and tracks its delivery state. bindData picks the
 * content by message type (text, image, friendship notice or a fallback text). For text and image
 * it also shows a spinner, an image status layer or a failed icon according to the message status.
 * Taps, long presses and the failed icon report actions 2, 3 and 7 through notifyAction. onEvent
 * lets the sending side push updated message values, change whether the time is shown, or rebind a
 * given row view at once; release drops the message.
 */
package com.elmetia.cell;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.elmetia.tools.ToolUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ButtonTouchListener;

@SuppressLint("NewApi")
public class SentChatMessageItem extends ListItem {
    /**
     * The same object the constructor received; onEvent codes 0 and 1 overwrite its fields in
     * place instead of replacing it.
     */
    KTChatMessage message;
    ModelWrapper chatModel;
    private boolean showTime;
    int imageMaxSize = 10;

    public SentChatMessageItem(ViewActionListener listener, KTChatMessage tm, boolean needDisplayTime) {
        setListener(listener);
        this.showTime = needDisplayTime;
        message = tm;
        // getId reads tm.recordId each time it is called, and tm is the object onEvent copies
        // into, so the id follows whatever copyValues writes there.
        chatModel = new ModelWrapper(tm) {

            @Override
            public String getId() {
                return tm.recordId;
            }
        };

        this.resource = new DefaultIconImage(this, ImageLoader.getIconCache());
    }

    static class SentMessageViewHolder {
        TextView timeText;
        TextView textContent;
        ImageView avatarImage;
        ImageView messageImage;
        ImageView failedIcon;
        LinearLayout imageStatusLayout;
        ImageView imageOverlay;
        ProgressBar sendingProgress;
        RelativeLayout imageContainer;
        LinearLayout textContainer;
        TextView noticeText;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        SentMessageViewHolder cellView = null;
        View result = null;

        // instanceof accepts this holder or any subclass of it; a view tagged with another item's
        // holder, or untagged, is replaced by a newly inflated layout.
        if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof SentMessageViewHolder) {
            cellView = (SentMessageViewHolder) convertView.getTag();
            result = convertView;
        } else {
            result = LayoutInflater.from(ElmeTiaCore.getContext()).inflate(LayoutIds.cell_sent_message_item, null);
            cellView = createViewHolder(result);
            result.setTag(cellView);
        }
        // Data is bound before the listeners on every call, for fresh and recycled rows alike.
        bindData(cellView, isScrolling);
        bindClickListeners(cellView);
        return result;
    }

    private SentMessageViewHolder createViewHolder(View result) {
        SentMessageViewHolder cellView = new SentMessageViewHolder();
        cellView.timeText = (TextView) result.findViewById(ViewIds.cell_sent_message_item_time_text);
        cellView.textContent = (TextView) result.findViewById(ViewIds.cell_sent_message_item_text_content);
        cellView.avatarImage = (ImageView) result.findViewById(ViewIds.cell_sent_message_item_avatar);
        cellView.messageImage = (ImageView) result.findViewById(ViewIds.cell_sent_message_item_image);
        cellView.failedIcon = (ImageView) result.findViewById(ViewIds.cell_sent_message_item_failed_icon);
        cellView.imageStatusLayout = (LinearLayout) result.findViewById(ViewIds.cell_sent_message_item_image_status_layout);
        cellView.sendingProgress = (ProgressBar) result.findViewById(ViewIds.cell_sent_message_item_sending_progress);
        cellView.imageContainer = (RelativeLayout) result.findViewById(ViewIds.cell_sent_message_item_image_container);
        cellView.textContainer = (LinearLayout) result.findViewById(ViewIds.cell_sent_message_item_text_container);
        cellView.imageOverlay = (ImageView) result.findViewById(ViewIds.cell_sent_message_item_image_overlay);
        cellView.noticeText = (TextView) result.findViewById(ViewIds.cell_sent_message_item_notice_text);
        return cellView;
    }

    private void bindClickListeners(final SentMessageViewHolder holder) {

        // action 7: the failed icon was tapped
        holder.failedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                notifyAction(7, message);
            }
        });

        // Every content view, text or image, reports the same long press, action 3.
        holder.textContainer.setOnLongClickListener(longClickListener);
        holder.textContainer.setOnTouchListener(new ButtonTouchListener());
        // Touches on the text are passed on with textContainer as the target view, so the bubble
        // shows the same feedback as when the container itself is touched.
        holder.textContent.setOnTouchListener(new ButtonTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return super.onTouch(holder.textContainer, event);
            };
        });
        holder.textContent.setOnLongClickListener(longClickListener);
        holder.messageImage.setOnLongClickListener(longClickListener);
        holder.imageContainer.setOnLongClickListener(longClickListener);
    }

    // action 3: a message view was long-pressed
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            notifyAction(3, message);
            // Returning true consumes the long press, so a click listener on the same view does
            // not fire on release.
            return true;
        }
    };

    // message types: 2 image, 3 text, 4 notification; status: 3 sending, 4 sent, 5 failed
    private void bindData(SentMessageViewHolder holder, boolean isScrolling) {
        // Notification rows (type 4) have no avatar or time; all other types show the avatar, and
        // show the time only when showTime is set and the time is positive.
        if (message.type != 4) {
            final String avatar = TextUtils.isEmpty(message.sender.avatar()) ? null : DefaultIconImage.buildSizedUrl(message.sender.avatar(), 60, 60);
            holder.avatarImage.setVisibility(View.VISIBLE);
            holder.avatarImage.setImageBitmap(CircleAvatar.getCircleAvatar(ElmeTiaCore.getContext(), avatar, true));
            if (showTime && message.time > 0) {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(Tools.formatRelativeTime(ElmeTiaCore.getContext(), message.time));
            } else {
                holder.timeText.setVisibility(View.GONE);
            }
        } else {
            holder.avatarImage.setVisibility(View.GONE);
            holder.timeText.setVisibility(View.GONE);
        }
        
        if (message.type == 3) {
            holder.noticeText.setVisibility(View.GONE);
            holder.textContainer.setVisibility(View.VISIBLE);
            holder.textContent.setVisibility(View.VISIBLE);
            holder.textContent.setText(message.text);
            holder.imageContainer.setVisibility(View.GONE);
            holder.imageStatusLayout.setVisibility(View.GONE);

            // Status drives the indicators beside a text bubble: 3 shows the spinner, 4 hides
            // both, 5 shows the failed icon; any other status leaves them as the recycled row had
            // them.
            switch (message.status) {
                case 3:
                    // The check only skips a redundant setVisibility call when the spinner is
                    // already showing.
                    if (holder.sendingProgress.getVisibility() != View.VISIBLE) {
                        holder.sendingProgress.setVisibility(View.VISIBLE);
                    }
                    holder.failedIcon.setVisibility(View.GONE);
                    break;
                case 4:
                    holder.sendingProgress.setVisibility(View.GONE);
                    holder.failedIcon.setVisibility(View.GONE);
                    break;
                case 5:
                    holder.sendingProgress.setVisibility(View.GONE);
                    holder.failedIcon.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            
        } else if (message.type == 2) {
            holder.noticeText.setVisibility(View.GONE);
            
            /*
             * 调整图片大小
             */
            adjustImageSize(holder);

            holder.imageContainer.setVisibility(View.VISIBLE);
            holder.textContainer.setVisibility(View.GONE);
            // Image rows never use the round spinner; their sending state is the status layer over
            // the image, set below.
            holder.sendingProgress.setVisibility(View.GONE);
            
            // adjustImageSize has already fixed the box, so the 240 by 240 load fills it; the last
            // argument is false while the list scrolls.
            resource.loadImageSized(message.media.path, 240, 240, holder.messageImage, !isScrolling);
            // A new handler is set on each bind, for image rows only, and reports action 2 with
            // the message.
            holder.messageImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    notifyAction(2, message);
                }
            });
            // Same status codes as text rows, but sending shows imageStatusLayout over the picture
            // instead of the spinner.
            switch (message.status) {
                case 3:
                    holder.imageStatusLayout.setVisibility(View.VISIBLE);
                    holder.failedIcon.setVisibility(View.GONE);
                    break;
                case 4:
                    holder.imageStatusLayout.setVisibility(View.GONE);
                    holder.failedIcon.setVisibility(View.GONE);
                    break;
                case 5:
                    holder.imageStatusLayout.setVisibility(View.GONE);
                    holder.failedIcon.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        } else if (message.type == 4) {
            Object data = KTChatHelper.parseChatUserData(message);
            if (data != null && data instanceof KTChatModel.NewFriendshipNotification) {
                KTChatModel.NewFriendshipNotification newFriendshipNoti = (KTChatModel.NewFriendshipNotification) data;
                String myUserId = message.sender.getId();
                // Drawn only when the message's sender id equals the notification's receiverId.
                // Otherwise, or when the parsed data is another type, the row keeps the state of
                // its last binding.
                if (myUserId.equals(newFriendshipNoti.receiverId)) {
                    // The notice text is the resource string passed through formatPlaceholders,
                    // then through String.format with the receiver's display name as the only
                    // argument.
                    String prompt = String.format(ToolUtils.formatPlaceholders(ElmeTiaCore.getContext().getString(StringIds.chat_new_friendship_sent_notice)),
                            message.receiver.displayName());
                    // Every other indicator and container is hidden so that only the notice text
                    // shows.
                    holder.noticeText.setVisibility(View.VISIBLE);
                    holder.noticeText.setText(prompt);
                    holder.imageStatusLayout.setVisibility(View.GONE);
                    holder.failedIcon.setVisibility(View.GONE);
                    holder.sendingProgress.setVisibility(View.GONE);
                    holder.textContainer.setVisibility(View.GONE);
                    holder.imageContainer.setVisibility(View.GONE);
                }
            }
        } else {
            // Unknown types show the fallback text and hide the image container and the progress
            // bar; other views keep their previous visibility.
            holder.textContainer.setVisibility(View.VISIBLE);
            holder.imageContainer.setVisibility(View.GONE);
            holder.textContent.setVisibility(View.VISIBLE);
            holder.textContent.setText(ElmeTiaCore.getContext().getString(StringIds.chat_unsupported_message));
            holder.sendingProgress.setVisibility(View.GONE);
        }
    }

    private void adjustImageSize(SentMessageViewHolder holder) {
        // Only the bounds are decoded; decodeFile returns no bitmap here and just fills outWidth
        // and outHeight.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true; 
        BitmapFactory.decodeFile(message.media.path, opts);
        int viewHeight = opts.outHeight;
        int viewWidth = opts.outWidth;
        // size is 160 dp converted to device pixels; the branches compare the raw image pixels
        // with 160.
        int size = SysUtils.dip2px(ElmeTiaCore.getContext(), 160.0F);
        // One LayoutParams object ends up on messageImage, imageStatusLayout and imageOverlay, so
        // the status layer and the overlay match the picture's box.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.messageImage.getLayoutParams();
        // Wide image above 160 pixels: the width becomes size and the height is size divided by
        // the aspect ratio; 1200 by 900 with size 320 gives ratio 1.33 and a 320 by 240 box.
        if (viewWidth > viewHeight) {
            if (viewWidth > 160) {
                float tag =  (float) viewWidth / viewHeight;
                float newHeight = size / tag;
                params.width = size;
                params.height = (int) newHeight;
                holder.messageImage.setLayoutParams(params);
                holder.imageStatusLayout.setLayoutParams(params);
                holder.imageOverlay.setLayoutParams(params);
                return;
            }
        } else if (viewWidth < viewHeight) {
            // Tall image: 600 by 900 with size 320 gives ratio 1.5 and a 213 by 320 box, the cast
            // dropping the fraction of 213.33.
            if (viewHeight > 160) {
                float tag = (float) viewHeight / viewWidth;
                float newWidth  = size / tag;
                params.width = (int) newWidth;
                params.height = size;
                holder.messageImage.setLayoutParams(params);
                holder.imageStatusLayout.setLayoutParams(params);
                holder.imageOverlay.setLayoutParams(params);
                return;
            }
        }
        // Square images and those whose longer side is at most 160 pixels land here. A square
        // larger than 160 gets size by size; a small image, say 120 by 90, has each side passed
        // through dip2px as a dp value.
        if (viewWidth > 160) {
            params.width = size;
            params.height = size;
        } else {
            params.width = SysUtils.dip2px(ElmeTiaCore.getContext(), viewWidth);
            params.height = SysUtils.dip2px(ElmeTiaCore.getContext(), viewHeight);
        }
        holder.messageImage.setLayoutParams(params);
        holder.imageStatusLayout.setLayoutParams(params);
        holder.imageOverlay.setLayoutParams(params);
    }

    @Override
    public ItemModel getModel() {
        return chatModel;
    }

    @Override
    public void release() {
        // After this, bindData and onEvent must not run on this item, since both read message.
        message = null;
        super.release();
    }

    @Override
    public void onEvent(int eventCode, int statusCode, Object data) {
        // ListItem handles every event first, then the codes below update this item.
        super.onEvent(eventCode, statusCode, data);
        switch (eventCode) {
            // Codes 0 and 1 take a KTChatMessage as data and copy it into the held message;
            // neither touches the views here.
            case 0:
                message.copyValues((KTChatMessage) data);
                break;
            case 1:
                message.copyValues((KTChatMessage) data);
                // status 805 is reported to the user with a toast
                if (statusCode == 805) {
                    ToolUtils.showToast(StringIds.chat_send_rejected);
                }
                break;
            // Codes 4 and 5 only flip showTime; the change shows at the next bind.
            case 4:
                showTime = true;
                break;
            case 5:
                showTime = false;
                break;
            // Code 6 takes a row view as data and rebinds it at once when its tag is a holder,
            // with isScrolling false, so the image load gets true as its last argument.
            case 6: {
                View view = (View) data;
                if (view != null) {
                    SentMessageViewHolder holder = (SentMessageViewHolder) view.getTag();
                    if (holder != null) {
                        bindData(holder, false);
                    }
                }
            }

            default:
                break;
        }
    }

}
