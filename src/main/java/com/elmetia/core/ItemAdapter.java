package com.elmetia.core;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;

public class ItemAdapter extends BaseAdapter
{
	private boolean isScrolling;
	private AdapterView<?> listView;
	private ArrayList<ListItem> items;
	private int viewTypeCount;

	public ItemAdapter(Context context, AdapterView<?> listView, ArrayList<ListItem> items)
	{
		this.listView = listView;
		this.items = items;
		initialize();
	}

	private void initialize()
	{
		if (items == null)
		{
			items = new ArrayList<ListItem>();
		}

		viewTypeCount = countViewTypes();
		bindItems();
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		ListItem item = items.get(position);
		item.setOrderId(position);
		return item;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		ListItem listItem = (ListItem) getItem(position);
		View listView = listItem.getView(convertView, isScrolling);
		return listView;
	}

	public void refreshItem(int pos) {
		int offset = listView.getFirstVisiblePosition();
		int headerCount = 0;
		if (listView instanceof ListView) {
			ListView lv = (ListView)listView;
			headerCount = lv.getHeaderViewsCount();
		}

		int globalPos = pos - offset + headerCount;
		if (globalPos < 0 || globalPos >= listView.getChildCount()) {
			return;
		}
		View targetView = listView.getChildAt(globalPos);
		ListItem listItem = (ListItem) getItem(pos);
		listItem.getView(targetView, false);
	}
	
	public void refreshVisibleItems()
	{
		int offset = listView.getFirstVisiblePosition();
		int headerCount = 0;
		if (listView instanceof ListView) {
			ListView lv = (ListView)listView;
			headerCount = lv.getHeaderViewsCount();
		}
		
		int FirstVisiblePosition = listView.getFirstVisiblePosition();
		int count = listView.getChildCount();
		for (int i=0; i<count; ++i) {
			View view = listView.getChildAt(i);
			int pos = FirstVisiblePosition+i-headerCount;
			if (pos>=0 && pos<getCount()) {
				ListItem listItem = (ListItem) getItem(pos);
				listItem.getView(view, false);
			}
		}
	}

	public void clear()
	{
		if (items != null)
		{
			for (ListItem item : items)
			{
				item.release();
			}
			items.clear();
		}
		viewTypeCount = countViewTypes();
	}

	public void add(ListItem item)
	{
		item.setListAdapter(this);
		if (items == null)
		{
			items = new ArrayList<ListItem>();
		}
		items.add(item);
		viewTypeCount = countViewTypes();
	}

	public void addAll(ArrayList<ListItem> items)
	{
		if (this.items == null)
		{
			this.items = new ArrayList<ListItem>();
		}
		if (items != null)
		{
			int len = items.size();
			for (int i = 0; i < len; i++)
			{
				ListItem item = items.get(i);
				item.setListAdapter(this);
				this.items.add(item);
			}
		}

		viewTypeCount = countViewTypes();
		KTLog.d("YoAdapter", "listitem Num="+this.items.size());

	}

	public void insertAll(ArrayList<ListItem> items, int pos)
	{
		if (this.items == null)
		{
			this.items = new ArrayList<ListItem>();
		}
		if (items != null)
		{
			int len = items.size();
			for (int i = 0; i < len; i++)
			{
				ListItem item = items.get(i);
				item.setListAdapter(this);
			}
			this.items.addAll(pos, items);
			viewTypeCount = countViewTypes();
		}
	}

	public void remove(ListItem item)
	{
		items.remove(item);
		viewTypeCount = countViewTypes();
	}

	public void removeModel(ItemModel model)
	{
		removeById(model.getId());
	}
	
	public void removeById(String modelId)
	{
		int pos = indexOf(modelId);
		if (pos>=0) {
			items.remove(pos);
		}
		
		viewTypeCount = countViewTypes();
	}
	
	public ItemModel getModel(String modelId) {
		
		int pos = indexOf(modelId);
		if(pos>=0) {
			return (ItemModel)(items.get(pos).getModel());
		}
		return null;
	}

	public ListItem getItemById(String id)
    {
        if (!TextUtils.isEmpty(id))
        {
            int index = indexOf(id);

            if (index != -1)
            {
                return items.get(index);
            }
        }

        return null;
    }

	public int indexOf(String modelId) {
		
		int pos = -1;
		if(!TextUtils.isEmpty(modelId)) {
			ItemModel tempModel = null;
			int len = items.size();
			for(int i=0;i<len;i++) {
				tempModel = items.get(i).getModel();
				if(modelId.equals(tempModel.getId())) {
					pos = i;
					break;
				}
			}
		}
		return pos;
	}

	private void bindItems()
	{
		// bind adapter for items
		int len = items.size();
		for (int i = 0; i < len; i++)
		{
			items.get(i).setListAdapter(this);
		}
	}

	public void refresh()
	{
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position)
	{
		return ((ListItem) getItem(position)).getSpanCount();
	}

	@Override
	public int getViewTypeCount()
	{
		return viewTypeCount;
	}

	private int countViewTypes()
	{
		if (items == null || items.size() < 1)
		{
			return 1;
		}
		String typeStr = "";
		int num = 0;
		int itemType = 0;
		int len = items.size();
		for (int i = 0; i < len; i++)
		{
			itemType = items.get(i).getSpanCount();
			String tmpType = "#" + String.valueOf(itemType) + "#";
			if (typeStr.indexOf(tmpType) != -1)
			{

			}
			else
			{
				typeStr += tmpType;
				num++;
			}
		}
		return num;
	}

	public void setScrolling(boolean isScrolling)
	{
		this.isScrolling = isScrolling;
	}

	public static ItemAdapter fromAdapterView(AdapterView adapterView) {
		Adapter adapter = adapterView.getAdapter();
		if( adapter instanceof HeaderViewListAdapter ) {
			return (ItemAdapter) ((HeaderViewListAdapter)adapter).getWrappedAdapter();
		} else {
			return (ItemAdapter) adapter;
		}
	}

}
