/*
 * Robolectric test that drives the rules screen of SEMainActivity against the mail server, which
 * it reads and changes through the account's Exchange Service. A rule made on the server must
 * appear in the list, and a new rule built in RuleEditActivity is stored with its condition,
 * exception, folder action and priority, then applied to incoming mail. Renaming keeps the rule
 * id, dragging changes the priorities saved when the list is left, and a long-press delete removes
 * a rule. setUp binds RulesService with the account uuid, launches the main activity and syncs
 * folders until Junk Email has an id. Helpers perform the gestures and activity hand-offs that
 * Robolectric does not perform itself.
 */
package com.ixderia.secureemail.rules;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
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

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.RuleEditActivity;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.adapter.DrawerAdapter;
import com.ixderia.secureemail.constant.DrawerModel;
import com.ixderia.secureemail.constant.ExtraKey;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.model.rule.JwsAction;
import com.ixderia.secureemail.model.rule.JwsCondition;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.secureemail.service.RulesService;
import com.ixderia.secureemail.service.SyncFoldersService;
import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.Mailbox;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.Rule;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.StandardFolder;
import com.ixderia.standin.FeedServer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private FeedServer mOnline;
    private Account mAccount;
    private Service mServer;
    /**
     * Kept so the main activity can be paused while the editor is up and resumed after its result.
     */
    private ActivityController<SEMainActivity> mMainController;
    private SEMainActivity mMain;

    @Before
    public void setUp() throws Exception {
        TestAccounts.freshMailStore();
        mOnline = TestAccounts.web();
        mAccount = TestAccounts.create("fred@mail.test", "Secret-pass1");
        mServer = mAccount.makeExchangeService();
        TestAccounts.bindable(MessageControlService.class);
        // The rules screen binds its service with the account in the intent.
        Context app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, RulesService.class).putExtra(ExtraKey.ACCOUNT_UUID.name(), mAccount.getUuid());
        // The service is created by hand and its binder registered for this intent, so binding
        // with this intent yields that service.
        RulesService rules = Robolectric.buildService(RulesService.class, bind).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, RulesService.class), rules.onBind(bind));
        mMainController = Robolectric.buildActivity(SEMainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible();
        mMain = mMainController.get();
        SyncFoldersService.startSync(mMain, mAccount.getUuid());
        // The move-to-folder action and the priority check both need Junk Email's folder id, so
        // setup waits until folder sync has stored it.
        TestAccounts.runServicesUntil(() -> QueryHelper.getFolderIdByStandard(mAccount, StandardFolder.JUNK_EMAIL) != null,
                SyncFoldersService.class);
    }

    @After
    public void tearDown() {
        mOnline.stop();
    }

    @Test
    public void rulesAreAddedEditedReorderedAndDeletedAsInboxRules() throws Exception {
        // Made directly on the server before the list opens, so the list must load it; with it in
        // place, the rule added through the editor is expected at priority 2.
        Rule boss = new Rule();
        boss.setDisplayName("Boss");
        boss.getConditions().getContainsSenderStrings().add("boss");
        boss.getActions().setMarkAsRead(true);
        mServer.createRule(boss);

        ListView drawer = mMain.findViewById(R.id.drawer_list);
        // The drawer position of RULES is taken from the adapter; idling the main looper then runs
        // the work the click posted before the list is looked up.
        int position = ((DrawerAdapter) drawer.getAdapter()).indexOf(DrawerModel.DrawerItem.RULES);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = mMain.findViewById(R.id.list);
        TestAccounts.waitFor(() -> row(list, "Boss") != null);

        mMain.findViewById(R.id.fab).performClick();
        RuleEditActivity editor = editor();
        ((EditText) editor.findViewById(R.id.rule_title)).setText("Newsletters");
        editor.findViewById(R.id.action_add_condition).performClick();
        View condition = lastRow(editor, R.id.rule_conditions_list);
        // Spinner positions are enum ordinals, so this relies on the type spinner listing types in
        // the order of JwsCondition.Type.
        choose(condition, JwsCondition.Type.ContainsSubjectStrings.ordinal());
        enter(condition, "news");
        editor.findViewById(R.id.action_add_exception).performClick();
        View exception = lastRow(editor, R.id.rule_exceptions_list);
        choose(exception, JwsCondition.Type.ContainsSenderStrings.ordinal());
        enter(exception, "boss");
        editor.findViewById(R.id.action_add_action).performClick();
        View action = lastRow(editor, R.id.rule_actions_list);
        choose(action, JwsAction.Type.MoveToFolder.ordinal());
        Spinner folders = action.findViewById(R.id.sub_spinner);
        // Picks the folder by its display name; if no entry equals "Junk Email", the default
        // selection stays and the folder-id assertion fails.
        for (int i = 0; i < folders.getCount(); i++) {
            if ("Junk Email".equals(folders.getItemAtPosition(i))) {
                folders.setSelection(i);
            }
        }
        save(editor);
        TestAccounts.waitFor(() -> row(list, "Newsletters") != null);
        Rule stored = stored("Newsletters");
        assertEquals("[news]", stored.getConditions().getContainsSubjectStrings().toString());
        assertEquals("[boss]", stored.getExceptions().getContainsSenderStrings().toString());
        assertEquals(QueryHelper.getFolderIdByStandard(mAccount, StandardFolder.JUNK_EMAIL),
                stored.getActions().getMoveToFolder().getId());
        assertEquals(2, stored.getPriority());
        // The mail store runs the rule on new mail: news goes to Junk Email, unless the boss sends it.
        mail("ann@mail.test", "Weekly news");
        mail("boss@mail.test", "Company news");
        // subjects joins every subject without a separator, so each folder must hold exactly that
        // one message for the string to match.
        assertEquals("Weekly news", subjects(StandardFolder.JUNK_EMAIL));
        assertEquals("Company news", subjects(StandardFolder.INBOX));

        row(list, "Newsletters").performClick();
        editor = editor();
        EditText name = editor.findViewById(R.id.rule_title);
        assertEquals("Newsletters", name.getText().toString());
        name.setText("News");
        save(editor);
        TestAccounts.waitFor(() -> row(list, "News") != null);
        // The same id shows the rule was edited in place, and the count of 2 shows no second copy
        // was created.
        assertEquals(stored.getId(), stored("News").getId());
        assertEquals(2, mServer.getRules().getRules().size());

        // Boss, priority 1, is dragged down onto News, so the two rules should swap priorities.
        drag(list, row(list, "Boss"), row(list, "News"));
        // Leaving the list stores the order; opened again, it is read back from the server.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        TestAccounts.waitFor(() -> stored("News").getPriority() == 1);
        assertEquals(2, stored("Boss").getPriority());
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        RecyclerView reordered = mMain.findViewById(R.id.list);
        // The reopened list is loaded again from the server, so News must now be the first row.
        TestAccounts.waitFor(() -> reordered.getChildCount() == 2
                && "News".equals(((TextView) reordered.getChildAt(0).findViewById(R.id.name)).getText().toString()));

        row(reordered, "Boss").performLongClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        mMain.getWindow().getDecorView().findViewById(R.id.deleteButton).performClick();
        TestAccounts.waitFor(() -> reordered.getChildCount() == 1);
        // stored returns null once no rule on the server has the name Boss, and one rule is left.
        assertEquals(null, stored("Boss"));
        assertEquals(1, mServer.getRules().getRules().size());
    }

    /** Drags the row by its handle down onto the place of the other row, as a finger does. */
    private static void drag(RecyclerView list, View row, View onto) {
        View handle = row.findViewById(R.id.drag_flag);
        // x is the horizontal centre of the handle; y is its centre in list coordinates, adding
        // the row's top to the handle's top within the row.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // Dragged down, a row changes places once its bottom has passed the other row's bottom.
        float dy = onto.getTop() - row.getTop() + row.getHeight() / 2f;
        long time = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of dy/10, each 20 ms apart, with the looper idled after each so the list
        // handles one move before the next.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, x,
                    y + dy * step / 10, 0));
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // Released at 300 ms, after the last move at 200 ms, at the final position y + dy.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, x, y + dy, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The editor the rules screen started; the main screen pauses under it, as on a device. */
    private RuleEditActivity editor() {
        mMainController.pause();
        // peek leaves the request queued, so save can later take the same request with getNext and
        // deliver the result to it.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(mMain).peekNextStartedActivityForResult();
        assertEquals(RuleEditActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(RuleEditActivity.class, started.intent).setup().visible().get();
    }

    /** Presses OK and hands the result back to the rules screen, as Android does when the editor closes. */
    private void save(RuleEditActivity editor) {
        Shadows.shadowOf(editor).clickMenuItem(R.id.ok);
        // Waits until the editor is finishing, since saving does not finish it at once.
        TestAccounts.waitFor(editor::isFinishing);
        ShadowActivity.IntentForResult started = Shadows.shadowOf(mMain).getNextStartedActivityForResult();
        // The editor's own result intent is handed to the main screen as RESULT_OK; resume then
        // brings the main screen back to the foreground, as on a device.
        Shadows.shadowOf(mMain).receiveResult(started.intent, Activity.RESULT_OK,
                Shadows.shadowOf(editor).getResultIntent());
        mMainController.resume();
    }

    /** Another mailbox of the same mail store sends a message to the account. */
    private void mail(String from, String subject) throws Exception {
        // The sender logs in to the account's server URL as the from address with the same
        // password, creates the message in Drafts and sends it from there.
        Service sender = new Service(mAccount.getUrl(), from, "Secret-pass1");
        Message message = new Message();
        message.setSubject(subject);
        message.getToRecipients().add(new Mailbox(mAccount.getEmail()));
        sender.send(sender.createItem(message, StandardFolder.DRAFTS));
    }

    private String subjects(StandardFolder folder) throws Exception {
        StringBuilder subjects = new StringBuilder();
        // Casts every item to Message, and joins the subjects without separators.
        for (Item item : mServer.findItem(mServer.getFolder(folder).getFolderId()).getItems()) {
            subjects.append(((Message) item).getSubject());
        }
        return subjects.toString();
    }

    private Rule stored(String name) throws Exception {
        // Rules are fetched from the server on each call; the first rule with an exactly matching
        // display name is returned, or null if none matches.
        List<Rule> rules = mServer.getRules().getRules();
        for (Rule rule : rules) {
            if (name.equals(rule.getDisplayName())) {
                return rule;
            }
        }
        return null;
    }

    private static View lastRow(Activity editor, int listId) {
        LinearLayout rows = editor.findViewById(listId);
        // The last child is the row the add button just appended.
        return rows.getChildAt(rows.getChildCount() - 1);
    }

    private static void choose(View row, int type) {
        ((Spinner) row.findViewById(R.id.type_spinner)).setSelection(type);
        // Idling runs the work that the selection posted, so the row's fields are in place before
        // the caller uses them.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enter(View row, String text) {
        View editor = row.findViewById(R.id.string_array_editor);
        ((EditText) editor.findViewById(R.id.textField)).setText(text);
        // The add button puts the typed text into the row's list of strings; the stored rule later
        // shows it as "[news]" or "[boss]".
        editor.findViewById(R.id.add).performClick();
    }

    private static View row(RecyclerView list, String name) {
        // Only attached children are searched and names must match exactly; a name with no row
        // gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }
}
