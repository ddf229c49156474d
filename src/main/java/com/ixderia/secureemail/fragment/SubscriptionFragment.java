/*
 * Shows the user's subscription state and lets them buy, renew or cancel a subscription. When the
 * view is created, it reads the account's email and password, builds an AccountClient from them
 * and sets up the billing helper. When setup succeeds, or throws and billing is marked
 * unavailable, showInfo fetches the subscription from the server and switchState shows or hides
 * the buttons, app links and info text for that state. A successful purchase of the expected SKU
 * is sent to the server with its token and the device's first Google account, and each successful
 * subscribe or cancel response reloads the state through showInfo. One progress dialog instance is
 * shown before each server call and closed when its result or error arrives.
 */
package com.ixderia.secureemail.fragment;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billing.c_2;
import com.android.billing.IabResult;
import com.android.billing.f;
import com.ixderia.billing.account.AccountClient;
import com.ixderia.billing.account.BillingTypes;
import com.ixderia.billing.rest.dto.response.SubscribeInfo;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.DrawerModel;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.fragment.dialog.NewAlertDialog;
import com.ixderia.secureemail.fragment.dialog.ProgressDialogFragment;
import com.ixderia.secureemail.fragment.dialog.YesNoDialog;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.IntentUtils;
import com.ixderia.secureemail.util.NetworkUtils;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Clicks on all buttons and on the link text are routed through onClick, because the fragment
 * registers itself as their listener.
 */
public class SubscriptionFragment extends ToolbarFragment implements View.OnClickListener {

    /**
     * The purchase callback checks the result's a() against this value, so a purchase of any other
     * SKU is never forwarded to the server.
     */
    private static final String SKU_SUBSCRIBE = "com.ixderia.securepack.subscription.20";
    /**
     * Passed with each purchase request; onActivityResult hands activity results to the helper
     * before the superclass sees them.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Passed as the last argument of every purchase request made by subscribeGoogle.
     */
    private static final String DEVELOPER_PAYLOAD = "com.ixderia.secureemail.purchasetoken";
    /**
     * Used both to look up the device's Google accounts and to build the add-account settings
     * intent.
     */
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * Read from the activity in onViewCreated, so the credentials, and therefore the
     * AccountClient, exist only after that call.
     */
    private Account mAccount;

    /**
     * Copied by initAccountData and used to construct a new AccountClient on each initBillings
     * call.
     */
    private String mEmail;
    private String mPassword;

    private c_2 mHelper;
    private AccountClient mWHMCSHelper;

    private View mMainView;
    private View mButtonBuy;
    private View mButtonRenew;
    private View mButtonCancel;
    private View mViewApps;
    private TextView mSubTitle;
    private SEMainActivity mActivity;
    private TextView mTextViewInfo;

    /**
     * A single instance is shared by every network call; it is shown before each request and
     * closed by handleResponse, handleError or the success path of showInfo.
     */
    private ProgressDialogFragment mDialogFragment = ProgressDialogFragment.newInstance(R.string.progress_getting_data, 0, true);

    /**
     * Starts true and is set false only when initBillings throws; while false,
     * stateGoogleBillingUnavaliable hides buy and renew in the states that would offer them.
     */
    private boolean mIsGoogleBillingAvaliable = true;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Assigned before super.onCreate; the cast requires the host activity to be an
        // SEMainActivity, or a ClassCastException is thrown.
        mActivity = (SEMainActivity) getActivity();
        super.onCreate(savedInstanceState);
        // Needed so the host calls onPrepareOptionsMenu and onOptionsItemSelected, which provide
        // the refresh item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_subscription, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        mMainView = view;
        // Must run before initAccountData, which reads the email and password from this account.
        mAccount = mActivity.getAccount();

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mSubTitle = (TextView) view.findViewById(R.id.secure_pack_state);
        initAccountData();

        mViewApps = view.findViewById(R.id.include_subscription_apps);
        mButtonBuy = view.findViewById(R.id.button_subscription_buy);
        mButtonBuy.setOnClickListener(this);
        mButtonRenew = view.findViewById(R.id.button_subscription_renew);
        mButtonRenew.setOnClickListener(this);
        mButtonCancel = view.findViewById(R.id.button_subscription_cancel);
        mButtonCancel.setOnClickListener(this);
        view.findViewById(R.id.button_subscription_securechat).setOnClickListener(this);
        view.findViewById(R.id.button_subscription_securevoice).setOnClickListener(this);
        view.findViewById(R.id.textview_subscription_url).setOnClickListener(this);
        mTextViewInfo = (TextView) view.findViewById(R.id.textview_subscription_info);
        // The root stays hidden until switchState makes it visible, so no buttons appear before
        // the first state is known.
        mMainView.setVisibility(View.GONE);

