/*
 * Shows a Topic as a summary row: the creator's avatar and nickname, the content capped at 3 lines
 * in portrait or 2 otherwise, a relative time, and a footer formatted with the reply count. The
 * footer format string is loaded once at construction and released with the model. getView
 * inflates and caches a ViewHolder for a fresh view, then fills every field from the creator. Taps
 * on the avatar go through one lazily built listener that reports action 2001 with the creator.
 */
package com.elmetia.cell;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.Topic;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.Tools;
import com.elmetia.tools.ToolUtils;

public class SummaryItem extends ListItem {

    private Topic model;
    private View.OnClickListener clickListener;
    private String footerFormat;

    /**
     * Leaves model and footerFormat null; getView dereferences model, so an item built this way
     * must not be bound.
     */
    public SummaryItem() {
        super();
    }

    public SummaryItem(Topic model, ViewActionListener viewActionListener) {
        this.model = model;
        this.setListener(viewActionListener);
        Context context = ElmeTiaCore.getContext();
        ImageLoader.initialize();
        this.resource = new DefaultIconImage(this, ImageLoader.getIconCache());
        this.resource.setPlaceholderResId(DrawableIds.default_avatar);
        // Fetched once here rather than on each bind; a null value skips the footer.
        this.footerFormat = context.getString(StringIds.summary_footer_format);
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        Context context = ElmeTiaCore.getContext();

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(LayoutIds.summary_item, null);
            viewHolder = new ViewHolder();
            viewHolder.avatar = (ImageView) convertView.findViewById(ViewIds.summary_avatar);
            viewHolder.nickname = (TextView) convertView.findViewById(ViewIds.summary_nickname);
            viewHolder.content = (TextView) convertView.findViewById(ViewIds.summary_content);
            viewHolder.time = (TextView) convertView.findViewById(ViewIds.summary_time);
            viewHolder.footer = (TextView) convertView.findViewById(ViewIds.summary_footer);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Without a creator the row's fields are cleared, so a recycled view keeps none of the previous row's content.
        if (this.model.creator != null) {

            if (!TextUtils.isEmpty(this.model.creator.headUrl)) {
                this.resource.loadImage(DefaultIconImage.buildSizedUrl(
                        this.model.creator.headUrl, 60, 60), viewHolder.avatar,
                        !isScrolling);
            } else {
                viewHolder.avatar.setImageResource(DrawableIds.default_avatar);
            }

            viewHolder.nickname.setText(this.model.creator.nickname);
            viewHolder.content.setText(this.model.content);
            // Orientation is read on every bind, so rows rebound after a rotation pick up the new
            // line limit.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                viewHolder.content.setMaxLines(3);
            } else {
                viewHolder.content.setMaxLines(2);
            }
            // The time value is passed unscaled, with no seconds-to-milliseconds step.
            viewHolder.time.setText(Tools.formatRelativeTime(context,
                    this.model.createTimeMillis));
            if (this.footerFormat != null) {
                // The stored string is first run through ToolUtils.formatPlaceholders, then
                // String.format fills it with replyCount as the only argument.
                viewHolder.footer.setText(String.format(
                        ToolUtils.formatPlaceholders(this.footerFormat),
                        this.model.replyCount));
            }

            // The same cached listener is set on every bind; the other branch removes it, so a
            // recycled avatar cannot fire for a topic without a creator.
            viewHolder.avatar.setOnClickListener(this.getClickListener());
        } else {
            viewHolder.avatar.setImageResource(DrawableIds.default_avatar);
            viewHolder.avatar.setOnClickListener(null);
            viewHolder.nickname.setText(null);
            viewHolder.content.setText(null);
            viewHolder.time.setText(null);
            viewHolder.footer.setText(null);
        }
        return convertView;
    }

    private View.OnClickListener getClickListener() {
        if (this.clickListener == null) {
            this.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The creator is read from the model at tap time and sent as the payload.
                    SummaryItem.this.notifyAction(2001,
                            SummaryItem.this.model.creator);
                }
            };
        }
        return this.clickListener;
    }

    @Override
    public ItemModel getModel() {
        return this.model;
    }

    static class ViewHolder {
        public ImageView avatar;
        public TextView nickname;
        public TextView content;
        public TextView time;
        public TextView footer;
    }

    @Override
    public void release() {
        model = null;
        footerFormat = null;
        super.release();
    }

}
