/*
 * Syncs keys with a computer over Wi-Fi, end to end. A desktop peer with PIN 4711 holds a public
 * key that exists only on the computer. The phone, meanwhile, holds the account's key pair. The
 * sync service listens for the computer's announcement and posts a notification, whose intent
 * opens the sync screen. After a wrong and then the right PIN, the three tabs list the keys, and
 * tapping a row imports or exports a key. Dropping Wi-Fi finally clears the in-progress
 * notification. The helpers take each tab's ListView by matching page position to the pager's
 * scroll offset.
 */
package com.ixderia.secureemail.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SyncActivity;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.receiver.WiFiStatusReceiver;
import com.ixderia.secureemail.util.SyncNotifications;
import com.ixderia.secureemailsync.gpg.KeyInfo;
import com.ixderia.secureemailsync.network.DataSyncService;
import com.ixderia.secureemailsync.network.SyncService;
import com.ixderia.standin.DesktopSyncPeer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComputerSyncTest {

    /**
     * The computer side: the first argument is the PIN the phone must send, and the second is the
     * account it syncs for.
     */
    private final DesktopSyncPeer mComputer = new DesktopSyncPeer("4711", "alice@mail.test");
    private SyncActivity mSync;

    @After
    public void stopComputer() {
        // Stops the peer after every test, including failed ones.
        mComputer.stop();
    }

    @Test
    public void foundComputerChecksPinListsAndExchangesKeys() throws Exception {
        TestAccounts.freshMailStore();
        BackupFixtures.noKeys();
        Application app = RuntimeEnvironment.getApplication();
        Account alice = TestAccounts.create("alice@mail.test", "Secret-pass1");
        // Key ids are written as 16 uppercase hex digits, zero-padded; an id of 0x1A becomes
        // 000000000000001A.
        String phoneKey = String.format("%016X", BackupFixtures.key(alice.getPgpUserId(), "Key-pass1"));
        long bobId = BackupFixtures.key("bob <bob@mail.test>", "Bob-pass1");
        // The key is exported from the phone and handed to the computer, which returns the id it
        // lists.
        String computerKey = mComputer.addKey(KeyManager.exportKeyRing(String.format("%016X", bobId)));
        // Deleting it here leaves the key on the computer only, so it shows up only on the
        // computer's tab.
        KeyManager.deleteKey(bobId);
        mComputer.start(false);

        // Wi-Fi is up: the phone listens for computers; the computer announces itself.
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Announces on every poll, since the phone may not be listening yet when the first
        // announcement goes out.
        BackupFixtures.await("the computer", () -> {
            mComputer.announce();
            return Shadows.shadowOf(notifications).getNotification(SyncNotifications.SYNC_FOUND_NOTIFICATION_ID) != null;
        });
        Notification found = Shadows.shadowOf(notifications).getNotification(SyncNotifications.SYNC_FOUND_NOTIFICATION_ID);
        assertEquals(SyncNotifications.NOTIFICATION_TITLE, Shadows.shadowOf(found).getContentTitle());

        TestAccounts.bindable(DataSyncService.class);
        // Opens the sync screen with the intent saved in the notification, as a tap on it would.
        mSync = Robolectric.buildActivity(SyncActivity.class,
                Shadows.shadowOf(found.contentIntent).getSavedIntent()).setup().visible().get();
        pin("1234");
        // A wrong PIN is refused with a toast and the computer's key list stays empty.
        BackupFixtures.await("the refusal", () -> "Wrong PIN".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(tab(1).isEmpty());
        pin("4711");
        BackupFixtures.await("the key lists", () -> tab(1).size() == 1);
        assertEquals(List.of(phoneKey), tab(0));
        assertEquals(List.of(computerKey), tab(1));
        // The "all" tab lists the computer's key before the phone's.
        assertEquals(List.of(computerKey, phoneKey), tab(2));

        click(1, computerKey);
        // Importing moves the key off the computer's tab.
        BackupFixtures.await("the import", () -> tab(1).isEmpty());
        assertEquals(mSync.getString(R.string.public_key_imported), ShadowToast.getTextOfLatestToast());
        // Only the public part comes back to the phone, so the key has no private key.
        assertFalse(KeyManager.getKey(bobId).hasPrivateKey());

        click(0, phoneKey);
        BackupFixtures.await("the export", () -> tab(0).isEmpty());
        // Exporting sends the private key block to the computer.
        assertTrue(mComputer.getKey(phoneKey).contains("BEGIN PGP PRIVATE KEY BLOCK"));
        // The "all" tab is unchanged after both transfers.
        assertEquals(List.of(computerKey, phoneKey), tab(2));

        // Wi-Fi goes away: the sync-in-progress notification goes with it.
        assertNotNull(Shadows.shadowOf(notifications).getNotification(SyncNotifications.SYNC_STATUS_NOTIFICATION_ID));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and the Wi-Fi entry makes the device look offline before the
        // broadcast is sent.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        Shadows.shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // The connectivity broadcast is delivered by calling the receiver directly.
        new WiFiStatusReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(Shadows.shadowOf(notifications).getNotification(SyncNotifications.SYNC_STATUS_NOTIFICATION_ID));
    }

    /**
     * Waits until the PIN dialog is not just attached but showing, since its fields are read from
     * the live dialog.
     */
    private void pin(String pin) throws Exception {
        BackupFixtures.await("the PIN dialog", () -> {
            DialogFragment dialog = (DialogFragment) mSync.getSupportFragmentManager()
                    .findFragmentByTag(DialogType.GET_PIN.name());
            return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
        });
        AlertDialog dialog = (AlertDialog) ((DialogFragment) mSync.getSupportFragmentManager()
                .findFragmentByTag(DialogType.GET_PIN.name())).getDialog();
        ((EditText) dialog.findViewById(R.id.password_textField)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The key ids shown on that tab (0: on the device, 1: on the computer, 2: all). */
    private List<String> tab(int position) {
        // Rows are read from the adapter, so rows not laid out on screen are included as well.
        List<String> keys = new ArrayList<>();
        ListView list = page(position);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            keys.add(((KeyInfo) list.getAdapter().getItem(i)).getKeyId());
        }
        return keys;
    }

    private void click(int position, String keyId) {
        ListView list = page(position);
        // The row view comes from the adapter and its own click listener runs; a key that is not
        // listed gives index -1.
        list.getAdapter().getView(tab(position).indexOf(keyId), null, list).performClick();
    }

    private ListView page(int position) {
        ViewPager pager = mSync.findViewById(android.R.id.tabcontent);
        // Switching without scrolling and then idling the looper lays the page out at once.
        pager.setCurrentItem(position, false);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Pager children are not stored in page order, so the page on screen is the one whose
            // left edge equals the pager's scroll offset.
            if (page.getLeft() == pager.getScrollX()) {
                return (ListView) page;
            }
        }
        throw new AssertionError("No page " + position);
    }
}
