/*
 * Checks the key details screens for Bob, who has two key pairs. setUp starts a key directory and
 * an account API server, creates the account and makes two pairs with different passphrases; which
 * becomes the default is not fixed, so the tests find it at run time. The tests switch the default
 * key and publish it, delete a key, keep the delete question over a recreate, change passphrase
 * and key word, and retry a push the API refused.
 */
package com.ixderia.secureemail.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.ChangePasswordMasterpass;
import com.ixderia.secureemail.activity.KeyDetailsActivity;
import com.ixderia.secureemail.activity.KeyPushingErrorActivity;
import com.ixderia.secureemail.activity.KeySelectionDetailsActivity;
import com.ixderia.secureemail.activity.SelectDefaultKeyActivity;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.DatabaseManager;
import com.ixderia.secureemail.ldap.LdapUtils;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.Preferences;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.service.CreateAndPushKeyService;
import com.ixderia.secureemail.view.ExpandablePanel;
import com.ixderia.standin.AccountApiServer;
import com.ixderia.standin.KeyDirectoryServer;

@RunWith(RobolectricTestRunner.class)
public class KeyDetailsTest {
    private static final String EMAIL = "bob@127.0.0.1";
    private static final String PASSWORD = "Secret-pass1";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private KeyDirectoryServer mDirectory;
    private AccountApiServer mApi;
    private Account mBob;
    /**
     * Kept so a test can tell which passphrase opens the default key.
     */
    private KeyPairInformation mFirst;

    @Before
    public void setUp() throws Exception {
        TestAccounts.freshProcess();
        TestAccounts.freshMailStore();
        mDirectory = Keys.directory();
        mApi = Keys.accountApi(mDirectory, EMAIL, PASSWORD);
        mBob = TestAccounts.create(EMAIL, PASSWORD);
        mFirst = Keys.pair(mBob.getPgpUserId(), "first phrase");
        Keys.pair(mBob.getPgpUserId(), "second phrase");
    }

    @After
    public void tearDown() {
        mApi.stop();
        mDirectory.stop();
    }

    /**
     * Reads the account again from Preferences, so the default key id is the stored one and not a
     * copy from setUp.
     */
    private Account bob() {
        return Preferences.getPreferences(mApp).getAccount(mBob.getUuid());
    }

    /**
     * Builds the details screen for Bob's account, which shows the default key.
     */
    private KeyDetailsActivity details() {
        Intent intent = new Intent(mApp, KeyDetailsActivity.class).putExtra(ExtraKey.ACCOUNT_UUID.name(), mBob.getUuid());
        return Robolectric.buildActivity(KeyDetailsActivity.class, intent).setup().get();
    }

    /**
     * Returns the key id text shown on a details screen.
     */
    private static String shownId(Activity screen) {
        return ((TextView) screen.findViewById(R.id.keydetails_id)).getText().toString();
    }

    @Test
    public void detailsChangeTheDefaultKeyWhichIsPublishedAndDeleteIt() throws Exception {
        KeyDetailsActivity details = details();
        long before = bob().getDefaultKeyID();
        // The id is shown as 16 upper-case hex digits padded with zeros: id 0x1A shows as
        // 000000000000001A.
        assertEquals(String.format("%016X", before), shownId(details));
        details.findViewById(R.id.show_more_info).performClick();
        assertTrue(((ExpandablePanel) details.findViewById(R.id.hidden_area)).isExpanded());

        details.findViewById(R.id.change_default_key_button).performClick();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(details).getNextStartedActivityForResult();
        SelectDefaultKeyActivity select = Robolectric.buildActivity(SelectDefaultKeyActivity.class, request.intent).setup().get();
        ListView list = select.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Picks the row that is not the current default: if row 0 holds it, row 1, else row 0.
        int other = list.getAdapter().getItemId(0) == before ? 1 : 0;
        // A row view is built straight from the adapter and its key_view is clicked, which sets
        // the default and finishes the list.
        list.getAdapter().getView(other, null, list).findViewById(R.id.key_view).performClick();
        assertTrue(select.isFinishing());
        long chosen = list.getAdapter().getItemId(other);
        assertEquals(chosen, bob().getDefaultKeyID());
        // The result is handed back to the details screen, which then shows the chosen key.
        Shadows.shadowOf(details).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(String.format("%016X", chosen), shownId(details));

        // The chosen key is published as the account's key.
        Keys.runService(CreateAndPushKeyService.class, () -> LdapUtils.getKeyID(EMAIL) != null);
        assertEquals(KeyManager.getKey(chosen).getKeyIDHex(), LdapUtils.getKeyID(EMAIL));

        // Back to the first key through that key's own details screen.
        details.findViewById(R.id.change_default_key_button).performClick();
        request = Shadows.shadowOf(details).getNextStartedActivityForResult();
        select = Robolectric.buildActivity(SelectDefaultKeyActivity.class, request.intent).setup().get();
        list = select.findViewById(android.R.id.list);
        // Row 1 - other holds the original key; its details button opens that key's own screen for
        // a result.
        list.getAdapter().getView(1 - other, null, list).findViewById(R.id.key_details).performClick();
        ShadowActivity.IntentForResult keyRequest = Shadows.shadowOf(select).getNextStartedActivityForResult();
        KeySelectionDetailsActivity key = Robolectric.buildActivity(KeySelectionDetailsActivity.class, keyRequest.intent).setup().get();
        assertEquals(String.format("%016X", before), shownId(key));
        key.findViewById(R.id.change_default_key_button).performClick();
        assertEquals(before, bob().getDefaultKeyID());
        // The key screen's result code is passed back, and the list finishes.
        Shadows.shadowOf(select).receiveResult(keyRequest.intent, Shadows.shadowOf(key).getResultCode(), null);
        assertTrue(select.isFinishing());
        // Even with RESULT_CANCELED the details screen shows the key set as default, which is the
        // first one again.
        Shadows.shadowOf(details).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(String.format("%016X", before), shownId(details));

        // Deletes the shown default key; the other key becomes default and the screen closes.
        details.findViewById(R.id.pgp_delete_keys_button).performClick();
        Keys.confirm(details, DialogType.DELETE_KEY.name());
        assertNull(KeyManager.getKey(before));
        assertEquals(chosen, bob().getDefaultKeyID());
        assertTrue(details.isFinishing());
    }

