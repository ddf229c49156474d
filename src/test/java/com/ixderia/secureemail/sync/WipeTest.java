/*
 * Tests the remote wipe through a shadow DevicePolicyManager whose wipe calls are counted. A mail
 * triggers a wipe only when the subject carries the passphrase and the sender is the configured
 * wipe address. The command mail is then deleted from the server. Reaching the maximum number of
 * wrong lock passwords also wipes.
 */
package com.ixderia.secureemail.sync;

import static org.junit.Assert.assertEquals;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.StandardFolder;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.admin.SEDeviceAdminReceiver;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.util.PasswordGate;

@RunWith(RobolectricTestRunner.class)
public class WipeTest {

    private ShadowDevicePolicyManager mPolicy;

    @Before
    public void grantDeviceAdmin() {
        Context context = RuntimeEnvironment.getApplication();
        // The app's admin receiver is marked active for every test. The shadow is kept so each
        // test can read how many times a wipe was requested.
        mPolicy = Shadows.shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE));
        mPolicy.setActiveAdmin(new ComponentName(context, SEDeviceAdminReceiver.class));
    }

    @Test
    public void wipeMailFromATrustedSenderWipesOnSync() throws Exception {
        TestAccounts.freshMailStore();
        Account alice = TestAccounts.create("alice@mail.test", "Secret-pass1");
        Account bob = TestAccounts.create("bob@mail.test", "Secret-pass2");
        AppSettings.setWipePassphrase("k7x9");
        AppSettings.setWipeEmail("bob@mail.test");

        // Alice sends herself the right passphrase, but she is not the configured wipe sender, so
        // the sync must not wipe.
        MailFlow.send(alice, "wipe k7x9", null, "alice@mail.test");
        MailFlow.syncNow(alice);
        assertEquals(0, mPolicy.getWipeCalledTimes());

        // Bob matches both the passphrase and the configured sender, so this sync wipes exactly
        // once.
        MailFlow.send(bob, "wipe k7x9", null, "alice@mail.test");
        MailFlow.syncNow(alice);
        assertEquals(1, mPolicy.getWipeCalledTimes());
        // the command mail is deleted from the server; the untrusted one stays
        int left = 0;
        // The server inbox is queried directly, not the local store, so the test sees what was
        // deleted remotely. Two mails carry the subject: the count of 1 means Bob's was removed
        // and Alice's kept.
        for (Item item : alice.makeExchangeService().findItem(
                alice.makeExchangeService().getFolder(StandardFolder.INBOX).getFolderId()).getItems()) {
            left += "wipe k7x9".equals(((Message) item).getSubject()) ? 1 : 0;
        }
        assertEquals(1, left);
    }

    @Test
    public void tooManyWrongLockPasswordsWipe() {
        AppSettings.setLockPassword("lock-1234");
        // The loop makes one try fewer than the maximum. With a maximum of 5, four wrong tries
        // leave the device intact and the fifth wipes it.
        for (int i = 1; i < AppSettings.getMaxPasswordTries(); i++) {
            PasswordGate.verifyPassword("wrong");
        }
        assertEquals(0, mPolicy.getWipeCalledTimes());
        PasswordGate.verifyPassword("wrong");
        assertEquals(1, mPolicy.getWipeCalledTimes());
    }
}
