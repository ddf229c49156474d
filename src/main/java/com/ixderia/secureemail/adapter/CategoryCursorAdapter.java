/*
 * Shows email categories from a cursor as editable rows. newView only inflates the row layout, and
 * bindView fills the row on both new and recycled views. bindView builds a JwsCategory from the
 * current cursor row, shows its name and ring color, and attaches edit and delete listeners. Those
 * listeners read this adapter's activity and account fields when clicked.
 */
package com.ixderia.secureemail.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.CategoryUtil;
import com.ixderia.secureemail.view.CategoriesRingView;

public class CategoryCursorAdapter extends CursorAdapter
{
	/**
	 * Package-private so the edit and delete listeners in this package can read the activity and
	 * the account.
	 */
	BaseActivity activity;
	Account account;

	public CategoryCursorAdapter(BaseActivity baseActivity, Cursor cursor, boolean autoRequery,
		Account account)
	{
		super(baseActivity, cursor, autoRequery);
		this.account = account;
		activity = baseActivity;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		JwsCategory category = JwsCategory.buildFromCursor(cursor);
		// The row's category becomes the view tag. The color lookup below needs category.color to
		// be a key of CategoryUtil.colorByCategory, because intValue on a missing entry throws
		// NullPointerException.
		view.setTag(category);
		((TextView) view.findViewById(R.id.category_name)).setText(category.name);
		((CategoriesRingView) view
			.findViewById(R.id.color_view))
			.setColor(CategoryUtil.colorByCategory.get(category.color).intValue());
		// Fresh listeners are built on every bind, so a recycled row acts on the category now
		// shown rather than the one it held before.
		view.setOnClickListener(new EditCategoryClickListener(this,category));
		view.findViewById(R.id.delete)
			.setOnClickListener(new DeleteCategoryClickListener(this,category));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		LayoutInflater layoutInflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return layoutInflater.inflate(R.layout.se_category_edit_item, parent, false);
	}

}
