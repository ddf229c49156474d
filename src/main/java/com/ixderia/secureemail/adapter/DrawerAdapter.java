package com.ixderia.secureemail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.DrawerModel.DrawerItem;
import com.ixderia.secureemail.constant.DrawerModel.DrawerItemType;
import com.ixderia.secureemail.util.UiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Drawer list backed by its own items list. The ArrayAdapter mutators are overridden so every
 * change goes to items and redraws the list.
 */
public class DrawerAdapter extends ArrayAdapter
{
	/**
	 * Field initializers run after super(), so getContext() is already set here.
	 */
	private LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	private final UnreadCountProvider listener;
	private List<DrawerItem> items;

	public DrawerAdapter(Context context, int textViewResource, List<DrawerItem> items, UnreadCountProvider listener)
	{
		super(context, textViewResource, items);
		// The caller's list is kept rather than copied, so adapter edits change it too. A null
		// list becomes a new empty one here, while the superclass still got null.
		this.items = (items == null ? new ArrayList<DrawerItem>() : items);
		this.listener = listener;
	}

	@Override
	public void add(Object object)
	{
		addItem((DrawerItem) object);
	}

	@Override
	public void addAll(Object[] objects)
	{
		addItems((DrawerItem[]) objects);
	}

	@Override
	public void addAll(Collection collection)
	{
		items.addAll(collection);
		notifyDataSetChanged();
	}

	@Override
	public int getPosition(Object object)
	{
		return indexOf((DrawerItem) object);
	}

	@Override
	public void insert(Object object, int position)
	{
		insertItem((DrawerItem) object, position);
	}

	@Override
	public void remove(Object object)
	{
		removeItem((DrawerItem) object);
	}

	@Override
	public void clear()
	{
		items.clear();
		notifyDataSetChanged();
	}

	public View createView(int position, ViewGroup parent)
	{
		int type = getItemViewType(position);
		View item = null;
		// Type 0 is a separator with no holder. Every other row carries a ViewHolder tag, which
		// getView relies on.
		if (type == 0)
		{
			item = this.inflater.inflate(R.layout.se_drawner_deliver, parent, false);
		}
		else
		{
			item = this.inflater.inflate(R.layout.se_drawer_list_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.title = ((TextView) item.findViewById(R.id.name));
			holder.icon = ((ImageView) item.findViewById(R.id.img));
			holder.unreadCount = ((TextView) item.findViewById(R.id.unread_count));
			item.setTag(holder);
		}
		return item;
	}

	public int getCount()
	{
		return this.items.size();
	}

	public DrawerItem getDrawerItem(int position)
	{
		return (DrawerItem) this.items.get(position);
	}

	public int indexOf(DrawerItem item)
	{
		return this.items.indexOf(item);
	}

	@Override
	public Object getItem(int position)
	{
		return getDrawerItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so they shift when items are inserted or removed.
		return position;
	}

	public int getItemViewType(int position)
	{
		return getDrawerItem(position) == DrawerItem.SEPARATOR ? 0 : 1;
	}

	public int getViewTypeCount()
	{
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// The framework hands back only views of the same type, so the holder cast below matches.
		if (view == null)
		{
			view = createView(position, parent);
		}
		if (getItemViewType(position) == 1)
		{
			DrawerItem item = getDrawerItem(position);
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.title.setText(item.getLabel(getContext()));
			holder.icon.setImageDrawable(UiUtils.getThemeDrawable(parent.getContext(), item.iconRes));
			// Only the UNREAD item shows a count. Other rows hide it, since a recycled view may
			// still show one.
			if (item.type == DrawerItemType.UNREAD)
			{
				holder.unreadCount.setVisibility(View.VISIBLE);
				holder.unreadCount.setText(String.valueOf(listener.getUnreadMessageCount()));
			}
			else
			{
				holder.unreadCount.setVisibility(View.GONE);
			}
		}
		return view;
	}

	public void addItem(DrawerItem item)
	{
		this.items.add(item);
		notifyDataSetChanged();
	}

	public void addItems(DrawerItem... newItems)
	{
		Collections.addAll(this.items, newItems);
		notifyDataSetChanged();
	}

	public void insertItem(DrawerItem item, int position)
	{
		this.items.add(position, item);
		notifyDataSetChanged();
	}
	
	public void removeItem(DrawerItem item)
	{
		// Removes only the first equal entry.
		this.items.remove(item);
		notifyDataSetChanged();
	}

	public List<DrawerItem> getItems()
	{
		return this.items;
	}

	private class ViewHolder
	{
		ImageView icon;
		TextView title;
		TextView unreadCount;
	}

	public static abstract interface UnreadCountProvider
	{
		public abstract int getUnreadMessageCount();
	}
}