    @Test
    public void deleteQuestionStaysShownWhenTheScreenTurns() throws Exception {
        Intent intent = new Intent(mApp, KeyDetailsActivity.class).putExtra(ExtraKey.ACCOUNT_UUID.name(), mBob.getUuid());
        ActivityController<KeyDetailsActivity> screen = Robolectric.buildActivity(KeyDetailsActivity.class, intent).setup();
        screen.get().findViewById(R.id.pgp_delete_keys_button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // recreate runs the activity through a configuration change; the question must be found
        // again by its tag with its message.
        screen.recreate();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        DialogFragment question = (DialogFragment) screen.get().getSupportFragmentManager()
                .findFragmentByTag(DialogType.DELETE_KEY.name());
        TextView message = question.getDialog().findViewById(android.R.id.message);
        assertEquals(mApp.getString(R.string.this_key_will_be_deleted_continue_), message.getText().toString());
    }

    @Test
    public void passphraseChangesOnlyWithTheRightOldOne() throws Exception {
        KeyDetailsActivity details = details();
        long keyId = bob().getDefaultKeyID();
        // The old passphrase is taken from whichever key is default.
        String old = keyId == mFirst.getKeyID() ? "first phrase" : "second phrase";
        details.findViewById(R.id.pgp_change_passphrase).performClick();
        Intent intent = Shadows.shadowOf(details).getNextStartedActivity();
        ChangePasswordMasterpass change = Robolectric.buildActivity(ChangePasswordMasterpass.class, intent).setup().get();
        change.findViewById(R.id.radio_passphrase).performClick();
        ((EditText) change.findViewById(R.id.passphrase_passphrase)).setText("new passphrase");
        ((EditText) change.findViewById(R.id.passphrase_passphrase_again)).setText("new passphrase");
        ((EditText) change.findViewById(R.id.passphrase_masterpassword)).setText("word");
        ((EditText) change.findViewById(R.id.passphrase_masterpassword_again)).setText("word");

        ((EditText) change.findViewById(R.id.password_textField)).setText("not the phrase");
        Shadows.shadowOf(change).clickMenuItem(R.id.ok);
        assertFalse(change.isFinishing());
        assertTrue(KeyManager.checkPassphrase(keyId, old));

        ((EditText) change.findViewById(R.id.password_textField)).setText(old);
        Shadows.shadowOf(change).clickMenuItem(R.id.ok);
        assertTrue(change.isFinishing());
        assertTrue(KeyManager.checkPassphrase(keyId, "new passphrase"));
        assertFalse(KeyManager.checkPassphrase(keyId, old));

        // The new key word opens the key: it sets another key word, which brings the passphrase back.
        details.findViewById(R.id.pgp_change_master_password).performClick();
        change = Robolectric.buildActivity(ChangePasswordMasterpass.class, Shadows.shadowOf(details).getNextStartedActivity()).setup().get();
        ((EditText) change.findViewById(R.id.password_textField)).setText("word");
        ((EditText) change.findViewById(R.id.passphrase_masterpassword)).setText("puffin");
        ((EditText) change.findViewById(R.id.passphrase_masterpassword_again)).setText("puffin");
        Shadows.shadowOf(change).clickMenuItem(R.id.ok);
        assertTrue(change.isFinishing());
        assertEquals("new passphrase", DatabaseManager.keywordToPassphrase(keyId, "puffin"));
    }

    @Test
    public void refusedPushOpensTheErrorScreenWhoseRetryPublishes() throws Exception {
        // The API server refuses Bob's pushes while he is suspended.
        mApi.setSuspended(EMAIL, true);
        KeyDetailsActivity details = details();
        details.findViewById(R.id.push_to_server_button).performClick();
        // Waits until the service started an activity on the application.
        Keys.runService(CreateAndPushKeyService.class, () -> Shadows.shadowOf(mApp).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertEquals(KeyPushingErrorActivity.class.getName(), intent.getComponent().getClassName());
        KeyPushingErrorActivity error = Robolectric.buildActivity(KeyPushingErrorActivity.class, intent).setup().get();
        assertEquals(mApp.getString(R.string.suspended_user_response_create_key),
                ((TextView) error.findViewById(R.id.error_message)).getText().toString());
        // The refused push published nothing.
        assertNull(LdapUtils.getKeyID(EMAIL));

        // Lifting the suspension before the retry lets the push through; the key published is the
        // account's default key, and a toast confirms it.
        mApi.setSuspended(EMAIL, false);
        error.findViewById(R.id.try_again).performClick();
        Keys.runService(CreateAndPushKeyService.class, () -> LdapUtils.getKeyID(EMAIL) != null);
        assertEquals(KeyManager.getKey(bob().getDefaultKeyID()).getKeyIDHex(), LdapUtils.getKeyID(EMAIL));
        TestAccounts.waitFor(() -> mApp.getString(R.string.result_generated_sent).equals(ShadowToast.getTextOfLatestToast()));
    }
}
