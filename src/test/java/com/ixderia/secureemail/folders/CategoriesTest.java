package com.ixderia.secureemail.folders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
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
import com.ixderia.secureemail.activity.CategoryEditorActivity;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.activity.SEManageCategory;
import com.ixderia.secureemail.activity.SEMessageDetails;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.CategoriesService;
import com.ixderia.secureemail.service.SyncFoldersService;
import com.ixderia.secureemail.service.SyncItemsService;
import com.ixderia.secureemail.service.UpdateMessageCategoryService;
import com.ixderia.secureemail.util.CategoryUtil;
import com.ixderia.secureemail.view.CategoriesRingView;
import com.ixderia.secureemail.view.MessageListItemView;
import com.independentsoft.exchange.Category;
import com.independentsoft.exchange.CategoryColor;
import com.independentsoft.exchange.CategoryList;
import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.Mailbox;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.StandardFolder;
import com.ixderia.standin.FeedServer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    private FeedServer mOnline;
    private Account mAccount;
    /**
     * A direct server connection for the same account, used to set up data and to check what the
     * app wrote.
     */
    private Service mServer;
    private SEMainActivity mMain;

    @Before
    public void setUp() throws Exception {
        TestAccounts.freshMailStore();
        mOnline = TestAccounts.web();
        mAccount = TestAccounts.create("fred@mail.test", "Secret-pass1");
        mServer = mAccount.makeExchangeService();
        // The mailbox's category list, as the web client sets it up.
        CategoryList list = mServer.getCategoryList();
        list.getCategories().add(new Category("Red category", CategoryColor.RED));
        list.getCategories().add(new Category("Blue category", CategoryColor.BLUE));
        mServer.updateCategoryList(list);
        Message message = new Message();
        message.setSubject("Plan");
        message.getToRecipients().add(new Mailbox(mAccount.getEmail()));
        // The message is created in drafts and then sent to the account's own address, so a copy
        // arrives in the inbox.
        mServer.send(mServer.createItem(message, StandardFolder.DRAFTS));
        mMain = TestAccounts.openMain();
        // The mail arrives as the periodic sync brings it.
        SyncFoldersService.startSync(mMain, mAccount.getUuid());
        // The item sync needs the inbox's local folder id, so the folder sync runs until that id
        // exists.
        TestAccounts.runServicesUntil(() -> QueryHelper.getFolderIdByStandard(mAccount, StandardFolder.INBOX) != null,
                SyncFoldersService.class);
        SyncItemsService.startSync(mMain, mAccount.getUuid());
        // Runs until a MessageListItemView is in the main window, which shows the message reached
        // the list.
        TestAccounts.runServicesUntil(() -> find(mMain.getWindow().getDecorView(), MessageListItemView.class) != null,
                SyncItemsService.class);
    }

    @After
    public void tearDown() {
        mOnline.stop();
    }

    @Test
    public void aMessageTaggedInItsDetailsShowsTheRingThereAndInTheList() throws Exception {
        SEMessageDetails details = openMessage();
        details.findViewById(R.id.categories_view).performClick();
        DialogFragment chooser = chooser(details);
        ListView categories = chooser.getDialog().findViewById(R.id.categories);
        assertEquals(2, categories.getCount());
        // The chooser's order is not fixed, so this picks whichever of the two positions holds
        // "Red category".
        int red = "Red category".equals(((JwsCategory) categories.getItemAtPosition(0)).name) ? 0 : 1;
        categories.performItemClick(categories.getChildAt(red), red, red);
        chooser.getDialog().findViewById(R.id.ok_button).performClick();
        // The change reaches the server only when UpdateMessageCategoryService runs, so services
        // are run until the server copy lists the category.
        TestAccounts.runServicesUntil(() -> categoriesOnServer().contains("Red category"),
                UpdateMessageCategoryService.class);

        // The expected ring is a single color, the one the app maps to the red category color.
        int[] ring = {CategoryUtil.colorByCategory.get(CategoryColor.RED)};
        assertArrayEquals(ring, colors(details.findViewById(R.id.categories_view)));
        // The list row updates on its own schedule, so this waits instead of asserting at once.
        TestAccounts.waitFor(() -> Arrays.equals(ring, colors(
                find(mMain.getWindow().getDecorView(), MessageListItemView.class).findViewById(R.id.categories))));
    }

    @Test
    public void categoriesAreAddedEditedAndDeletedOnTheServer() throws Exception {
        SEMessageDetails details = openMessage();
        details.findViewById(R.id.categories_view).performClick();
        chooser(details).getDialog().findViewById(R.id.manage_categories).performClick();
        SEManageCategory manage = next(details, SEManageCategory.class);
        ListView list = find(manage.getWindow().getDecorView(), ListView.class);
        // The manage screen loads its rows from the server first, so this waits until "Blue
        // category" is on screen.
        TestAccounts.waitFor(() -> row(list, "Blue category") != null);

        Shadows.shadowOf(manage).clickMenuItem(android.view.Menu.FIRST); // "Create category"
        CategoryEditorActivity editor = next(manage, CategoryEditorActivity.class);
        ((EditText) editor.findViewById(R.id.name_field)).setText("Travel");
        GridView colors = editor.findViewById(R.id.color_grid);
        colors.performItemClick(colors.getChildAt(8), 8, 8); // blue, in the palette's order
        Shadows.shadowOf(editor).clickMenuItem(R.id.ok);
        // Runs CategoriesService until the new category shows in the manage list, then checks its
        // color on the server.
        TestAccounts.runServicesUntil(() -> row(list, "Travel") != null, CategoriesService.class);
        assertEquals(CategoryColor.BLUE, onServer("Travel").getColor());

        // Clicking a row opens the editor for that category, its current name filled in.
        row(list, "Travel").performClick();
        editor = next(manage, CategoryEditorActivity.class);
        EditText name = editor.findViewById(R.id.name_field);
        assertEquals("Travel", name.getText().toString());
        name.setText("Trips");
        Shadows.shadowOf(editor).clickMenuItem(R.id.ok);
        TestAccounts.runServicesUntil(() -> row(list, "Trips") != null, CategoriesService.class);
        // The rename keeps the color chosen when the category was created.
        assertEquals(CategoryColor.BLUE, onServer("Trips").getColor());

        row(list, "Red category").findViewById(R.id.delete).performClick();
        TestAccounts.runServicesUntil(() -> row(list, "Red category") == null, CategoriesService.class);
        assertEquals(null, onServer("Red category"));
        // The two left are "Blue category" and "Trips".
        assertEquals(2, mServer.getCategoryList().getCategories().size());
    }

    private SEMessageDetails openMessage() {
        MessageListItemView row = find(mMain.getWindow().getDecorView(), MessageListItemView.class);
        row.findViewById(R.id.clickable_part).performClick();
        // Clicking a row starts the details activity; next builds it from the intent it was
        // started with.
        return next(mMain, SEMessageDetails.class);
    }

    /**
     * Fails unless the activity started last from this one is of the expected class; it then
     * creates, starts, resumes and shows it.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** The category chooser, once the categories have come down from the server. */
    private static DialogFragment chooser(SEMessageDetails details) {
        // The chooser opens only after CategoriesService has fetched the categories, so services
        // run until the fragment with that tag exists.
        TestAccounts.runServicesUntil(() -> details.getSupportFragmentManager()
                .findFragmentByTag(DialogType.CHOOSE_CATEGORIES.name()) != null, CategoriesService.class);
        // Runs queued main-looper work, so the dialog is created before its views are read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) details.getSupportFragmentManager().findFragmentByTag(DialogType.CHOOSE_CATEGORIES.name());
    }

    /** The categories of the message's copies (sent to oneself, it is in the inbox and in sent items). */
    private List<String> categoriesOnServer() throws Exception {
        List<String> categories = new ArrayList<>();
        for (StandardFolder folder : new StandardFolder[]{StandardFolder.INBOX, StandardFolder.SENT_ITEMS}) {
            // Each message is fetched in full so its categories are read.
            for (Item item : mServer.findItem(mServer.getFolder(folder).getFolderId()).getItems()) {
                categories.addAll(mServer.getMessage(item.getItemId()).getCategories());
            }
        }
        return categories;
    }

    /**
     * Returns null if the server's list has no category with that name.
     */
    private Category onServer(String name) throws Exception {
        for (Category category : mServer.getCategoryList().getCategories()) {
            if (name.equals(category.getName())) {
                return category;
            }
        }
        return null;
    }

    /**
     * Looks only at rows the list has laid out as children, so a row scrolled out of view is not
     * found; null means no visible match.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.category_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static int[] colors(View ring) throws Exception {
        // getColors is looked up as a declared method and made accessible so it can be called by
        // reflection.
        Method colors = CategoriesRingView.class.getDeclaredMethod("getColors");
        colors.setAccessible(true);
        return (int[]) colors.invoke(ring);
    }

    /**
     * Depth-first walk over the view tree; returns the first view of the given class, or null.
     * FoldersTest uses it too.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
