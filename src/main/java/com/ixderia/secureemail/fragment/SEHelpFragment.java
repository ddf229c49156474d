/*
 * Help screen that shows the app version and build code, opens the tips screen and, unless
 * DeviceAdminHelper.isSecureOS() returns true, opens the knowledge-base page after an asynchronous
 * internet check. It also hides every shared toolbar menu item it looks up, since none of them
 * apply here.
 */
package com.ixderia.secureemail.fragment;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.activity.SERssActivity;
import com.ixderia.secureemail.activity.TipsActivity;
import com.ixderia.secureemail.admin.DeviceAdminHelper;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.NetworkUtils;

public class SEHelpFragment extends ToolbarFragment{

    private Button mTips;

    @Override
    public void onResume() {
        // Enables the options-menu callbacks so that onPrepareOptionsMenu runs and can hide the
        // shared toolbar items.
        setHasOptionsMenu(true);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.se_help_fragment, container, false);
        // Builds the version label as "<version> (<code>)", which is then inserted into the
        // secureemail_app_v string resource.
        String appName = SecureEmailApplication.getAppVersion() + " (" + SecureEmailApplication.getAppVersionCode() + ")";
        TextView appVersionText = (TextView) mView.findViewById(R.id.textView2);
        appVersionText.setText(getString(R.string.secureemail_app_v, appName));
        return mView;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));
        mTips = (Button) view.findViewById(R.id.tips);
        mTips.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The cast requires the host activity to be SEMainActivity; any other host throws
                // ClassCastException on the tap.
                TipsActivity.show((SEMainActivity)getActivity());
            }
        });
        Button mHelp = (Button) view.findViewById(R.id.help);
        // When DeviceAdminHelper.isSecureOS() returns true the help button is removed from the
        // layout and gets no listener at all.
        if(DeviceAdminHelper.isSecureOS()){
            mHelp.setVisibility(View.GONE);
        }else{
            mHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The check finishes later and calls back one of the two listener methods, by
                    // which time the user may have left this screen.
                    NetworkUtils.checkInternetAsync(getActivity(), null, new NetworkUtils.InternetCheckListener() {
                        @Override
                        public void onInternetUnavailable() {
                            // Skips the toast once the fragment is removed, when the activity may
                            // no longer be available.
                            if (isAdded())
                                ((BaseActivity) getActivity()).showToast(getString(R.string.no_internet_connection_available), true);
                        }
                        
                        @Override
                        public void onInternetAvailable() {
                            // The same isAdded() guard applies here, because getActivity() can
                            // return null once the fragment is detached.
                            if (isAdded())
                                SERssActivity.openKb(getActivity());
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Each findItem call expects the item to exist in the activity's menu; a missing id
        // returns null and the setVisible call would throw.
        menu.findItem(R.id.search).setVisible(false);
        menu.findItem(R.id.set_sort).setVisible(false);
        menu.findItem(R.id.select_all).setVisible(false);
        menu.findItem(R.id.refresh).setVisible(false);
        menu.findItem(R.id.switch_settings).setVisible(false);
        menu.findItem(R.id.send).setVisible(false);
        menu.findItem(R.id.add_attachment).setVisible(false);
        menu.findItem(R.id.delete).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }
}
