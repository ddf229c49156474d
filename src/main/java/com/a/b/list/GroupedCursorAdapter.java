/*
 * Flattens a cursor into an Android list that interleaves group header rows with item rows. Each
 * row is copied as strings into an internal item MatrixCursor. A Grouper labels each row, and a
 * one-column header MatrixCursor gets a row whenever the label changes, while two maps translate
 * list positions to rows of either cursor. swapCursor rebuilds everything, appendCursor adds a
 * page after the existing rows, and getView asks the listener for more items as binding nears the
 * end of the list.
 */
package com.a.b.list;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.ixderia.secureemail.R;

import java.util.HashMap;

/**
 * CursorAdapter that shows cursor rows under group header rows.
 * 
 * 
 */
public abstract class GroupedCursorAdapter extends CursorAdapter {

	public enum GroupType {
		DATE, OTHER
	};

	private View.OnLongClickListener longClickListener;


	public static interface OnGetNewItemsListener {
		/**
		 * Callback. when get new items. Need do get new items
		 */
		public void onGetNewItems();
	}

	GroupType groupType;

	MatrixCursor itemCursor; // cursor containing all items
	MatrixCursor groupCursor; // cursor containing the group header labels
	
	
	private int groupColumn; // column on which to group

	public Grouper grouper; // null when items are not grouped

	private HashMap<Integer, Integer> headerPositions; // list position of header
														// views -> row in
														// groupCursor

	private HashMap<Integer, Integer> itemPositions; // location of item views,
														// by rows
	private String lastGroupLabel;

	/**
	 * To get more Items
	 */
	private OnGetNewItemsListener newItemsListener;
	
	/**
	 * Allows one load-more request per appended page; getView clears it after calling the
	 * listener, and appendCursor sets it again when rows arrive.
	 */
	private boolean loadMorePending = true;

	private Context context;

	public GroupedCursorAdapter(Context context, Cursor c,
			OnGetNewItemsListener onGetNewItemsListener,
			GroupType groupType, int groupColumn) {
		// The base class gets no cursor: the data lives only in the internal copies, and getCount,
		// getItem, getItemId and getView read from those copies.
		super(context, null, false);
		this.headerPositions = new HashMap<Integer, Integer>();
		this.itemPositions = new HashMap<Integer, Integer>();

		this.context = context;

		newItemsListener = onGetNewItemsListener;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Grouping must be set before swapCursor so the first rebuild already inserts headers.
		setGrouping(groupType, groupColumn);

		swapCursor(c);
	}

	/**
	 * Replace (Change) a cursor
	 */
	@Override
	public Cursor swapCursor(Cursor newCursor) {

		MatrixCursor oldCursor = itemCursor;

		rebuildCursors(newCursor);

		// the previous internal copy is returned; the cursor passed in is
		// closed once it has been copied
		return oldCursor;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		Cursor oldCursor = swapCursor(cursor);

		// Only the internal copy from the previous swap is closed here; the cursor passed in was
		// already closed after copying.
		if (oldCursor != null) {
			oldCursor.close();
		}
	}

	/**
	 * Only DATE gets a grouper; any other type, or null, leaves rows without headers. A new
	 * grouping affects only rows copied afterwards.
	 */
	public void setGrouping(GroupType type, int column) {
		this.groupType = type;
		this.groupColumn = column;

		if (this.groupType == null)
			this.grouper = null;
		else
			switch (this.groupType) {
			case DATE:
				this.grouper = new DateGrouper();
				break;

			default:
				this.grouper = null;

			}
	}

	public Cursor getCursor() {
		return itemCursor;
	}

	public int getCount() {
		// Headers count as list rows, so the list size is items plus headers.
		return (itemCursor != null) ? itemCursor.getCount()
				+ groupCursor.getCount() : 0;
	}

	public int getItemCount() {
		return (itemCursor != null) ? itemCursor.getCount() : 0;
	}
	
	/**
	 * Append a cursor to the existing cursor. Intended for use in pulling
	 * new results
	 */
	public void appendCursor(Cursor cursor){
		
		String thisGroupLabel;

		// The next row goes at thisPosition + 1; right after a rebuild both cursors are empty, so
		// this starts at -1.
		int thisPosition = getCount() - 1;

		if(cursor==null) return;

		// Starting from the previous page's last label means a page that continues the same group
		// adds no repeated header.
		thisGroupLabel = lastGroupLabel;

		if (cursor.moveToFirst()) {

			loadMorePending = true;
			do {
				Object[] values = new Object[cursor.getColumnCount()];

				// Every column is copied as a string, whatever its type in the source cursor.
				for (int i = 0; i < cursor.getColumnCount(); i++)
					values[i] = cursor.getString(i);

				if (grouper != null) {
					String x = grouper.getLabelFor(values[groupColumn]);

					// A header is added only when the label changes; e.g. labels Today, Today,
					// Yesterday give header 0, items 1 and 2, header 3, item 4. A null label adds
					// no header and keeps the current group.
					if (x != null && (!x.equals(thisGroupLabel))) {
						groupCursor.addRow(new String[] { x });

						headerPositions.put(thisPosition + 1,
								groupCursor.getCount() - 1);
						
						thisGroupLabel = x;
				
						thisPosition++;
					}

				}

				itemCursor.addRow(values);

				itemPositions.put(thisPosition + 1, itemCursor.getCount() - 1);
				thisPosition++;
				
			} while (cursor.moveToNext());
		}

		lastGroupLabel = thisGroupLabel;
		
		// The source cursor is closed here, so callers must not use it after appending.
		cursor.close();
		
		this.notifyDataSetChanged();
	}

