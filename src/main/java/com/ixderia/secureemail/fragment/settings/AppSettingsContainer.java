/*
 * Shows the application-wide settings under its own toolbar. The view holds a toolbar that becomes
 * the action bar, and a frame into which a new ApplicationSettingsFragment is placed each time the
 * view is created.
 */
package com.ixderia.secureemail.fragment.settings;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.ToolbarFragment;

public class AppSettingsContainer extends ToolbarFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Enabling the options menu lets the fragment's toolbar carry menu items, such as the
        // settings switcher added by SettingsFragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.clean_frame_toolbar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.frame, new ApplicationSettingsFragment())
                .commit();
    }

}
