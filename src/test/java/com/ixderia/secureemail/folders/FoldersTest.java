package com.ixderia.secureemail.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.FoldersToDisplayActivity;
import com.ixderia.secureemail.activity.FoldersToSyncActivity;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.adapter.DrawerAdapter;
import com.ixderia.secureemail.constant.DrawerModel;
import com.ixderia.secureemail.fragment.SEMessageListFragmentPaging;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.FoldersService;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.secureemail.service.SyncFoldersService;
import com.ixderia.secureemail.service.SyncItemsService;
import com.ixderia.secureemail.service.helper.SyncItemsController;
import com.independentsoft.exchange.Folder;
import com.independentsoft.exchange.FolderId;
import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.Mailbox;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.StandardFolder;
import com.ixderia.standin.FeedServer;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    private FeedServer mOnline;
    private Account mAccount;
    private SEMainActivity mMain;

    @Before
    public void setUp() throws Exception {
        TestAccounts.freshMailStore();
        mOnline = TestAccounts.web();
        mAccount = TestAccounts.create("fred@mail.test", "Secret-pass1");
        mMain = TestAccounts.openMain();
    }

    @After
    public void tearDown() {
        mOnline.stop();
    }

    @Test
    public void folderListCreatesOpensClearsAndDeletesAFolder() throws Exception {
        // Opens the all-folders screen and waits until the folder sync has listed the inbox.
        ListView folders = openAllFolders();

        mMain.findViewById(R.id.fab).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        EditText name = dialog.findViewById(R.id.new_folder_name);
        name.setText("   ");
        // A name of only spaces leaves the create button disabled.
        assertFalse(ok.isEnabled());
        // The padded name later shows as "Projects" both in the list and on the server.
        name.setText(" Projects ");
        ok.performClick();
        // Creating the folder takes the folders service to write it and the folder sync to bring
        // it back into the list.
        TestAccounts.runServicesUntil(() -> rowOf(folders, "Projects") >= 0,
                FoldersService.class, SyncFoldersService.class);

        Service server = mAccount.makeExchangeService();
        FolderId projects = findFolder(server, "Projects");
        Message message = new Message();
        message.setSubject("Plan");
        message.getToRecipients().add(new Mailbox(mAccount.getEmail()));
        server.send(server.createItem(message, StandardFolder.DRAFTS));
        // The first item found in the inbox is taken as the delivered copy of the message just
        // sent, then moved on the server into the new folder.
        Item delivered = server.findItem(server.getFolder(StandardFolder.INBOX).getFolderId()).getItems().get(0);
        server.moveItem(delivered.getItemId(), projects);
        int row = rowOf(folders, "Projects");
        // The view passed is built fresh from the adapter for that position.
        folders.performItemClick(folders.getAdapter().getView(row, null, folders), row, row);
        idle();
        Fragment shown = mMain.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertTrue(shown instanceof SEMessageListFragmentPaging);
        ListView messages = shown.getView().findViewById(R.id.list);
        // The list shows mail only after the item sync has run for the folder.
        TestAccounts.runServicesUntil(() -> messages.getAdapter().getCount() > 0, SyncItemsService.class);
        mMain.onBackPressed();
        idle();

        ListView list = mMain.findViewById(R.id.list);
        choose(list, "Projects", R.id.clear_local_folder);
        // The clear is done by MessageControlService, which runs until the server folder is empty.
        TestAccounts.runServicesUntil(() -> server.findItem(projects).getItems().isEmpty(),
                MessageControlService.class);

        choose(list, "Projects", R.id.delete_folder);
        TestAccounts.runServicesUntil(() -> rowOf(list, "Projects") < 0,
                FoldersService.class, SyncFoldersService.class);
        // The folder is gone from the server's folder list too, not only from the screen.
        assertEquals(null, findFolder(server, "Projects"));
    }

    @Test
    public void chosenFoldersShowInTheDrawerAndSync() throws Exception {
        Service server = mAccount.makeExchangeService();
        // Made on the server only; openAllFolders then syncs it into the app.
        String projects = server.createFolder(new Folder("Projects"), StandardFolder.MAILBOX_ROOT).getId();
        openAllFolders();

        FoldersToDisplayActivity.select(mMain, mAccount);
        FoldersToDisplayActivity display = Robolectric.buildActivity(FoldersToDisplayActivity.class,
                Shadows.shadowOf(mMain).getNextStartedActivity()).setup().get();
        // Picking the row chooses the folder for the drawer.
        clickRow(display.findViewById(R.id.list), "Projects");
        idle();
        DrawerAdapter drawer = (DrawerAdapter) ((ListView) mMain.findViewById(R.id.drawer_list)).getAdapter();
        boolean shown = false;
        for (int i = 0; i < drawer.getCount(); i++) {
            // Scans every drawer item, because the folder's position in the drawer is not known.
            shown |= "Projects".equals(drawer.getDrawerItem(i).label);
        }
        assertTrue(shown);

        // The setting under which the folders to sync are chosen.
        mAccount.setSyncPrimaryFoldersOnly(false);
        FoldersToSyncActivity.select(mMain, mAccount);
        FoldersToSyncActivity sync = Robolectric.buildActivity(FoldersToSyncActivity.class,
                Shadows.shadowOf(mMain).getNextStartedActivity()).setup().get();
        clickRow(sync.findViewById(R.id.list), "Projects");
        idle();
        // The folders a sync without a folder list goes through.
        assertTrue(Arrays.asList(new SyncItemsController(mAccount, null, server).getDefaultFoldersToSync())
                .contains(projects));
    }

    private ListView openAllFolders() {
        ListView drawer = mMain.findViewById(R.id.drawer_list);
        // The all-folders entry is found by its drawer item, not by a fixed position.
        int position = ((DrawerAdapter) drawer.getAdapter()).indexOf(DrawerModel.DrawerItem.ALL_FOLDERS);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        idle();
        ListView folders = mMain.findViewById(R.id.list);
        TestAccounts.runServicesUntil(() -> rowOf(folders, "Inbox") >= 0, SyncFoldersService.class);
        return folders;
    }

    /** Long-clicks the folder's row, picks the popup item and confirms. */
    private void choose(ListView folders, String folder, int itemId) {
        int row = rowOf(folders, folder);
        // The adapter's long-click listener is called directly, with a view built from the adapter
        // for that row.
        folders.getOnItemLongClickListener().onItemLongClick(folders, folders.getAdapter().getView(row, null, folders),
                row, row);
        idle();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup menu's items are in a ListView somewhere inside its content view.
        ListView items = CategoriesTest.find(popup.getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The loop does not stop at a match, so every item with that id is clicked.
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            }
        }
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Looks only at rows laid out as children and clicks every row whose name matches.
     */
    private static void clickRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.folder_name)).getText().toString())) {
                row.performClick();
            }
        }
    }

    private static FolderId findFolder(Service server, String name) throws Exception {
        // Syncing from the mailbox root reports every folder as created, so a folder missing from
        // that list is gone from the server.
        for (Folder folder : server.syncFolders(StandardFolder.MAILBOX_ROOT).getCreatedFolders()) {
            if (name.equals(folder.getDisplayName())) {
                return folder.getFolderId();
            }
        }
        return null;
    }

    /**
     * Builds every row from the adapter, so rows not on screen count too; -1 means no folder has
     * that name.
     */
    private static int rowOf(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.folder_name)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
