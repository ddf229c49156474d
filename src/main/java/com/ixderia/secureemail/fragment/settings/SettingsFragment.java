/*
 * Top-level settings screen that swaps a single frame between the app-wide settings and one
 * account's settings. The two factories record which view to open in ACTION_TYPE arguments, and
 * onViewCreated reads them to choose the first container. The switch_settings submenu lists a
 * global-preferences entry and every account email from mAccounts. A menu selection swaps the
 * child container by matching the item title against those same strings.
 */
package com.ixderia.secureemail.fragment.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.fragment.ToolbarFragment;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;

public class SettingsFragment extends ToolbarFragment {

    private static final String ACTION_APP_SETTINGS = "app_settings";
    private static final String ACTION_ACCOUNT_SETTINGS = "acc_settings";

    /**
     * This is a snapshot taken in onCreateView. It is used both to build the submenu and to match
     * selections, so the two always agree within one view.
     */
    private Account[] mAccounts;

    public static SettingsFragment getSettings(){
        SettingsFragment res = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ExtraKey.ACTION_TYPE.name(), ACTION_APP_SETTINGS);
        res.setArguments(args);

        return res;
    }

    public  static SettingsFragment getAccSettings(Account account, boolean isEmailClientSetup){
        SettingsFragment res = new SettingsFragment();

        Bundle args = new Bundle();
        args.putString(ExtraKey.ACTION_TYPE.name(), ACTION_ACCOUNT_SETTINGS);
        args.putString(ExtraKey.ACCOUNT_UUID.name(), account.getUuid());
        args.putBoolean(ExtraKey.IS_EMAIL_CLIENT_SETUP.name(), isEmailClientSetup);
        res.setArguments(args);
        return res;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mAccounts = Preferences.getPreferences(getContext()).getAccounts();
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.clean_frame, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // With no arguments, empty arguments or a missing ACTION_TYPE (which defaults to
        // app_settings), the app settings are shown. Any other action value is treated as account
        // settings.
        if(getArguments() == null || getArguments().isEmpty() ||
                ACTION_APP_SETTINGS.equals(getArguments().getString(ExtraKey.ACTION_TYPE.name(), ACTION_APP_SETTINGS))){
            showAppSettings();
        }else {
            String accountUuid = getArguments().getString(ExtraKey.ACCOUNT_UUID.name());
            Account account =  Preferences.getPreferences(getContext()).getAccount(accountUuid);
            boolean isEmailClientSetup = getArguments().getBoolean(ExtraKey.IS_EMAIL_CLIENT_SETUP.name());

            showAccSettings(account, isEmailClientSetup);
        }
    }

    private void showAppSettings(){
        getActivity().setTitle(getString(R.string.settings));
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.frame, new AppSettingsContainer())
                .commit();
    }

    private void showAccSettings(Account account, boolean isEmailClientSetup){
        getActivity().setTitle(getString(R.string.account_settings_action));
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.frame, AccountSettingsContainer.getInstance(account, isEmailClientSetup))
                .commit();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The switch_settings item is made visible here, and its submenu is rebuilt every time the
        // menu is prepared.
        MenuItem item = menu.findItem(R.id.switch_settings);
        item.setVisible(true);
        inflateSubMenu(item.getSubMenu());
    }

    private void inflateSubMenu(SubMenu subMenu){

        // The submenu is cleared first, because preparation can run many times and would otherwise
        // stack duplicate entries.
        subMenu.clear();

        subMenu.add(getString(R.string.global_preferences));

        for (Account account : mAccounts) {
            subMenu.add(account.getEmail());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Submenu items are added without ids, so a selection is identified by comparing its title
        // with the strings used to build the submenu.
        if(getString(R.string.global_preferences).equals(item.getTitle())){
            showAppSettings();
        }else {

            for (Account account : mAccounts) {
                if(account.getEmail().equals(item.getTitle())){
                    // Switching accounts from the menu always passes false for isEmailClientSetup,
                    // whatever the original arguments held.
                    showAccSettings(account, false);
                    return true;
                }
            }
            // A title that matches no account falls through to the default handling. The
            // global-preferences branch returns true at the end.
            return super.onOptionsItemSelected(item);
        }

        return  true;
    }
}
