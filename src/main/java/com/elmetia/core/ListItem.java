/*
 * Abstract base for one entry in a list: subclasses supply the model and the view, while this
 * class keeps the owning adapter, an order id, an optional action listener and an icon resource.
 * notifyAction hands the listener this item along with the action and model, and release drops the
 * listener and adapter and frees the icon.
 */
package com.elmetia.core;

import android.view.View;

import com.elmetia.core.page.ViewActionListener;
import com.elmetia.tools.DefaultIconImage;

public abstract class ListItem {

    protected DefaultIconImage resource;
    private ItemAdapter listAdapter;
    private ViewActionListener listener2;

    private int orderId;

    public abstract ItemModel getModel();

    public abstract View getView(View convertView, boolean load);

    public void setListener(ViewActionListener listener) {
        this.listener2 = listener;
    }

    /**
     * Does nothing when no listener is set, including after release, so an action sent from a
     * released item is silently lost.
     */
    public void notifyAction(int action, Object model) {
        if (listener2 != null) {
            listener2.onAction(this, action, model);
        }
    }

    public ItemAdapter getListAdapter() {
        return listAdapter;
    }

    public void setListAdapter(ItemAdapter listAdapter) {
        this.listAdapter = listAdapter;
    }

    /**
     * Returns 0 unless a subclass overrides it.
     */
    public int getSpanCount() {
        return 0;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int mOrderId) {
        this.orderId = mOrderId;
    }

    public void onEvent(int event, int arg, Object obj) {

    }

    /**
     * The icon is released before the field is cleared, and the null check makes a second call a
     * no-op.
     */
    public void release() {
        listener2 = null;
        listAdapter = null;
        if (resource != null) {
            resource.release();
            resource = null;
        }
    }

}
