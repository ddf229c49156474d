package com.ixderia.secureemail.fragment;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * An extension of {@link android.support.v4.app.Fragment} that supports adding an
 * action bar through a {@link android.support.v7.widget.Toolbar}.
 */
public abstract class ToolbarFragment extends Fragment
{
	/**
	 * The host activity must be an AppCompatActivity. The menu is invalidated so the options menu
	 * is rebuilt for the new toolbar.
	 */
	public void setSupportActionBar(final Toolbar toolbar)
	{
		((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
		getActivity().invalidateOptionsMenu();
	}
}
