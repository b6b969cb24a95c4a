/*
 * Shows a reward row with an icon, a name and a value taken from a KTRewardItem. The constructor
 * installs an image loader whose showBitmap rounds the corners of each loaded bitmap before
 * display. getView inflates or reuses the row and bindData fills it; the icon is the only part
 * fetched through the loader, while the name and value are set as text.
 */
package com.elmetia.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.image.ImageLoader;
import com.elmetia.open.KTRewardItem;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;

@SuppressLint("NewApi")
public class RewardItem extends ListItem
{
    
    public KTRewardItem reward;
    
    public RewardItem(KTRewardItem m)
    {
        reward = m;
        ImageLoader.initialize();
        // The override rounds every bitmap with a corner radius of 7 before handing it to the
        // default display.
        resource = new DefaultIconImage(this, ImageLoader.getIconCache()) {
        	@Override
        	protected void showBitmap(View view, android.graphics.Bitmap b) {
        		Bitmap bt = BitmapUtil.getRoundedCornerBitmap(b, 7.0F);
            	super.showBitmap(view, bt);
            }
        };
    }
    
    @Override
    public ItemModel getModel()
    {
        // This item exposes no model.
        return null;
    }
    
    static class RewardHolder
    {
        ImageView icon;
        TextView title;
        TextView value;
    }
    
    @Override
    public View getView(View mView, boolean isScrolling)
    {
        RewardHolder mHolder;
        if (mView == null)
        {
            Context mContext = ElmeTiaCore.getContext();
            mView = (View) LayoutInflater.from(mContext).inflate(LayoutIds.reward_item, null);
            mHolder = createHolder(mView);
            mView.setTag(mHolder);
        }
        else
        {
            mHolder = (RewardHolder) mView.getTag();
        }
        bindData(mHolder, isScrolling);
        // bindListeners has an empty body, so reward rows get no click handlers.
        bindListeners(mHolder);
        return mView;
    }
    
    private void bindListeners(RewardHolder holder)
    {
    }
    
    private RewardHolder createHolder(View mView)
    {
        RewardHolder mHolder = new RewardHolder();
        mHolder.icon = (ImageView) mView.findViewById(ViewIds.reward_icon);
        mHolder.title = (TextView) mView.findViewById(ViewIds.reward_name);
        mHolder.value = (TextView) mView.findViewById(ViewIds.reward_value);
        return mHolder;
    }
    
    private void bindData(RewardHolder viewHolder, boolean isScrolling)
    {
        // A null or empty icon URL falls back to the bundled reward icon; otherwise a 60x60
        // variant is requested, passing whether the list is idle.
        if (reward.getIcon() != null && !"".equals(reward.getIcon()))
        {
            resource.loadImage(DefaultIconImage.buildSizedUrl(reward.getIcon(), 60, 60), viewHolder.icon,
                    !isScrolling);
        }
        else
        {
            viewHolder.icon.setImageResource(DrawableIds.default_reward_icon);
        }
        
        viewHolder.title.setText(reward.getName());
        // Concatenation turns the value into a String, so setText receives characters; a bare int
        // would pick the overload that takes a resource id.
        viewHolder.value.setText(reward.getValue() + "");
    }
    
    @Override
    public void onEvent(int id, int what, Object data)
    {
    }
    
    @Override
    public void release()
    {
    	// bindData reads reward without a null check, so getView must not be called after release.
    	reward =null;
        super.release();
    }
    
}
