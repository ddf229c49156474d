package com.ixderia.secureemail.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixderia.securecontacts.ContactInfo;
import com.ixderia.securecontacts.DeviceContactsUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows which apps' accounts hold a device contact: one icon per app owning one of its raw
 * contacts.
 */
public class ContactIconLoader {

    public static void addAccountIcons(long contactId, Context context, LayoutInflater inflater, LinearLayout iconsLayout) {
        Set<String> shownPackages = new HashSet<>();
        int size = iconsLayout.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size) / 2;
        for (ContactInfo.RawContactEntry entry : DeviceContactsUtils.getRawContactsByContactId(context, contactId)) {
            // raw contacts of an unknown account type have no icon
            if (entry.icon == null || !shownPackages.add(entry.packageName)) {
                continue;
            }
            ImageView icon = new ImageView(inflater.getContext());
            icon.setImageDrawable(entry.icon);
            icon.setContentDescription(entry.appName);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 4, 0, size / 4, 0);
            iconsLayout.addView(icon, params);
        }
    }
}
