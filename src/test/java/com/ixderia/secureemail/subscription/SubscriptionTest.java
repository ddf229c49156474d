/*
 * Opens the subscription screen for an account on the test's account API server and checks the
 * status text the account service gives. It then checks that pressing buy leaves the subscription
 * unpaid. Both servers are started fresh before each test and stopped after it. After the purchase
 * attempt, the test asks the account service directly through AccountClient and expects no
 * subscription, with the screen unchanged.
 */
package com.ixderia.secureemail.subscription;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.ixderia.billing.account.AccountClient;
import com.ixderia.billing.account.BillingTypes;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.constant.DrawerModel.DrawerItem;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.standin.AccountApiServer;
import com.ixderia.standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    private AccountApiServer mAccountApi;
    private FeedServer mConnectivityCheck;

    @Before
    public void setUp() throws Exception {
        mAccountApi = TestAccounts.accountApi();
        mConnectivityCheck = TestAccounts.web();
    }

    @After
    public void tearDown() {
        mConnectivityCheck.stop();
        mAccountApi.stop();
    }

    @Test
    public void statusComesFromTheAccountServiceAndAPurchaseStaysUnpaid() {
        TestAccounts.freshMailStore();
        TestAccounts.create(mAccountApi, "alice@example.org", "Secret-pass1");
        TestAccounts.bindable(MessageControlService.class);
        SEMainActivity main = Robolectric.buildActivity(SEMainActivity.class).setup().get();
        // The screen is opened without idling; the wait below covers the fragment transaction and
        // the service call.
        main.openPreviousFragment(DrawerItem.SUBSCRIPTION);

        // The status view is filled only after the account service answers, so the test polls
        // until the view exists and is shown.
        TestAccounts.waitFor(() -> main.findViewById(R.id.secure_pack_state) != null
                && main.findViewById(R.id.secure_pack_state).isShown());
        TextView state = main.findViewById(R.id.secure_pack_state);
        assertEquals("You have no subscription.", state.getText().toString());

        View buy = main.findViewById(R.id.button_subscription_buy);
        buy.performClick();
        // Drains the main looper so the buy click's posted work runs before the checks.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // the store answers unpaid: nothing reaches the account service, the screen stays the same
        assertEquals(BillingTypes.GoogleSubscriptionState.NO_SUBSCRIBE_GOOGLE,
                new AccountClient("alice@example.org", "Secret-pass1").getSubscribeInfo().toBlocking().single().getStatus());
        assertEquals("You have no subscription.", state.getText().toString());
        assertEquals(View.VISIBLE, buy.getVisibility());
    }
}
