/*
 * Shows one chat target as a list row with its display name and two tap areas, and reports taps to
 * the listener given in the constructor through notifyAction. getView inflates a new row or reuses
 * one whose tag is a ChatTargetHolder. On every call it then binds the name and sets fresh click
 * listeners. release clears the target before the base release.
 */
package com.elmetia.cell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.chat.KTChatTarget;
import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.widget.ButtonTouchListener;

public class ChatTargetCell extends ListItem {
	protected KTChatTarget target;
	
	public ChatTargetCell(ViewActionListener listener,KTChatTarget model){
		this.setListener(listener);
		this.target = model;
	}
	
	@Override
	public ItemModel getModel() {
		return null;
	}
	
	static class ChatTargetHolder{
		TextView displayNameView;
		TextView actionView;
		LinearLayout actionLayout;
	}
	
	@Override
	public View getView(View view, boolean isScrolling) {
		ChatTargetHolder holder;
		// Reuse the view only when it carries a holder of this type
		if( (view == null) || view.getTag()==null || !ChatTargetHolder.class.equals(view.getTag().getClass()) ){
			final Context mContext = ElmeTiaCore.getContext();
			view = LayoutInflater.from( mContext ).inflate(LayoutIds.chatTargetItem,null);
			holder = createHolder(view);
			view.setTag(holder);
		}else{
			holder = (ChatTargetHolder) view.getTag();
		}
		bindData(holder,isScrolling);
		bindListeners(holder);
		return view;
	}
	
	private ChatTargetHolder createHolder(View view){
		ChatTargetHolder holder = new ChatTargetHolder();
		holder.displayNameView = (TextView) view.findViewById(ViewIds.chatTargetName);
		holder.actionView = (TextView) view.findViewById(ViewIds.chatTargetAction);
		holder.actionLayout = (LinearLayout) view.findViewById(ViewIds.chatTargetLayout);
		// The touch listener is attached once per inflated row, because a holder is only created
		// along with a new view. The click listeners in bindListeners are replaced on every
		// getView.
		holder.actionView.setOnTouchListener(new ButtonTouchListener());
		return holder;
	}
	
	private void bindData(ChatTargetHolder viewHolder,boolean isScrolling){
		// With no target or holder, a reused row keeps whatever name an earlier binding set.
		if(target == null || viewHolder == null){
			return;
		}
		viewHolder.displayNameView.setText(target.displayName());
	}
	
	private void bindListeners(ChatTargetHolder viewHolder){
		// Code 1 is sent for a tap on the action text and code 2 for a tap anywhere on the action
		// layout. Both pass the target field as read at click time, so after release they pass
		// null.
		viewHolder.actionView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				notifyAction(1, target);
			}
		});
		viewHolder.actionLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				notifyAction(2,target);
			}
		});
	}
	
	@Override
	public void release(){
		this.target = null;
		super.release();
	}
}