	/**
	 * Returns the cursor for the current list item, of the {@link MatrixCursor}
	 * type
	 */
	public Object getItem(int position) {

		// Returns the shared cursor moved to the row, so the result must be read before another
		// call moves it; a position in neither map gives null.
		if (headerPositions.containsKey(position)) {
			if (groupCursor != null) {
				groupCursor.moveToPosition(headerPositions.get(position));
				return groupCursor;
			}
		} else if (itemPositions.containsKey(position)) {
			if (itemCursor != null) {
				itemCursor.moveToPosition(itemPositions.get(position));
				return itemCursor;
			}
		}
		return null;
	}

	public int getItemViewType(int position) {
		if (headerPositions.containsKey(position)) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Items are type 0 and headers type 1, so the list recycles item and header views separately.
	 */
	public int getViewTypeCount() {
		return 2;
	}

	public long getItemId(int position) {
		// Header positions give id 0; item ids are read from the _id column of the copied row.
		if (itemPositions.containsKey(position) && itemCursor!=null) {
			if (itemCursor.moveToPosition(itemPositions.get(position))) {
				return itemCursor.getLong(itemCursor.getColumnIndex("_id"));
			}
		}
		return 0;
	}


	private void rebuildCursors(Cursor incomingCursor) {

		// A null cursor clears only the item copy; with itemCursor null, getCount reports 0
		// whatever the header cursor holds.
		if (incomingCursor == null) {
			itemCursor = null;
			this.notifyDataSetInvalidated();
		} else {
			String columns[] = incomingCursor.getColumnNames();
			itemCursor = new MatrixCursor(columns);

			// Fresh cursors and maps drop every earlier row, header and position before the new
			// data is copied.
			groupCursor = new MatrixCursor(new String[] { "name" });

			headerPositions = new HashMap<Integer, Integer>();
			itemPositions = new HashMap<Integer, Integer>();

			lastGroupLabel = null;

			appendCursor(incomingCursor);
		}
	}

	/**
	 * Returns the view for the current list item
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor cursor = (Cursor) getItem(position);
		View v;
		if (cursor == null) {
			throw new IllegalStateException("couldn't move cursor to position "
					+ position);
		}

		if (getItemViewType(position) == 0) {
			if (convertView == null) {
				v = newItemView(context, cursor, parent, position);
			} else {
				v = convertView;
			}
			bindItemView(v, context, cursor, position);
			if (newItemsListener != null) {
				// Fires when the row ten before the last list row is bound, e.g. position 39 in a
				// 50-row list, and only if that row is an item.
				if (position == this.getCount() - 11
						&& loadMorePending) {
					newItemsListener.onGetNewItems();
					loadMorePending = false;
				}
			}
		} else {
			if (convertView == null) {
				v = newHeaderView(parent);
			} else {
				v = convertView;
			}
			bindHeaderView(v, cursor);
		}
		return v;
	}

	/**
	 * Override this method to create the view for new item
	 */
	protected abstract View newItemView(Context context, Cursor cursor,
			ViewGroup parent, int position);

	/**
	 * Override this method to bind a view with data
	 */
	protected abstract void bindItemView(View view, Context context,
			Cursor cursor, int position);

	/**
	 * getView creates views through newItemView and newHeaderView, so this base-class hook returns
	 * null and bindView does nothing.
	 */
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}
	
	protected void bindDropDownView(View view, Context context, Cursor cursor, int position){
		
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// do nothing
	}

	LayoutInflater inflater;

	private View newHeaderView(ViewGroup parent) {
		return inflater.inflate(R.layout.se_list_subtitle_clickable, parent,
				false);
	}

	private void bindHeaderView(View view, Cursor cursor) {
		((TextView) view.findViewById(R.id.name)).setText(cursor.getString(0));
		// The tag holds the header label so a long-click listener can read it from the view it
		// receives.
		view.setTag(cursor.getString(0));

		if (longClickListener != null)
			view.setOnLongClickListener(longClickListener);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent){
		View v;
		// Header positions get no drop-down view; item rows use the base class's newDropDownView
		// and the bindDropDownView hook, which is empty unless a subclass overrides it.
		if (getItemViewType(position) == 0) {
			Cursor cursor = (Cursor) getItem(position);			
			if (convertView == null) {
				v = newDropDownView(context, cursor, parent);
			} else {
				v = convertView;
			}
			bindDropDownView(v, context, cursor, position);
		} else {
			v = null;
		}
		return v;
	}
	
	public void setOnItemLongClickListener(View.OnLongClickListener l) {
		longClickListener = l;
	}

}
