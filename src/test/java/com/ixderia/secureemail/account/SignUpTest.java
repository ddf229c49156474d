/*
 * Walks a new user through sign-up, from the account setup wizard to the filled-in credentials.
 * The wizard's sign-in button starts the sign-up screen for a result. The test fills that screen's
 * form and waits on the processing screen. It then moves a hand-driven Rx clock so the screen's
 * polling finds the account active. Finally it hands the result back to the wizard. setUp replaces
 * the Rx computation scheduler and tearDown resets it, so every test in the class relies on that
 * pairing.
 */
package com.ixderia.secureemail.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.CreateAccountActivity;
import com.ixderia.secureemail.activity.SignUpActivityNew;
import com.ixderia.secureemail.fragment.signup.ProcessingFragment;
import com.ixderia.standin.AccountApiServer;
import com.ixderia.standin.FeedServer;

import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * The account API server and the feed server are created fresh for each test and stopped in
     * tearDown.
     */
    private AccountApiServer mApi;
    private FeedServer mWeb;
    // The processing screen polls every 20 s; its clock is moved by hand.
    private final TestScheduler mClock = new TestScheduler();

    @Before
    public void setUp() throws Exception {
        mApi = TestAccounts.accountApi();
        // The sleep in the test lasts 1000 ms, the same figure given here, so the account can be
        // active by the time the first poll runs.
        mApi.setActivationDelay(1000);
        mWeb = TestAccounts.web();
        // Every use of the Rx computation scheduler now gets mClock, so timers on it fire only
        // when the test calls advanceTimeBy.
        RxJavaHooks.setOnComputationScheduler(scheduler -> mClock);
    }

    @After
    public void tearDown() {
        // Resets the hooks first, so later tests get real schedulers even if stopping a server
        // throws.
        RxJavaHooks.reset();
        mApi.stop();
        mWeb.stop();
    }

    @Test
    public void signUpWaitsUntilActiveThenFillsTheWizard() throws Exception {
        CreateAccountActivity wizard = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        wizard.findViewById(R.id.sign_in).performClick();
        // The sign-up screen is built from the very intent the wizard started, so receiveResult at
        // the end can match that request.
        Intent request = Screens.startedForResult(wizard, SignUpActivityNew.class);
        SignUpActivityNew signup = Robolectric.buildActivity(SignUpActivityNew.class, request).setup().get();
        Spinner domains = signup.findViewById(R.id.email_domain);
        // The domain spinner fills asynchronously; the test waits for exactly one entry before
        // checking which one is selected.
        TestAccounts.waitFor(() -> domains.getCount() == 1);
        assertEquals("example.org", domains.getSelectedItem());

        Screens.type(signup, R.id.first_name, "Carol");
        Screens.type(signup, R.id.last_name, "Smith");
        Screens.type(signup, R.id.email_name, "carol");
        Screens.type(signup, R.id.password, "Secret-pass1");
        Screens.type(signup, R.id.password_confirm, "Secret-pass1");
        signup.findViewById(R.id.sign_in).performClick();
        TestAccounts.waitFor(() -> signup.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof ProcessingFragment);
        assertEquals("Creating your account…", ((TextView) signup.findViewById(R.id.sign_up_progress_message)).getText().toString());

        Thread.sleep(1000);
        // 20 s is one polling period, so this fires the first status check.
        mClock.advanceTimeBy(20, TimeUnit.SECONDS);
        // Runs the work the first poll posted to the main thread before the clock moves on.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        mClock.advanceTimeBy(10, TimeUnit.SECONDS);
        TestAccounts.waitFor(signup::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(signup).getResultCode());

        // Robolectric does not route the result back by itself, so the same request intent is
        // passed in with RESULT_OK.
        Shadows.shadowOf(wizard).receiveResult(request, Activity.RESULT_OK, null);
        TestAccounts.waitFor(() -> wizard.findViewById(R.id.account_username) != null);
        assertEquals("carol@example.org", ((TextView) wizard.findViewById(R.id.account_username)).getText().toString());
        assertEquals("Secret-pass1", ((TextView) wizard.findViewById(R.id.account_password)).getText().toString());
    }
}
