/*
 * Checks two billing clients against a local account API server, which is started with one known
 * account before each test and stopped after it. Each client returns an RxJava Observable, and
 * toBlocking().single() waits for its one value. Adding materialize() turns a failure into a
 * notification, so the error can be inspected instead of being thrown. With a wrong password, the
 * subscription client fails with HTTP 403 and a server message that ErrorParser reads out. The
 * OAuth status client fails with an OAuthException naming the 403.
 */
package com.ixderia.secureemail.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ixderia.billing.account.AccountClient;
import com.ixderia.billing.account.BillingTypes;
import com.ixderia.billing.client.ExchangeStatusClient;
import com.ixderia.billing.rest.ErrorParser;
import com.ixderia.billing.rest.dto.response.ExchangeStatus;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.standin.AccountApiServer;
import com.taldador.client.AppCredentials;
import com.taldador.client.OAuthException;

import retrofit2.adapter.rxjava.HttpException;

@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
    private AccountApiServer server;

    @Before
    public void startServer() {
        // A fresh server per test keeps accounts added by one test from being seen by another.
        server = TestAccounts.accountApi();
        server.addAccount("alice@example.org", "Secret-pass1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loginReadsUnpaidSubscriptionAndWrongPasswordGivesServerMessage() {
        assertEquals(BillingTypes.GoogleSubscriptionState.NO_SUBSCRIBE_GOOGLE,
                new AccountClient("alice@example.org", "Secret-pass1").getSubscribeInfo().toBlocking().single().getStatus());

        Throwable error = new AccountClient("alice@example.org", "wrong").getSubscribeInfo()
                .materialize().toBlocking().single().getThrowable();
        assertEquals(403, ((HttpException) error).code());
        assertEquals("Username or password incorrect", ErrorParser.getErrorMessage(error, "default"));
    }

    @Test
    public void statusClientSignsInThroughOAuth() {
        ExchangeStatus status = new ExchangeStatusClient(AppCredentials.getInstance(), "alice@example.org",
                "Secret-pass1").fetchStatus().toBlocking().single();
        assertEquals("alice@example.org", status.upn);
        // A successful status reply names the signed-in user and marks the email service active.
        assertTrue(status.active.email);

        Throwable error = new ExchangeStatusClient(AppCredentials.getInstance(), "alice@example.org", "wrong")
                .fetchStatus().materialize().toBlocking().single().getThrowable();
        assertTrue(error instanceof OAuthException);
        assertTrue(error.getMessage().contains("confirm response code: 403"));
    }
}
