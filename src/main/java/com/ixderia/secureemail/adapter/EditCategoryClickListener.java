/*
 * Handles a tap on a category row by opening CategoryEditorActivity.editCategory with the
 * adapter's activity, its account, the value 0 and the category captured at bind time.
 */
package com.ixderia.secureemail.adapter;

import android.view.View;

import com.ixderia.secureemail.activity.CategoryEditorActivity;
import com.ixderia.secureemail.model.JwsCategory;

class EditCategoryClickListener implements View.OnClickListener
{
	final CategoryCursorAdapter adapter;
	final JwsCategory category;
	EditCategoryClickListener(CategoryCursorAdapter categorycursoradapter, JwsCategory category)
	{
		adapter = categorycursoradapter;
		this.category = category;
	}

	@Override
	public void onClick(View view)
	{
		CategoryEditorActivity.editCategory(adapter.activity,adapter.account,0,category);
	}

}
