/*
 * Backs a list of RSS items with a full copy and a filtered view of it. setItems replaces both
 * lists, filter rebuilds the visible list from all items by a case-insensitive text match, and
 * resetFilter restores the full list; every change notifies the list. Positions given to getView
 * and getRssItem index the visible list, not the full one.
 */
package com.ixderia.secureemail.rss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixderia.secureemail.R;

import java.util.ArrayList;

import nl.matshofman.saxrssreader.RssItem;

public class RssListAdapter extends BaseAdapter {
	
	private ArrayList<RssItem> allItems = new ArrayList<RssItem>(); // unfiltered items
	private ArrayList<RssItem> visibleItems = new ArrayList<RssItem>(); // filtered items
	private LayoutInflater inflater;
	
	public RssListAdapter(Context context, ArrayList<RssItem> allItems) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setItems(allItems);
	}

	@Override
	public int getCount() {
		return visibleItems == null ? 0 : visibleItems.size();
	}
	
	/**
	 * A null argument keeps the current items but still notifies the list.
	 */
	public void setItems(ArrayList<RssItem> allItems) {
		if (allItems != null) {
			this.allItems.clear();
			this.allItems.addAll(allItems);
			this.visibleItems.clear();
			this.visibleItems.addAll(allItems);
		}
		
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return getRssItem(position);
	}
	
	public RssItem getRssItem(int position) {
		return visibleItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports ID 0, so row IDs cannot tell items apart.
		return 0;
	}
	
	public View inflateView(ViewGroup rootView) {
		return inflater.inflate(R.layout.rss_item_view, rootView, false);
	}
	
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflateView(parent);
		}

		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(HtmlEntities.unescapeHtml(getRssItem(position).getTitle()));
		
		TextView description = (TextView) view.findViewById(R.id.description);
		description.setText(HtmlEntities.unescapeHtml(getRssItem(position).getDescription()));
		
		// The item is stored as the row's tag so that a click handler can read it back from the
		// view.
		view.setTag(getRssItem(position));
		
		return view;
	}
	
	public void filter(String text) {
		if (allItems == null) {
			return;
		}
		
		visibleItems.clear();
		
		// An item is kept when its title, description or content contains the text, ignoring case.
		// With the text "", every item that has any non-null field among these is kept.
		for (RssItem rssItem : allItems) {
			if (containsIgnoreCase(rssItem.getTitle(), text) ||
					containsIgnoreCase(rssItem.getTitle(), text) ||
						containsIgnoreCase(rssItem.getDescription(), text) ||
							containsIgnoreCase(rssItem.getContent(), text)) {
				visibleItems.add(rssItem);
			}
		}
		
		notifyDataSetChanged();
	}
	
	public void resetFilter() {
		visibleItems.clear();
		visibleItems.addAll(allItems);
		notifyDataSetChanged();
	}
	
	@SuppressLint("DefaultLocale")
	private boolean containsIgnoreCase(String str, String searchStr)
	{
		// A null field never matches, and searchStr must be non-null. Both sides are lowercased in
		// the default locale.
		return str != null && str.toLowerCase().contains(searchStr.toLowerCase());
	}

}
