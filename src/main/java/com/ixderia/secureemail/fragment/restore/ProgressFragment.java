/*
 * Shows a progress screen during the restore, with an optional message passed in at creation.
 * getInstance stores the message in the arguments under the name of ExtraKey.MESSAGE.
 * onViewCreated puts it into the progress text only when that key is present; otherwise the
 * layout's own text stays.
 */
package com.ixderia.secureemail.fragment.restore;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.ExtraKey;

public class ProgressFragment extends BaseRestoreFragment {
    public static ProgressFragment getInstance(String message) {
        Bundle args = new Bundle();
        args.putString(ExtraKey.MESSAGE.name(), message);
        ProgressFragment f = new ProgressFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The menu is enabled only so that onCreateOptionsMenu can clear it, leaving this screen
        // with no actions.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.restore_processing_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getArguments() != null && getArguments().containsKey(ExtraKey.MESSAGE.name())) {
            ((TextView) view.findViewById(R.id.progress_text)).setText(getArguments().getString(ExtraKey.MESSAGE.name()));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }
}