        // Runs last because it needs the credentials from initAccountData, and its callback may
        // call showInfo, which touches the views found above.
        initBillings();
    }

    private void initAccountData() {
        mEmail = mAccount.getEmail();
        mPassword = mAccount.getPassword();
    }

    /**
     * Called when the view is created and again from the refresh item; each call builds a new
     * AccountClient and helper. If anything in the try block throws, billing is marked unavailable
     * but showInfo still runs, so the server state is shown without purchase buttons.
     */
    private void initBillings() {
        try {
            mWHMCSHelper = new AccountClient(mEmail, mPassword);
            String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
            // Create the helper, passing it our context and the public key to verify signatures with
            mHelper = new c_2(mActivity, base64EncodedPublicKey);
            mHelper.a(true, "BILLING_MAX");
            // The listener is called once setup finishes
            mHelper.a(new c_2.b_2() {
                public void onIabSetupFinished(IabResult result) {
                    // The setup result can arrive after the fragment is detached; returning early
                    // keeps it from driving the activity's dialogs.
                    if (isDetached()) {
                        return;
                    }
                    if (result.isSuccess()) {
                        showInfo();
                    } else if (mActivity != null) {
                        mActivity.closeDialog(mDialogFragment);
                        addGoogleAccount();
                    }
                }
            });
        } catch (Exception e) {
            mIsGoogleBillingAvaliable = false;
            showInfo();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper checks the result first; only when that returns false is the result passed to
        // the superclass.
        if (!mHelper.a(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.button_subscription_securechat:
                launchAppOrGoToPlaystore("com.ixderia.securechat");
                break;
            case R.id.button_subscription_securevoice:
                launchAppOrGoToPlaystore("com.ixderia.securevoice");
                break;
            // Buy and renew both start the same purchase of SKU_SUBSCRIBE; they differ only in
            // which states show them.
            case R.id.button_subscription_buy:
                subscribeGoogle();
                break;
            case R.id.button_subscription_renew:
                subscribeGoogle();
                break;
            case R.id.button_subscription_cancel:
                cancelWhmcs();
                break;
            case R.id.textview_subscription_url:
                // The link's displayed text is itself used as the URL to open.
                openLink(((TextView)v).getText().toString());
                break;
            default:
                break;
        }
    }

    private void subscribeGoogle() {
        mHelper.a(mActivity, SKU_SUBSCRIBE, REQUEST_CODE,
                new c_2.a_2() {
                    public void onIabPurchaseFinished(IabResult result, f purchase) {
                        if (isDetached()) {
                            return;
                        }

                        // The purchase is forwarded only if the result succeeded and its a()
                        // equals SKU_SUBSCRIBE; a() and b() become the sku and token arguments of
                        // subscribeWhmcs.
                        if (result.isSuccess() && purchase.a().equals(SKU_SUBSCRIBE)) {
                            subscribeWhmcs(purchase.a(), purchase.b());
                        }
                    }
                }, DEVELOPER_PAYLOAD);
    }

    /**
     * Shows the progress dialog, then runs the internet check and the subscription request on the
     * io scheduler and delivers results on the main thread. The flatMap requests the info whatever
     * Boolean the check emits, so an error from either step reaches handleError.
     */
    private void showInfo() {
        if (isDetached()) {
            return;
        }
        mActivity.showDialog(mDialogFragment, DialogType.PROGRESS_DIALOG.name());
        NetworkUtils.checkInternetObservable()
                .flatMap(new Func1<Boolean, Observable<SubscribeInfo>>() {
                    @Override
                    public Observable<SubscribeInfo> call(final Boolean connected) {
                        return mWHMCSHelper.getSubscribeInfo();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<SubscribeInfo>() {
                    @Override
                    public void call(final SubscribeInfo subscribeInfo) {
                        // A null result is treated as an error, which closes the dialog, shows a
                        // snackbar and leaves the screen.
                        if (subscribeInfo == null) {
                            handleError(new Exception("Subscription is null"));
                        } else {
                            mActivity.closeDialog(mDialogFragment);
                            // The dialog is closed before switchState makes the content visible
                            // with the state and end date.
                            switchState(subscribeInfo.getStatus(), subscribeInfo.endDate);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        handleError(throwable);
                    }
                });
    }

    /**
     * Returns the name of the first account of the Google type, or an empty string when there is
     * none, which subscribeWhmcs takes as a sign that no account exists.
     */
    private String getGoogleAccountId() {
        android.accounts.Account accounts[] = AccountManager.get(getContext()).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        if (accounts.length > 0) {
            return accounts[0].name;
        }
        return "";
    }

    private void subscribeWhmcs(final String sku, final String token) {
        if (isDetached()) {
            return;
        }
        String googleAccountId = getGoogleAccountId();
        // With no Google account on the device, the server is not called; the user is sent to add
        // one instead.
        if (TextUtils.isEmpty(googleAccountId)) {
            addGoogleAccount();
            return;
        }
        mActivity.showDialog(mDialogFragment, DialogType.PROGRESS_DIALOG.name());

        // Sends the app's package name, the purchase token, the SKU and the account name; the
        // response goes to handleResponse and any error goes to handleError.
        mWHMCSHelper
                .subscribeGoogle(getContext().getPackageName(), token, sku, googleAccountId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response<ResponseBody>>() {

                    @Override
                    public void call(final Response<ResponseBody> response) {
                        handleResponse(response);

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }
                });
    }

    /**
     * Logs the error even when the fragment is detached. Otherwise it closes the dialog, shows the
     * error snackbar and leaves the screen through a back press.
     */
    final void handleError(Throwable throwable) {
        AppLogger.logError((Exception) throwable);
        if (isDetached()) {
            return;
        }
        mActivity.closeDialog(mDialogFragment);
        mActivity.showSnackBar(mActivity.getString(R.string.subscription_error));
        mActivity.onBackPressed();
    }

    /**
     * The dialog is closed for every response, but only a successful one reloads the state; an
     * unsuccessful response leaves the current view as it was, with no message.
     */
    final void handleResponse(final Response<ResponseBody> response) {
        mActivity.closeDialog(mDialogFragment);
        if (response.isSuccessful()) {
            showInfo();
        }
    }

    /**
     * The cancel request is sent only after the user confirms in the yes/no dialog; declining
     * sends nothing.
     */
    private void cancelWhmcs() {
        NewAlertDialog dialog = YesNoDialog
                .newInstance(R.string.button_subscription_cancel, R.string.subscription_cancel_confirm)
                .onPositiveClick(new NewAlertDialog.Action() {
                    @Override
                    public void call() {
                        mActivity.showDialog(mDialogFragment, DialogType.PROGRESS_DIALOG.name());
                        mWHMCSHelper.cancelGoogleSubscribe()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<Response<ResponseBody>>() {

                                    @Override
                                    public void call(final Response<ResponseBody> response) {
                                        handleResponse(response);
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        handleError(throwable);
                                    }
                                });
                    }
                });
        // The confirmation dialog is shown under the DELETE_ACCOUNT name as its tag.
        mActivity.showDialog(dialog, DialogType.DELETE_ACCOUNT.name());
    }

    private void openLink(final String link) {
        final Intent intent = IntentUtils.webIntent(link);
        // When no activity can handle the link, nothing happens.
        if (IntentUtils.canResolveIntent(mActivity, intent)) {
            startActivity(intent);
        }
    }

    private void launchAppOrGoToPlaystore(final String appPackage) {
        // Uses the installed app's launch intent. When that cannot be resolved, for example
        // because the package is missing, it falls back to the market or web intent from
        // IntentUtils.
        final Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(appPackage);
        startActivity(!IntentUtils.canResolveIntent(mActivity, intent)
                ? IntentUtils.marketOrWebIntent(mActivity, true, appPackage)
                : intent);
    }

    /**
     * Makes the root visible, then sets each widget's visibility for the given state; the states
     * that offer buy or renew then call stateGoogleBillingUnavaliable, which can override them.
     * For example, UNSUBSCRIBED_GOOGLE with billing unavailable first shows renew, then hides it
     * and shows the info text. An unlisted state leaves the widgets as they were.
     */
    private void switchState(final BillingTypes.GoogleSubscriptionState state, final String endDate) {
        mMainView.setVisibility(View.VISIBLE);
        switch (state) {
            case NO_SUBSCRIBE_GOOGLE:
                mSubTitle.setText(buildHeaderString(R.string.label_subscription_header_no_sub, endDate));
                mButtonBuy.setVisibility(View.VISIBLE);
                mButtonRenew.setVisibility(View.GONE);
                mButtonCancel.setVisibility(View.GONE);
                mViewApps.setVisibility(View.VISIBLE);
                mTextViewInfo.setVisibility(View.GONE);
                stateGoogleBillingUnavaliable();
                break;
            case ACTIVE_GOOGLE:
                mSubTitle.setText(buildHeaderString(R.string.label_subscription_header_active, endDate));
                mButtonBuy.setVisibility(View.GONE);
                mButtonRenew.setVisibility(View.GONE);
                mButtonCancel.setVisibility(View.VISIBLE);
                mViewApps.setVisibility(View.VISIBLE);
                mTextViewInfo.setVisibility(View.VISIBLE);
                mTextViewInfo.setText(getString(R.string.label_subscription_info));
                break;
            case ACTIVE_WHMCS:
                mSubTitle.setText(buildHeaderString(R.string.label_subscription_header_active, endDate));
                mButtonBuy.setVisibility(View.GONE);
                mButtonRenew.setVisibility(View.GONE);
                mButtonCancel.setVisibility(View.GONE);
                mViewApps.setVisibility(View.VISIBLE);
                mTextViewInfo.setVisibility(View.VISIBLE);
                // The general info text and the second message are joined by a blank line.
                mTextViewInfo.setText(getString(R.string.label_subscription_info) + "\n\n" + getString(R.string.label_subscription_info_whmcs_only));
                break;
            case UNSUBSCRIBED_GOOGLE:
                mSubTitle.setText(buildHeaderString(R.string.label_subscription_header_cancelled, endDate));
                mButtonBuy.setVisibility(View.GONE);
                mButtonRenew.setVisibility(View.VISIBLE);
                mButtonCancel.setVisibility(View.GONE);
                mViewApps.setVisibility(View.GONE);
                mTextViewInfo.setVisibility(View.GONE);
                stateGoogleBillingUnavaliable();
                break;
            case EXPIRED_GOOGLE:
                mSubTitle.setText(buildHeaderString(R.string.label_subscription_header_expired, endDate));
                mButtonBuy.setVisibility(View.GONE);
                mButtonRenew.setVisibility(View.VISIBLE);
                mButtonCancel.setVisibility(View.GONE);
                mViewApps.setVisibility(View.GONE);
                mTextViewInfo.setVisibility(View.GONE);
                stateGoogleBillingUnavaliable();
                break;
            case EXPIRED_WHMCS:
                mSubTitle.setText(buildHeaderString(R.string.label_subscription_header_expired, endDate));
                mButtonBuy.setVisibility(View.GONE);
                mButtonRenew.setVisibility(View.GONE);
                mButtonCancel.setVisibility(View.GONE);
                mViewApps.setVisibility(View.GONE);
                mTextViewInfo.setVisibility(View.VISIBLE);
                mTextViewInfo.setText(getString(R.string.label_subscription_info_whmcs_only));
                break;
            default:
                break;
        }
    }

    /**
     * Wraps each argument in a colored font tag, passes the results as format arguments to the
     * string resource and parses the result as HTML. For example, the argument "X" becomes <font
     * color="#00b1f2" >X</font> in the resource's first placeholder and shows as colored text.
     */
    private Spanned buildHeaderString(final int stringWithFont, final String... args) {
        Object[] replacements = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            replacements[i] = "<font color=\"#00b1f2\" >" + args[i] + "</font>";
        }
        return Html.fromHtml(getString(stringWithFont, replacements));
    }

    /**
     * Does nothing while billing is available. Because it runs after a state's own settings, its
     * changes take precedence over them.
     */
    private void stateGoogleBillingUnavaliable() {
        if (!mIsGoogleBillingAvaliable) {
            mButtonBuy.setVisibility(View.GONE);
            mButtonRenew.setVisibility(View.GONE);
            mTextViewInfo.setVisibility(View.VISIBLE);
            mTextViewInfo.setText(R.string.label_subscription_info_whmcs_only);
        }
    }

    /**
     * Only when the settings intent can be resolved does it open that screen and return the drawer
     * to the previous item; otherwise the fragment stays as it is.
     */
    private void addGoogleAccount() {
        Intent intent = IntentUtils.addAccountSettingsIntent(mActivity, GOOGLE_ACCOUNT_TYPE);
        if (IntentUtils.canResolveIntent(mActivity, intent)) {
            startActivity(intent);
            openPreviousFragment();
        }
    }

    private void openPreviousFragment() {
        // Navigates back only when the arguments carry the last drawer item; getArguments() must
        // not be null here.
        if (getArguments().containsKey(ExtraKey.DRAWER_LAST_ITEM.name())) {
            mActivity.openPreviousFragment((DrawerModel.DrawerItem) getArguments().getSerializable(ExtraKey.DRAWER_LAST_ITEM.name()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh repeats the whole setup, building a new client and helper before the
                // state is reloaded.
                initBillings();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Hides the items of the shared menu that do not apply here, leaving only refresh visible.
        menu.findItem(R.id.search).setVisible(false);
        menu.findItem(R.id.set_sort).setVisible(false);
        menu.findItem(R.id.select_all).setVisible(false);
        menu.findItem(R.id.send).setVisible(false);
        menu.findItem(R.id.add_attachment).setVisible(false);
        menu.findItem(R.id.refresh).setVisible(true);
        menu.findItem(R.id.switch_settings).setVisible(false);
        menu.findItem(R.id.delete).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }
}
