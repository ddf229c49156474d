/*
 * Checks key creation for Bob's account through CreateKeyActivity. setUp starts a key directory
 * and an account API server that knows Bob's address and password. The test opens the screen,
 * refuses a bad passphrase, creates a key, waits for CreateAndPushKeyService to store it as
 * default, and checks it in the local store and the directory. A second creation then meets the
 * existing key, replaces it, and leaves one key for the address in the directory.
 */
package com.ixderia.secureemail.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.CreateKeyActivity;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.DatabaseManager;
import com.ixderia.secureemail.ldap.LdapUtils;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.service.CreateAndPushKeyService;
import com.ixderia.standin.AccountApiServer;
import com.ixderia.standin.KeyDirectoryServer;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchScope;

@RunWith(RobolectricTestRunner.class)
public class CreateKeyTest {
    private static final String EMAIL = "bob@127.0.0.1";
    private static final String PASSWORD = "Secret-pass1";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private KeyDirectoryServer mDirectory;
    /**
     * Built over the key directory with Bob's address and password; tearDown stops it before the
     * directory.
     */
    private AccountApiServer mApi;

    @Before
    public void setUp() throws Exception {
        TestAccounts.freshProcess();
        TestAccounts.freshMailStore();
        mDirectory = Keys.directory();
        mApi = Keys.accountApi(mDirectory, EMAIL, PASSWORD);
    }

    @After
    public void tearDown() {
        mApi.stop();
        mDirectory.stop();
    }

    /**
     * Builds the screen for the account, then idles and waits until the progress dialog is gone,
     * so the directory answer is in before the caller checks for a dialog.
     */
    private CreateKeyActivity open(Account account) throws Exception {
        // The intent CreateKeyActivity.createKey starts.
        Intent intent = new Intent(mApp, CreateKeyActivity.class)
                .putExtra(ExtraKey.ACCOUNT_UUID.name(), account.getUuid());
        CreateKeyActivity screen = Robolectric.buildActivity(CreateKeyActivity.class, intent).setup().get();
        // The key directory is asked first, behind a progress dialog.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        TestAccounts.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(DialogType.PROGRESS_DIALOG.name()) == null);
        return screen;
    }

    /**
     * Fills both passphrase fields and both key word fields with the same value each, so only the
     * passphrase rule can refuse, then taps OK.
     */
    private static void type(CreateKeyActivity screen, String passphrase, String keyWord) {
        ((EditText) screen.findViewById(R.id.passphrase_passphrase)).setText(passphrase);
        ((EditText) screen.findViewById(R.id.passphrase_passphrase_again)).setText(passphrase);
        ((EditText) screen.findViewById(R.id.passphrase_masterpassword)).setText(keyWord);
        ((EditText) screen.findViewById(R.id.passphrase_masterpassword_again)).setText(keyWord);
        Shadows.shadowOf(screen).clickMenuItem(R.id.ok);
    }

    @Test
    public void createdKeyIsStoredAndPublishedThenFoundOnTheServer() throws Exception {
        Account bob = TestAccounts.create(EMAIL, PASSWORD);
        CreateKeyActivity screen = open(bob);
        // The directory has no key for this address yet, so no import question appears.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(DialogType.ALERT_KEYS.toString()));

        // A passphrase with a character the passphrase rule refuses (length is fine) makes no key.
        type(screen, "Schl\u00fcssel-1", "word");
        // A refused passphrase leaves the screen open.
        assertFalse(screen.isFinishing());

        type(screen, "a long passphrase", "word");
        assertTrue(screen.isFinishing());
        // The account is read again from Preferences on each check, so the stored default key id
        // is seen; 0 means none is set yet.
        Keys.runService(CreateAndPushKeyService.class,
                () -> Preferences.getPreferences(mApp).getAccount(bob.getUuid()).getDefaultKeyID() != 0);

        KeyPairInformation key = KeyManager.getDefaultKey(Preferences.getPreferences(mApp).getAccount(bob.getUuid()));
        assertTrue(key.hasPrivateKey());
        assertTrue(key.checkPassword("a long passphrase"));
        // The key word recovers the passphrase stored for the key.
        assertEquals("a long passphrase", DatabaseManager.keywordToPassphrase(key.getKeyID(), "word"));
        // The directory returns the same key id, in hex, for the address.
        assertEquals(key.getKeyIDHex(), LdapUtils.getKeyID(EMAIL));

        // The address has a key on the server now: a second key creation offers to import it.
        CreateKeyActivity again = open(bob);
        // This time the directory has a key for the address, so the import question is shown.
        assertNotNull(again.getSupportFragmentManager().findFragmentByTag(DialogType.ALERT_KEYS.toString()));

        // A new key made all the same takes the old one's place: the directory holds one key for the address.
        Keys.confirm(again, DialogType.ALERT_KEYS.toString());
        type(again, "another passphrase", "word");
        Keys.runService(CreateAndPushKeyService.class,
                () -> Preferences.getPreferences(mApp).getAccount(bob.getUuid()).getDefaultKeyID() != key.getKeyID());
        assertEquals(1, new LDAPConnection("127.0.0.1", KeyDirectoryServer.DEFAULT_PORT).search("ou=ActiveKeys,"
                + mDirectory.getNamingContext(), SearchScope.ONE, "(pgpUserID=*<" + EMAIL + ">)").getEntryCount());
    }
}
