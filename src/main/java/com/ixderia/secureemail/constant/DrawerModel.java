/*
 * Defines the sidebar entries: an item type, shared DrawerItem constants, and fixed item lists.
 * Three lists hold the folder rows, one for each message view mode (separated folders, chat view,
 * threaded view), and ITEMS_COMMON holds the rows shown below them. The lists are unmodifiable and
 * share the same DrawerItem instances, so a change to a public field of a constant shows up in
 * every list. Each *_EXCEPTIONS list holds StandardFolder names as strings, pairing each view mode
 * with the folders its list already shows.
 */
package com.ixderia.secureemail.constant;

import android.content.Context;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.admin.DeviceAdminHelper;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.StandardFolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * holds data for sidebar
 */
public class DrawerModel {

    /**
     * Tells what selecting an entry does. INBOX, UNREAD and the view-specific inbox rows have
     * their own types, while DRAFTS and SENT_ITEMS share MESSAGES and are told apart by
     * standardFolder.
     */
    public enum DrawerItemType {
        CONTACTS, FOLDERS, SETTINGS, MESSAGES, INBOX, KEY_MAMAGEMENT,
        HELP, CONTACT_US, INBOX_OUTBOX, THREADED_VIEW, SUBSCRIPTION, CUSTOM, ACCOUNT_SETTINGS,
        UNREAD, RULES
    }

    /**
     * An entry shows either labelRes, a string resource, or a literal label; getLabel decides
     * which is used. standardFolder and folderName are set only by the constructors that take
     * them.
     */
    public static class DrawerItem implements Serializable {

        public static final DrawerItem INBOX = new DrawerItem(R.string.inbox, R.attr.iconSidebarInbox, DrawerItemType.INBOX,
                StandardFolder.INBOX);
        public static final DrawerItem DRAFTS = new DrawerItem(R.string.drafts, R.attr.iconSidebarDrafts, DrawerItemType.MESSAGES,
                StandardFolder.DRAFTS);
        public static final DrawerItem UNREAD = new DrawerItem(R.string.panel_unread, R.attr.iconSidebarUnread, DrawerItemType.UNREAD);
        public static final DrawerItem SENT_ITEMS = new DrawerItem(R.string.sent, R.attr.iconSidebarSent, DrawerItemType.MESSAGES,
                StandardFolder.SENT_ITEMS);
        public static final DrawerItem ALL_FOLDERS = new DrawerItem(R.string.all_folders, R.attr.iconSidebarFolders, DrawerItemType.FOLDERS);

        public static final DrawerItem CONTACTS = new DrawerItem(R.string.contacts, R.attr.iconSidebarContacts, DrawerItemType.CONTACTS,
                StandardFolder.CONTACTS);
        public static final DrawerItem KEY_MANAGEMENT = new DrawerItem(R.string.key_management, R.attr.iconSidebarKeyManagement,
                DrawerItemType.KEY_MAMAGEMENT);

        public static final DrawerItem SETTINGS = new DrawerItem(R.string.settings, R.attr.iconSidebarSettings, DrawerItemType.SETTINGS);
        public static final DrawerItem ABOUT = new DrawerItem(R.string.about_secureemail_, R.attr.iconSidebarHelp, DrawerItemType.HELP);
        public static final DrawerItem CONTACT_US = new DrawerItem(R.string.contact_us, R.attr.iconSidebarContactUs, DrawerItemType.CONTACT_US);

        // inbox and outbox are in same folder
        public static final DrawerItem INBOX_OUTBOX = new DrawerItem(R.string.inbox, R.attr.iconSidebarInbox, DrawerItemType.INBOX_OUTBOX);

        public static final DrawerItem THREADED_VIEW_ITEM = new DrawerItem(R.string.inbox, R.attr.iconSidebarInbox, DrawerItemType.THREADED_VIEW);

        public static final DrawerItem SUBSCRIPTION = new DrawerItem(R.string.subscription, R.attr.iconSidebarSubscription, DrawerItemType.SUBSCRIPTION);

        public static final DrawerItem RULES = new DrawerItem(R.string.rules, R.attr.iconSidebarRules, DrawerItemType.RULES);

        // empty item that is used for separating items
        public static final DrawerItem SEPARATOR = new DrawerItem();
        public static final DrawerItem ACCOUNT_SETTINGS = new DrawerItem(R.string.account_settings_action, R.attr.iconActionBarAccPrefs, DrawerItemType.ACCOUNT_SETTINGS);

