/*
 * Shows a local User paired with a KTSNSUser. The avatar and first name line come from the User
 * and the second line from the SNS account's nickname, next to an action button. Tapping the
 * avatar calls notifyAction with code 2 and tapping the button with code 1, both with the User.
 * After onEvent with id 1 the item is locked: the button is disabled, shows the locked label and
 * loses its click handler.
 */
package com.elmetia.cell;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.plugin.sns.KTSNSUser;
import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.User;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;

public class SnsUserItem extends ListItem
{
	private User model;
	private KTSNSUser snsUser;
    private boolean locked;

	public SnsUserItem(ViewActionListener origin, User m, KTSNSUser u)
	{
		setListener(origin);
		model = m;
		snsUser = u;
		
		resource = new DefaultIconImage(this, ImageLoader.getIconCache());
		resource.setPlaceholderResId(DrawableIds.default_avatar);
	}
	
	@Override
	public ItemModel getModel()
	{
		return model;
	}
	
	static class SnsUserHolder
	{
	    ImageView avatar;
	    TextView name;
	    TextView nickname;
		TextView actionButton;
	}
	
	@Override
	public View getView(View mView, boolean isScrolling)
	{
	    SnsUserHolder mHolder;
		if(mView == null)
		{
		    Context mContext = ElmeTiaCore.getContext();
			mView = LayoutInflater.from(mContext).inflate(LayoutIds.sns_user_item, null);
	        mHolder = createHolder(mView);
			mView.setTag(mHolder);
		}
		else
		{
		    mHolder = (SnsUserHolder) mView.getTag();
		}
		bindData(mHolder, isScrolling);
		bindListeners(mHolder);
		return mView;
	}
	
	private SnsUserHolder createHolder(View mView)
	{
        SnsUserHolder mHolder = new SnsUserHolder();
        mHolder.avatar = (ImageView) mView.findViewById(ViewIds.sns_avatar);
        mHolder.name = (TextView) mView.findViewById(ViewIds.sns_name);
        mHolder.nickname = (TextView) mView.findViewById(ViewIds.sns_nickname);
        mHolder.actionButton = (TextView) mView.findViewById(ViewIds.sns_action);
        return mHolder;
	}
	
	private void bindData(SnsUserHolder viewHolder, boolean isScrolling)
	{
	    if(model != null && viewHolder != null)
	    {
	        Context mContext = ElmeTiaCore.getContext();
            // TextUtils.isEmpty treats null and an empty string alike, so both fall back to the
            // bundled avatar; otherwise a 60x60 variant is requested, passing whether the list is
            // idle.
            if (!TextUtils.isEmpty(model.headUrl))
            {
                resource.loadImage(DefaultIconImage.buildSizedUrl(model.headUrl, 60, 60), viewHolder.avatar, !isScrolling);
            }
            else
            {
                viewHolder.avatar.setImageResource(DrawableIds.default_avatar);
            }
            viewHolder.name.setText(model.nickname);
            // snsUser is read without a null check, so any item with a non-null model needs a
            // non-null KTSNSUser.
            viewHolder.nickname.setText(snsUser.getNickname());
            // The enabled state and the label are set on every bind, so a recycled button always
            // matches this item's lock state.
            viewHolder.actionButton.setEnabled(!locked);
            viewHolder.actionButton.setText(mContext.getText(locked ? StringIds.locked_label : StringIds.action_label));
	    }
	}
	
	private void bindListeners(SnsUserHolder viewHolder)
	{
		viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				SnsUserItem.this.notifyAction(2, SnsUserItem.this.model);
			}
		});
	    // The locked branch removes the handler explicitly, because a recycled button may still
	    // hold one bound for an unlocked item.
	    if(!locked)
	    {
    		viewHolder.actionButton.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    				SnsUserItem.this.notifyAction(1, SnsUserItem.this.model);
                }
    		});
	    }
	    else
	    {
	        viewHolder.actionButton.setOnClickListener(null);
	    }
	}
	
	@Override
	public void release()
	{
	    // bindData skips all work once model is null.
	    model = null;
	    snsUser = null;
		super.release();
	}
	
    @Override
    public void onEvent(int id, int what, Object data)
    {
        // Only id 1 is handled; the lock shows on the next getView.
        switch (id)
        {
            case 1:
                locked = true;
                break;
        }
    }

}
