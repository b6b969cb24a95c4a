/*
 * Renders a game's icon as one list row: the constructor sets up an icon loader that rounds the
 * corners of each loaded bitmap, and getView inflates or reuses the row before binding the icon
 * through that loader. The holder stored in the view's tag lets a recycled row skip the
 * findViewById lookup. release drops the model before the base class releases its own state.
 */
package com.elmetia.cell;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.ItemModel;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.ListItem;
import com.elmetia.forum.GameInfo;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;

public class AvatarCell extends ListItem{
	protected GameInfo model;
	
	public AvatarCell(GameInfo model){
		this.model = model;
		ElmeTiaCore.getContext();
		ImageLoader.initialize();
		// resource is inherited from ListItem. The override rounds each loaded bitmap with a
		// corner radius of 7.0 before handing it to the base display step.
		resource = new DefaultIconImage(this, ImageLoader.getIconCache()){
			@Override
			protected void showBitmap(View view, Bitmap bitmap) {
				Bitmap bt = BitmapUtil.getRoundedCornerBitmap(bitmap,7.0f);
				super.showBitmap(view, bt);
			}
		};
		resource.setPlaceholderResId(DrawableIds.defaultGameIcon);
	}
	
	@Override
	public ItemModel getModel() {
		return model;
	}
	
	static class AvatarHolder{
		ImageView avatarView;
	}
	
	@Override
	public View getView(View view, boolean isScrolling) {
		AvatarHolder holder;
		// A null view means there is no row to recycle, so one is inflated and its holder stored
		// as the tag. Otherwise the cast expects the recycled view to have come from this cell
		// type.
		if(view == null){
			final Context mContext = ElmeTiaCore.getContext();
			view = LayoutInflater.from(mContext).inflate(LayoutIds.avatarItem, null);
			holder = createHolder(view);
			view.setTag(holder);
		}else{
			holder = (AvatarHolder) view.getTag();
		}
		bindData(holder,isScrolling);
		bindListeners(holder);
		return view;
	}
	
	private AvatarHolder createHolder(View view){
		AvatarHolder holder = new AvatarHolder();
		holder.avatarView = (ImageView) view.findViewById(ViewIds.avatarImage);
		return holder;
	}
	
	private void bindData(AvatarHolder viewHolder,boolean isScrolling){
		if(model == null || viewHolder == null){
			return;
		}
		// A null or empty icon URL shows the placeholder icon on avatarView and returns.
		if(model.getIconUrl() == null || "".equals(model.getIconUrl())){
			viewHolder.avatarView.setImageResource(DrawableIds.defaultGameIcon);
			return;
		}
		// The URL is sized to 60 by 60 through buildSizedUrl, and the last argument is true only
		// when the list is not scrolling.
		resource.loadImage(DefaultIconImage.buildSizedUrl(model.getIconUrl(), 60,60), viewHolder.avatarView, !isScrolling);
	}
	
	private void bindListeners(AvatarHolder viewHolder){

	}
	
	@Override
	public void release(){
		// Once model is null, a later bindData returns before touching the views.
		model = null;
		super.release();
	}

}