        public int labelRes;
        public String label;
        public int iconRes;
        public DrawerItemType type;
        public StandardFolder standardFolder;
        public String folderName;
        public DrawerItem(int labelRes, int iconRes, DrawerItemType type, StandardFolder standardFolder) {
            this.labelRes = labelRes;
            this.iconRes = iconRes;
            this.type = type;
            this.standardFolder = standardFolder;
        }

		/**
		 * This is the constructor for entries with a runtime label, such as custom folders. The
		 * folder ID is stored in folderName, and labelRes stays 0.
		 */
		public DrawerItem(String label, int iconRes, DrawerItemType type, StandardFolder folder, String folderId) {
			this.label = label;
			this.iconRes = iconRes;
			this.type = type;
			this.folderName = folderId;
		}

		public DrawerItem(int labelRes, int iconRes, DrawerItemType type) {
			this.labelRes = labelRes;
			this.iconRes = iconRes;
			this.type = type;
		}
		
		public DrawerItem() {
		}

		/**
		 * A non-empty label wins. Otherwise labelRes is resolved through the context. SEPARATOR
		 * has neither value set.
		 */
		public String getLabel(Context context) {
			return StringUtils.isNullOrEmpty(label) ? context.getString(labelRes) : label;
		}
    }

	/**
	 * Drafts and sent items get their own rows next to the inbox.
	 */
	public static final List<DrawerItem> ITEMS_SEPARATED_FODLERS = Collections.unmodifiableList(Arrays.asList(
            DrawerItem.INBOX, DrawerItem.SENT_ITEMS, DrawerItem.DRAFTS, DrawerItem.UNREAD));

    /**
     * Inbox and outbox are merged into one row, so SENT_ITEMS is absent here and in
     * CHAT_VIEW_EXCEPTIONS.
     */
    public static final List<DrawerItem> ITEMS_CHAT_VIEW = Collections.unmodifiableList(Arrays.asList(
            DrawerItem.INBOX_OUTBOX, DrawerItem.DRAFTS, DrawerItem.UNREAD));

    public static final List<DrawerItem> ITEMS_THREADED_VIEW = Collections.unmodifiableList(Arrays.asList(
            DrawerItem.THREADED_VIEW_ITEM, DrawerItem.SENT_ITEMS, DrawerItem.DRAFTS, DrawerItem.UNREAD));

	public static final List<DrawerItem> ITEMS_COMMON;
	static {
        // There are five separators. The list holds 13 items, or 12 when the SUBSCRIPTION row is
        // dropped on a secure OS; that check runs once, when the class loads.
        List<DrawerItem> items = new ArrayList<DrawerItem>();
		items.add(DrawerItem.SEPARATOR);
		items.add(DrawerItem.ALL_FOLDERS);
		items.add(DrawerItem.RULES);
		items.add(DrawerItem.SEPARATOR);
        items.add(DrawerItem.CONTACTS);
		items.add(DrawerItem.SEPARATOR);
        items.add(DrawerItem.KEY_MANAGEMENT);
		items.add(DrawerItem.SEPARATOR);
		items.add(DrawerItem.SETTINGS);
		items.add(DrawerItem.SEPARATOR);
		if (!DeviceAdminHelper.isSecureOS()) items.add(DrawerItem.SUBSCRIPTION);
        items.add(DrawerItem.ABOUT);
        items.add(DrawerItem.CONTACT_US);
		ITEMS_COMMON = Collections.unmodifiableList(items);
	}

	public static final List<String> SEPARATED_FOLDERS_EXCEPTIONS =  Collections.unmodifiableList(Arrays.asList(
		        StandardFolder.DRAFTS.name(),
                StandardFolder.INBOX.name(),
                StandardFolder.SENT_ITEMS.name()));

	public static final List<String> CHAT_VIEW_EXCEPTIONS = Collections.unmodifiableList(Arrays.asList(
			StandardFolder.DRAFTS.name(),
			StandardFolder.INBOX.name()));

	/**
	 * This is the same list object as SEPARATED_FOLDERS_EXCEPTIONS, since both views show inbox,
	 * sent items and drafts as rows.
	 */
	public static final List<String> THREADED_VIEW_EXCEPTIONS = SEPARATED_FOLDERS_EXCEPTIONS;
}
