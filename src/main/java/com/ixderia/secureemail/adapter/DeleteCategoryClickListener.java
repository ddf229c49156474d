/*
 * Handles a tap on a category row's delete button by passing the adapter's activity, its account's
 * uuid and the category captured at bind time to CategoriesService.delete.
 */
package com.ixderia.secureemail.adapter;

import android.view.View;

import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.service.CategoriesService;

class DeleteCategoryClickListener implements View.OnClickListener
{
	final CategoryCursorAdapter adapter;
	final JwsCategory category;

	DeleteCategoryClickListener(CategoryCursorAdapter categorycursoradapter, JwsCategory category)
	{
		adapter = categorycursoradapter;
		this.category = category;
	}

	@Override
	public void onClick(View view)
	{
		CategoriesService.delete(adapter.activity, adapter.account.getUuid(),this.category);
	}
}
