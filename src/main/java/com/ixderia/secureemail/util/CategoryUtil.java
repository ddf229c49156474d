/*
 * Turns stored category data into display colors. loadCategories reads an account's categories
 * from the content provider, sorted by name. getCategoryColors splits a message's comma-separated
 * id list and looks up each id in a map the caller builds, usually from that list. It then reads
 * each category's color from colorByCategory. The table is filled once when the class loads and
 * cannot be changed afterwards.
 */
package com.ixderia.secureemail.util;

import android.database.Cursor;
import android.graphics.Color;

import com.ixderia.secureemail.database.DatabaseContract.Tables.CategoryColumns;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.independentsoft.exchange.CategoryColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mail categories: the stored categories of an account and the colors the mail server's color
 * names stand for.
 */
public class CategoryUtil {

    /**
     * Display color of each server color name, in the server's palette order. NONE is transparent.
     */
    public static final Map<CategoryColor, Integer> colorByCategory;

    static {
        // LinkedHashMap keeps insertion order, so iterating the table walks the colors in the
        // order they are put here.
        Map<CategoryColor, Integer> colors = new LinkedHashMap<>();
        colors.put(CategoryColor.NONE, Color.TRANSPARENT);
        colors.put(CategoryColor.RED, 0xFFE7A1A2);
        colors.put(CategoryColor.ORANGE, 0xFFF9BA89);
        colors.put(CategoryColor.PEACH, 0xFFF7DD8F);
        colors.put(CategoryColor.YELLOW, 0xFFFCFA90);
        colors.put(CategoryColor.GREEN, 0xFF78D168);
        colors.put(CategoryColor.TEAL, 0xFF9FDCC9);
        colors.put(CategoryColor.OLIVE, 0xFFC6D2B0);
        colors.put(CategoryColor.BLUE, 0xFF9DB7E8);
        colors.put(CategoryColor.PURPLE, 0xFFB5A1E2);
        colors.put(CategoryColor.MAROON, 0xFFDAAEC2);
        colors.put(CategoryColor.STEEL, 0xFFDAD9DC);
        colors.put(CategoryColor.DARK_STEEL, 0xFF6B7994);
        colors.put(CategoryColor.GRAY, 0xFFBFBFBF);
        colors.put(CategoryColor.DARK_GRAY, 0xFF6F6F6F);
        colors.put(CategoryColor.BLACK, 0xFF4F4F4F);
        colors.put(CategoryColor.DARK_RED, 0xFFC11A25);
        colors.put(CategoryColor.DARK_ORANGE, 0xFFE2620D);
        colors.put(CategoryColor.DARK_PEACH, 0xFFC79930);
        colors.put(CategoryColor.DARK_YELLOW, 0xFFB9B300);
        colors.put(CategoryColor.DARK_GREEN, 0xFF368F2B);
        colors.put(CategoryColor.DARK_TEAL, 0xFF329B7A);
        colors.put(CategoryColor.DARK_OLIVE, 0xFF778B45);
        colors.put(CategoryColor.DARK_BLUE, 0xFF2858A5);
        colors.put(CategoryColor.DARK_PURPLE, 0xFF5C3FA3);
        colors.put(CategoryColor.DARK_MAROON, 0xFF93446B);
        // Only the read-only view is published and the local map is not kept, so the table cannot
        // change after class initialisation.
        colorByCategory = Collections.unmodifiableMap(colors);
    }

    /**
     * The account's stored categories, by name.
     */
    public static ArrayList<JwsCategory> loadCategories(Account account) {
        // Stays the returned empty list when the query yields no cursor, so callers never get
        // null.
        ArrayList<JwsCategory> categories = new ArrayList<>();
        // Filters on the account id, passed as a bound argument rather than spliced into the
        // selection, and sorts ascending by name.
        Cursor cursor = SecureEmailApplication.getInstance().getContentResolver().query(
                SecureEmailContentProvider.categoryUri, null,
                CategoryColumns.userId.name() + " = ?", new String[]{String.valueOf(account.getId())},
                CategoryColumns.name.name() + " ASC");
        if (cursor != null) {
            // The cursor is closed even when building the list throws.
            try {
                categories = JwsCategory.buildArrayFromCursor(cursor);
            } finally {
                cursor.close();
            }
        }
        return categories;
    }

    /**
     * Colors of the categories a message carries. categoryIds is the stored form ",3,7,"; ids not
     * in the map are skipped. Null when none is left.
     */
    public static int[] getCategoryColors(Map<Integer, JwsCategory> categories, String categoryIds) {
        // A null map, or a null or empty id string, returns null before any parsing.
        if (categories == null || StringUtils.isNullOrEmpty(categoryIds)) {
            return null;
        }
        List<Integer> colors = new ArrayList<>();
        // ",3,7," splits into "", "3" and "7"; Java drops the trailing empty piece, and the
        // leading one is skipped below.
        for (String id : categoryIds.split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            // A piece that is not a number, such as "x", is logged and skipped, and the remaining
            // ids are still read.
            try {
                JwsCategory category = categories.get(Integer.valueOf(id.trim()));
                // Unknown ids and categories without a color add nothing, so ",3,7," with only 3
                // present and RED gives {0xFFE7A1A2}.
                if (category != null && category.color != null) {
                    colors.add(colorByCategory.get(category.color));
                }
            } catch (NumberFormatException e) {
                AppLogger.logError(e);
            }
        }
        // Returns null rather than an empty array, so callers need only a null check.
        if (colors.isEmpty()) {
            return null;
        }
        // Unboxes into a primitive array, keeping the ids' order.
        int[] result = new int[colors.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = colors.get(i);
        }
        return result;
    }
}
