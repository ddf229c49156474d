package com.ixderia.secureemail.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.FolderIcons;
import com.ixderia.secureemail.database.DatabaseContract.Tables.FolderColumn;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.view.helper.ItemTouchHelperAdapter;
import com.ixderia.secureemail.view.helper.OnRecycleViewInteractionListener;
import com.independentsoft.exchange.StandardFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Backs a RecyclerView of folders that can be checked and, when dragging is enabled, reordered.
 * loadFolders turns cursor rows into FolderItem objects, sorts them with FolderComparator and
 * notifies the view. Each holder sends taps and long presses to the shared FolderClickHandler,
 * which calls interactionListener. onItemMove swaps items and renumbers their order, and
 * getFolderOrder hands back id and position pairs for the current order.
 */
public class FolderSelectAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter
{
	/**
	 * Holds items in display order: index i here is adapter position i.
	 */
	private ArrayList<FolderItem> folders = new ArrayList();
	final boolean dragEnabled;
	private final String checkedColumn;
	/**
	 * Set only in loadFolders. Later moves and clicks leave it unchanged, so it reflects the last
	 * load.
	 */
	private int checkedCount = 0;
	/**
	 * One handler is shared by every holder that createHolder builds.
	 */
	private FolderClickListener clickListener = new FolderClickHandler(this);
	/**
	 * Package-private so FolderClickHandler can read it. It may be null, which the handler checks.
	 */
	FolderInteractionListener interactionListener;

	public FolderSelectAdapter(FolderInteractionListener interactionListener, String checkedColumn, boolean dragEnabled)
	{
		this.interactionListener = interactionListener;
		this.checkedColumn = checkedColumn;
		this.dragEnabled = dragEnabled;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindHolder((FolderViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return createHolder(parent, viewType);
	}

	public FolderViewHolder createHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_folder_item, parent, false);
		FolderViewHolder holder = new FolderViewHolder(view);
		holder.setClickListener(clickListener);
		return holder;
	}

	public void bindHolder(FolderViewHolder holder, int position)
	{
		holder.bind(getFolder(position));
	}

	/**
	 * Returns 0 when the list is empty. Otherwise it returns the folder's database _id.
	 */
	public long getItemId(int position)
	{
		FolderItem folder = getFolder(position);
		return folder != null ? folder.id : 0L;
	}

	/**
	 * An empty list gives null for any position. A non-empty list throws for a position outside 0
	 * to size minus 1.
	 */
	public FolderItem getFolder(int position)
	{
		return (folders != null) && (!folders.isEmpty()) ? (FolderItem) folders.get(position) : null;
	}

	public int getItemCount()
	{
		return (folders != null) && (!folders.isEmpty()) ? folders.size() : 0;
	}

	/**
	 * Collections.swap exchanges only the two items; it does not shift the ones between them. For
	 * source 2 and target 5, items 2 and 5 trade places, every order becomes its index, and rows 2
	 * to 5 are rebound. A drop onto an unselectable folder is refused with false. onDragDone is
	 * called without a null check, so dragging needs a listener.
	 */
	public boolean onItemMove(int source, int target)
	{
		boolean acceptTarget = false;
		if (((FolderItem) folders.get(target)).selectable)
		{
			Collections.swap(folders, source, target);
			for (int i = 0; i < folders.size(); i++)
			{
				((FolderItem) folders.get(i)).order = i;
			}
			notifyItemMoved(source, target);
			int start = Math.min(source, target);
			int end = Math.max(source, target);
			for (int i = start; i <= end; i++)
			{
				notifyItemChanged(i);
			}
			this.interactionListener.onDragDone();
			acceptTarget = true;
		}
		return acceptTarget;
	}

	/**
	 * Swiping a row away leaves the list unchanged.
	 */
	public void onItemDismiss(int position) {}

	/**
	 * Rebuilds the whole list from the cursor and needs a non-null unselectableFolders list. A row
	 * counts as checked when its checkedColumn value is 1. A folder whose standard name is in
	 * unselectableFolders is always checked and not selectable.
	 */
	public void loadFolders(Cursor cursor, List<String> unselectableFolders, boolean shouldShowContacts)
	{
		int previousListSize = folders.size();
		folders.clear();
		checkedCount = 0;
		if ((cursor != null) && (cursor.moveToFirst())) 
		{
			do
			{
				FolderItem folder = new FolderItem();
				folder.name = cursor.getString(cursor.getColumnIndex(FolderColumn.name.name()));
				folder.folderId = cursor.getString(cursor.getColumnIndex(FolderColumn.folderId.name()));
				folder.id = cursor.getLong(cursor.getColumnIndex(FolderColumn._id.name()));
				folder.standardFolderName = cursor.getString(cursor.getColumnIndex(FolderColumn.standardFolderName.name()));
				folder.selectable = (!unselectableFolders.contains(folder.standardFolderName));
				folder.checked = ((cursor.getInt(cursor.getColumnIndex(checkedColumn)) == 1) || (!folder.selectable));
				if (folder.checked)
				{
					// The count is taken before the contacts filter below, so a checked contacts
					// folder that is then left out still counts.
					checkedCount += 1;
				}
				folder.order = cursor.getInt(cursor.getColumnIndex(FolderColumn.foldersOrder.name()));
				if ((!StandardFolder.CONTACTS.name().equals(folder.standardFolderName)) || (shouldShowContacts))
				{
					folders.add(folder);
				}
			}
			while (cursor.moveToNext());
		}
		// Sorting after the load means the cursor's own row order does not matter.
		Collections.sort(folders, FolderComparator.getInstance());
		// Uses the larger of the new and old lengths. For example, 5 new items after 8 old ones
		// notifies positions 0 to 7.
		for (int i = 0; i < Math.max(folders.size(), previousListSize); i++)
		{
			notifyItemChanged(i);
		}
	}

