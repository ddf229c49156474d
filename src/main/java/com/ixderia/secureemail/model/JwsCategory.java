/*
 * Represents a mail category with a name, color and GUID. It is built from the Exchange library's
 * Category or from database cursor rows, into single objects, lists or maps. Equality and hashing
 * use guid, name and color but not the database id, so a category from the server equals the same
 * category read from the database.
 */
package com.ixderia.secureemail.model;

import android.database.Cursor;

import com.ixderia.secureemail.database.DatabaseContract;
import com.independentsoft.exchange.Category;
import com.independentsoft.exchange.CategoryColor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JwsCategory implements Serializable {

	private static final long serialVersionUID = 3634844948175137241L;
	/**
	 * -1 until read from a database row; buildFromCategory leaves it at -1.
	 */
	public int                id                  = -1;
	public CategoryColor      color;
	public String             name;
	public String             guid;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof JwsCategory) {
			JwsCategory category = (JwsCategory) obj;

			if (guid != null ? !guid.equals(category.guid) : category.guid != null)
				return false;
			if (name != null ? !name.equals(category.name) : category.name != null)
				return false;
			if (color != category.color)
				return false;

			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Mixes the same three fields that equals compares, so equal objects hash equally. id is
		// left out of both methods.
		int result = (color == null ? 0 : color.hashCode() * 31);
		result += (name == null ? 0 : name.hashCode() * 31 * 31);
		result += (guid != null ? guid.hashCode() : 0);

		return result;
	}

	public static JwsCategory buildFromCategory(Category category) {
		JwsCategory jwsCategory = new JwsCategory();
		jwsCategory.color = category.getColor();
		jwsCategory.guid = category.getGuid();
		jwsCategory.name = category.getName();
		return jwsCategory;
	}

	public static JwsCategory buildFromCursor(Cursor cursor) {
		JwsCategory jwsCategory = new JwsCategory();
		// The stored color must be an exact CategoryColor constant name, or valueOf throws.
		jwsCategory.color = CategoryColor.valueOf(cursor.getString(cursor.getColumnIndex(DatabaseContract.Tables.CategoryColumns.color.name())));
		jwsCategory.guid = cursor.getString(cursor.getColumnIndex(DatabaseContract.Tables.CategoryColumns.guid.name()));
		jwsCategory.name = cursor.getString(cursor.getColumnIndex(DatabaseContract.Tables.CategoryColumns.name.name()));
		jwsCategory.id = cursor.getInt(cursor.getColumnIndex(DatabaseContract.Tables.CategoryColumns._id.name()));
		return jwsCategory;
	}

	public static ArrayList<JwsCategory> buildArrayFromCursor(Cursor cursor) {
		ArrayList<JwsCategory> list = new ArrayList<>();
		// Advances from the cursor's current position, so a fresh cursor is read in full but one
		// that has already moved skips its earlier rows.
		while (cursor.moveToNext()) {
			list.add(buildFromCursor(cursor));
		}
		return list;
	}

	public static Map<String, JwsCategory> buildMapFromCursor(Cursor cursor) {
		Map<String, JwsCategory> result = new HashMap<>();
		while (cursor.moveToNext()) {
			// A later row with the same guid replaces the earlier entry.
			result.put(buildFromCursor(cursor).guid, buildFromCursor(cursor));
		}
		return result;
	}

	public static Map<Integer, JwsCategory> buildIdMapFromCursor(Cursor cursor) {
		Map<Integer, JwsCategory> result = new HashMap<>();
		while (cursor.moveToNext()) {
			// Keyed by database id. Like the other cursor builders, it reads from the current
			// position onward.
			result.put(buildFromCursor(cursor).id, buildFromCursor(cursor));
		}
		return result;
	}

	public static ArrayList<JwsCategory> buildArrayFromCategoryList(List<Category> categoryList) {
		ArrayList<JwsCategory> result = new ArrayList<>();
		for (Category category : categoryList) {
			result.add(buildFromCategory(category));
		}
		return result;
	}

}
