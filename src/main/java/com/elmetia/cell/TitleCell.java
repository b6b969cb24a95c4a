/*
 * Shows a single text heading in a list, with no model and no listeners. getView inflates a new
 * row unless the recycled view is tagged with this class's ViewHolder, then bindData writes the
 * title.
 */
package com.elmetia.cell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;

public class TitleCell extends ListItem {

    protected String title;

    public TitleCell(String title) {
        this.title = title;
    }

    @Override
    public ItemModel getModel() {
        // Returns null because the row holds only a string, not an ItemModel.
        return null;
    }

    static class ViewHolder {
        TextView titleView;
    }

    @Override
    public View getView(View view, boolean isScrolling) {
        ViewHolder holder = null;
        // A recycled view with a null tag takes the reuse branch, where holder becomes null and
        // bindData's null check leaves the row unbound.
        if (view == null
                || !(view.getTag() == null || ViewHolder.class.equals(view
                .getTag().getClass()))) {
            Context mContext = ElmeTiaCore.getContext();
            view = LayoutInflater.from(mContext).inflate(
                    LayoutIds.titleItem, null);
            holder = createHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        bindData(holder, isScrolling);
        setupListeners(holder);

        return view;
    }

    private ViewHolder createHolder(View view) {
        ViewHolder holder = new ViewHolder();

        holder.titleView = (TextView) view
                .findViewById(ViewIds.titleText);

        return holder;
    }

    private void bindData(ViewHolder viewHolder, boolean isScrolling) {
        // A null title leaves the text untouched, so a recycled row keeps its previous heading.
        if (title != null && viewHolder != null) {
            viewHolder.titleView.setText(title);
        }
    }

    private void setupListeners(ViewHolder viewHolder) {

    }

    @Override
    public void release() {
        // Clearing the title makes any later bind of this cell leave the text as it is.
        title = null;
        super.release();
    }
}