	public int getCheckedCount()
	{
		return checkedCount;
	}

	/**
	 * Also rewrites each item's order field to its index. For 3 folders it returns (id0,0),
	 * (id1,1), (id2,2) in display order.
	 */
	public List<Pair<Long, Integer>> getFolderOrder()
	{
		ArrayList order = new ArrayList();
		for (int i = 0; i < folders.size(); i++)
		{
			((FolderItem) folders.get(i)).order = i;
			order.add(Pair.create(Long.valueOf(((FolderItem) folders.get(i)).id), Integer.valueOf(i)));
		}
		return order;
	}

	/**
	 * Registers itself for taps and long presses on the whole row and forwards both to the click
	 * listener that createHolder set.
	 */
	public class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
	{
		private FolderSelectAdapter.FolderClickListener clickListener;
		private CheckedTextView nameView;
		private ImageView iconView;
		private FolderSelectAdapter.FolderItem folder;

		public FolderViewHolder(View view)
		{
			super(view);
			this.nameView = ((CheckedTextView) view.findViewById(R.id.folder_name));
			this.iconView = ((ImageView) view.findViewById(R.id.folder_icon));
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		public void bind(FolderSelectAdapter.FolderItem folder)
		{
			this.nameView.setText(folder.name);
			// Disabling the row for an unselectable folder stops Android from reporting its taps
			// and long presses, and the text shows as disabled.
			this.nameView.setEnabled(folder.selectable);
			this.itemView.setEnabled(folder.selectable);
			this.iconView.setImageDrawable(FolderIcons.getFolderIcon(this.itemView.getContext(), folder.standardFolderName));
			this.nameView.setChecked(folder.checked);
			// Keeps the bound item so listeners can read it through getFolder.
			this.folder = folder;
		}

		public void setClickListener(FolderSelectAdapter.FolderClickListener clickListener)
		{
			this.clickListener = clickListener;
		}

		public FolderSelectAdapter.FolderItem getFolder()
		{
			return this.folder;
		}

		public void onClick(View v)
		{
			if (this.clickListener != null)
			{
				this.clickListener.onFolderClick(this);
			}
		}

		public boolean onLongClick(View v)
		{
			// With no listener, returns false so the long press is not consumed.
			return (this.clickListener != null) && (this.clickListener.onFolderLongClick(this));
		}
	}

	interface FolderClickListener 
	{
		void onFolderClick(FolderSelectAdapter.FolderViewHolder holder);
		boolean onFolderLongClick(FolderSelectAdapter.FolderViewHolder holder);
	}

	/**
	 * Plain data for one row. Its compareTo drives FolderComparator.
	 */
	public class FolderItem 
	{
		public long id;
		public String folderId;
		public String name;
		public String standardFolderName;
		public boolean checked;
		public boolean selectable;
		public int order;

		public FolderItem() {}

		/**
		 * Orders by selectable, with false first so unselectable folders lead, then by ascending
		 * order, then by standard folder name. A null argument compares as equal.
		 */
		public int compareTo(FolderSelectAdapter.FolderItem another)
		{
			if (another == null)
			{
				return 0;
			}
			int largeSmall = Boolean.valueOf(this.selectable).compareTo(Boolean.valueOf(another.selectable));
			if (largeSmall != 0)
			{
				return largeSmall;
			}
			int orderSmallLarge = Integer.valueOf(this.order).compareTo(Integer.valueOf(another.order));
			if (orderSmallLarge != 0)
			{
				return orderSmallLarge;
			}
			// When both names satisfy StringUtils.isNullOrEmpty they tie. When both are non-null,
			// String.compareTo decides. Otherwise the side whose name satisfies isNullOrEmpty
			// sorts first: a null name against "X" gives -1, and "X" against null gives 1.
			if (StringUtils.isNullOrEmpty(this.standardFolderName) && StringUtils.isNullOrEmpty(another.standardFolderName))
			{
				return 0;
			}
			if ((this.standardFolderName != null) && (another.standardFolderName != null))
			{
				return this.standardFolderName.compareTo(another.standardFolderName);
			}
			if (StringUtils.isNullOrEmpty(this.standardFolderName))
			{
				return -1;
			}
			return 1;
		}
	}

	/**
	 * Besides onItemClick, its parent interface provides the onStartDrag and onDragDone calls this
	 * adapter makes.
	 */
	public static abstract interface FolderInteractionListener extends OnRecycleViewInteractionListener<FolderSelectAdapter.FolderViewHolder>
	{
		public abstract void onItemClick(FolderSelectAdapter.FolderViewHolder holder);
	}
}
