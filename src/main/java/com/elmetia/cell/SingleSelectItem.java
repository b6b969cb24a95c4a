/*
 * Renders users as rows of a single-choice list, where choosing one row unchecks the one chosen
 * before. The selection lives in a static map from user id to Boolean that every instance shares,
 * next to a static reference to the currently checked CheckBox and a static circular default
 * avatar. The constructor records each user's starting state, bindData draws each box from the
 * map, and a row tap moves the single true entry to this user and reports code 0 with the
 * SsoDisabledState. Because this state is static, release on any instance clears it for all of
 * them.
 */
package com.elmetia.cell;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ViewActionListener;
import com.elmetia.forum.SsoDisabledState;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.widget.ButtonTouchListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SingleSelectItem extends ListItem
{
    private SsoDisabledState model;
    /**
     * This is the CheckBox currently drawn as checked, so a tap can uncheck it directly without
     * searching the other rows.
     */
    private static CheckBox checkedBox;
    private static Bitmap defaultAvatar;
    /**
     * Keyed by user id, so a second item for the same user overwrites the first one's entry.
     */
    private static HashMap<String, Boolean> selectionMap;
    
    public SingleSelectItem(ViewActionListener listener, SsoDisabledState m, boolean selected)
    {
        setListener(listener);
        
        model = m;
        if(selectionMap==null){
        	selectionMap = new HashMap<String, Boolean>();
        }
        // Example: constructing A with true and B with false leaves {A=true, B=false}, and
        // bindData then checks only A's box.
        selectionMap.put(m.user.userId,selected);
        if (resource == null)
        {
            ImageLoader.initialize();
            // Loaded avatars are cropped to circles before display; a null bitmap is passed on
            // unchanged.
            resource = new DefaultIconImage(this, ImageLoader.getIconCache()) {
            	@Override
            	protected void showBitmap(View view, Bitmap b) {
            		if (b != null) {
                		b = BitmapUtil.createCircleBitmap(b);
                	}
                	super.showBitmap(view, b);
                }
            };
            resource.setPlaceholderResId(DrawableIds.default_circle_avatar);
        }
         
        if(selected){
        	// A preselected item reports code 0 with its SsoDisabledState, the same payload a tap
        	// sends.
        	notifyAction(0, this.model);
        }
    }
    
    @Override
    public View getView(View mView, boolean isScrolling)
    {
        SingleSelectHolder mHolder;
        if (mView == null)
        {
            mView = (View) LayoutInflater.from(ElmeTiaCore.getContext()).inflate(LayoutIds.single_select_item, null);
            mHolder = createHolder(mView);
            mView.setTag(mHolder);
        }
        else
        {
            mHolder = (SingleSelectHolder) mView.getTag();
        }
        bindData(mHolder, isScrolling);
        bindListeners(mHolder);
        return mView;
    }
    
    private void bindListeners(final SingleSelectHolder holder)
    {

        holder.itemView.setOnTouchListener(new ButtonTouchListener());
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Tapping a row that is already checked does nothing, so a tap never leaves the
                // list with no choice.
                if (!holder.checkBox.isChecked())
                {
                	// If no box has been remembered yet, this row's own box stands in so the next
                	// line has one to uncheck.
                	if(checkedBox==null){
                		checkedBox =  holder.checkBox; 
                	}
                    checkedBox.setChecked(false);
                    Boolean selected = selectionMap.get(getUserId());
                    // Every true entry is cleared before this user's is set, which keeps at most
                    // one true value. Example: from {A=true, B=false}, tapping B gives {A=false,
                    // B=true} and B's box becomes checkedBox.
                    if(!selected){
                    	Iterator<Map.Entry<String, Boolean>> iterator = selectionMap.entrySet().iterator();
                    	Map.Entry<String, Boolean> itme = null;
                    	while(iterator.hasNext()){
                    	  itme = iterator.next();
                    	  if(itme.getValue())
                    		selectionMap.put(itme.getKey(),false);
                    	}
                    	holder.checkBox.setChecked(true);
                    	selectionMap.put(getUserId(),true);
                    	checkedBox = holder.checkBox;
                    	 SingleSelectItem.this.notifyAction(0,
                                 SingleSelectItem.this.model);
                    }
                }
            }
        });
    }
    
    private void bindData(SingleSelectHolder holder, boolean isScrolling)
    {
        if (model != null && holder != null)
        {
            if (!TextUtils.isEmpty(model.user.headUrl))
            {
                // Avatars here are requested at 120x120, and the loader is called without the
                // scrolling flag.
                resource.loadImage(DefaultIconImage.buildSizedUrl(model.user.headUrl, 120, 120), holder.avatar);
            }
            else
            {
                // The circular default avatar is decoded once and then shared by every row, since
                // the field is static.
                if (defaultAvatar == null)
                {
                    defaultAvatar = BitmapFactory.decodeResource(ElmeTiaCore.getContext().getResources(),
                            DrawableIds.default_avatar);
                    defaultAvatar = BitmapUtil.createCircleBitmap(defaultAvatar);
                }
                holder.avatar.setImageBitmap(defaultAvatar);
            }
            holder.name.setText(model.user.nickname);
            // Reading the map on every bind keeps recycled boxes in step with the selection, and
            // the row drawn as selected becomes checkedBox.
            Boolean isSelected = selectionMap.get(getUserId());
            holder.checkBox.setChecked(isSelected);
            if(isSelected){
            	checkedBox = holder.checkBox;
            }
        }
    }
    
    private SingleSelectHolder createHolder(View mView)
    {
        SingleSelectHolder mHolder = new SingleSelectHolder();
        mHolder.avatar = (ImageView) mView.findViewById(ViewIds.select_avatar);
        mHolder.name = (TextView) mView.findViewById(ViewIds.select_name);
        mHolder.checkBox = (CheckBox) mView.findViewById(ViewIds.select_checkbox);
        mHolder.itemView = mView;
        return mHolder;
    }
    
    @Override
    public ItemModel getModel()
    {
        // The nested user is returned, not the SsoDisabledState the item was built from.
        return model.user;
    }
    
    public String getUserId()
    {
        return model.user.userId;
    }
    
    static class SingleSelectHolder
    {
        ImageView avatar;
        TextView name;
        CheckBox checkBox;
        View itemView;
    }
    
    @Override
    public void release()
    {
        // These three fields are static, so this clears the selection, the remembered box and the
        // cached avatar for every instance. A later constructor creates a new map, but entries of
        // older items are gone.
        selectionMap = null;
        checkedBox = null;
        defaultAvatar = null;
        model=null;
        super.release();
    }
    
}
