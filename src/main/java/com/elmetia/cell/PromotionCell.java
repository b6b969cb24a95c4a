/*
 * Shows one promoted game with its icon, name and description, and opens the game's download URL
 * when the icon or more button is tapped. It builds on AvatarCell, taking model and resource from
 * it, and replaces the inherited resource with a loader whose placeholder is the default game
 * icon. openPromotion logs an analytics event carrying the row's index before handing the URL to
 * ToolUtils.openUrl.
 */
package com.elmetia.cell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.analytics.Analytics;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.forum.GameInfo;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.ToolUtils;
import com.elmetia.widget.ButtonTouchListener;

import java.util.HashMap;

/**
 * 带主副标题的头像
 */
public class PromotionCell extends AvatarCell {
    //索引
    private int index;

    public PromotionCell(GameInfo model, int index) {
        super(model);
        this.index = index;
        ImageLoader.initialize();
        // Replaces the loader set up by the superclass constructor, so icons load with the default
        // game icon as placeholder.
        resource = new DefaultIconImage(this, ImageLoader.getIconCache());
        resource.setPlaceholderResId(DrawableIds.defaultGameIcon);
    }

    class ViewHolder extends AvatarHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView moreButton;
    }

    @Override
    public View getView(View view, boolean isScrolling) {
        ViewHolder holder = null;
        // Reuse casts the tag without a type check, so a recycled view must carry this class's
        // ViewHolder or the cast throws ClassCastException.
        if (view == null) {
            Context mContext = ElmeTiaCore.getContext();
            view = LayoutInflater.from(mContext).inflate(LayoutIds.promotionItem, null);
            holder = createHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        bindData(holder, isScrolling);
        bindListeners(holder);

        return view;
    }

    private ViewHolder createHolder(View view) {
        ElmeTiaCore.getContext();
        ViewHolder holder = new ViewHolder();

        holder.avatarView = (ImageView) view
                .findViewById(ViewIds.promotionIcon);
        holder.titleView = (TextView) view
                .findViewById(ViewIds.promotionTitle);
        holder.subtitleView = (TextView) view
                .findViewById(ViewIds.promotionSubtitle);
        holder.moreButton = (ImageView) view
                .findViewById(ViewIds.promotionMoreButton);


        return holder;
    }

    private void bindData(ViewHolder viewHolder, boolean isScrolling) {
        if (model != null && viewHolder != null) {
            // A null or empty icon URL skips the load and shows the default game icon instead.
            if (model.getIconUrl() != null && !"".equals(model.getIconUrl())) {
                // The icon is requested through buildSizedUrl at 60 by 60, and the last argument
                // is false while the list scrolls.
                resource.loadImage(
                        DefaultIconImage.buildSizedUrl(model.getIconUrl(), 60, 60),
                        viewHolder.avatarView, !isScrolling);
            } else {
                viewHolder.avatarView.setImageResource(DrawableIds.defaultGameIcon);
            }
            // Concatenating with "" turns a null name or description into the text "null" instead
            // of throwing.
            viewHolder.titleView.setText(model.getName() + "");
            viewHolder.subtitleView.setText(model.getDescription() + "");
        }
    }

    private void bindListeners(final ViewHolder viewHolder) {
        if (viewHolder != null) {
            // The more button and the icon both call openPromotion; only the more button also gets
            // a ButtonTouchListener.
            viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openPromotion();
                }

            });
            viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openPromotion();
                }

            });
            viewHolder.moreButton.setOnTouchListener(new ButtonTouchListener());
        }
    }

    /**
     * 打开推广游戏
     */
    public void openPromotion() {
        // With a null model, as after release, a tap does nothing.
        if (model != null) {
            // The event carries download set to browser and at set to the row index as text, e.g.
            // index 2 gives "2".
            HashMap<String, String> mapAt = new HashMap<String, String>();
            mapAt.put("download", "browser");
            mapAt.put("at", index + "");
            Analytics.logEvent(ElmeTiaCore.getContext(),
                    "elmetia_cross_promotion_more_game", mapAt);
            ToolUtils.openUrl(model.getDownloadUrl());
        }
    }

}
