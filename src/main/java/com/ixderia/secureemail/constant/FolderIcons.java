/*
 * Maps folder names to themed sidebar icon attributes. The keys are StandardFolder constant names,
 * and any other name falls back to the custom-folder icon.
 */
package com.ixderia.secureemail.constant;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.util.UiUtils;
import com.independentsoft.exchange.StandardFolder;

import java.util.HashMap;

public class FolderIcons {
	private final static HashMap<String, Integer> iconsByFolder = new HashMap<>();
	static {
		iconsByFolder.put(StandardFolder.INBOX.name(), R.attr.iconSidebarInbox);
		iconsByFolder.put(StandardFolder.DRAFTS.name(), R.attr.iconSidebarDrafts);
		iconsByFolder.put(StandardFolder.SENT_ITEMS.name(), R.attr.iconSidebarSent);
		iconsByFolder.put(StandardFolder.DELETED_ITEMS.name(), R.attr.iconSidebarTrash);
		iconsByFolder.put(StandardFolder.CONTACTS.name(), R.attr.iconSidebarContacts);
	}

	public static Drawable getFolderIcon(Context context, String folder) {
		// Resolves the attribute through the current theme. A null or unknown folder name gets
		// iconCustomFolder; for example, "Projects" is not a key, so it gets that icon.
		return iconsByFolder.containsKey(folder) ? UiUtils.getThemeDrawable(context, iconsByFolder.get(folder)) : UiUtils.getThemeDrawable(context, R.attr.iconCustomFolder);
	}

	public static int getFolderIconRes(String folder) {
		// Returns a theme attribute ID rather than a drawable, so callers must resolve it against
		// a theme.
		return iconsByFolder.containsKey(folder) ? iconsByFolder.get(folder) : R.attr.iconCustomFolder;
	}
}
