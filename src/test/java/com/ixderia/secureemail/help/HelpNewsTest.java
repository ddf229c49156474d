/*
 * Checks the about screen, the tips pager and the news list under Robolectric. setUp creates one
 * account, marks MessageControlService bindable and starts a feed server that tearDown stops. Each
 * test builds its activity and idles the main looper, so queued fragment work runs before views
 * are read; started activities are read back through the shadow and built again to check their
 * content.
 */
package com.ixderia.secureemail.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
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
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.activity.SEReadRssItemActivity;
import com.ixderia.secureemail.activity.SERssActivity;
import com.ixderia.secureemail.activity.TipsActivity;
import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.constant.DrawerModel.DrawerItem;
import com.ixderia.secureemail.rss.RssListAdapter;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class HelpNewsTest {

    /**
     * Started before every test and stopped after it.
     */
    private FeedServer mFeed;

    @Before
    public void setUp() throws Exception {
        TestAccounts.freshMailStore();
        TestAccounts.create("alice@mail.test", "Secret-pass1");
        TestAccounts.bindable(MessageControlService.class);
        mFeed = new FeedServer();
        mFeed.start();
    }

    @After
    public void tearDown() {
        mFeed.stop();
    }

    @Test
    public void helpShowsVersionAndOpensTips() {
        SEMainActivity main = Robolectric.buildActivity(SEMainActivity.class).setup().get();
        main.openPreviousFragment(DrawerItem.ABOUT);
        // Idling runs the queued fragment transaction, so the about views exist before
        // findViewById.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView version = main.findViewById(R.id.textView2);
        // The text must carry the version name followed by the version code in brackets.
        assertTrue(version.getText().toString().contains("1.32.1 (332)"));

        main.findViewById(R.id.tips).performClick();
        Intent tips = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(TipsActivity.class.getName(), tips.getComponent().getClassName());
        // The intent the tap started is used to build TipsActivity itself, so the pager can be
        // counted: 8 pages.
        TipsActivity tipsActivity = Robolectric.buildActivity(TipsActivity.class, tips).setup().get();
        ViewPager pager = tipsActivity.findViewById(R.id.pager);
        assertEquals(8, pager.getAdapter().getCount());
    }

    @Test
    public void leavingHelpBeforeTheConnectionCheckAnswersOpensNothing() {
        SEMainActivity main = Robolectric.buildActivity(SEMainActivity.class).setup().get();
        main.openPreviousFragment(DrawerItem.ABOUT);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // The help tap starts a check; SETTINGS is opened before it answers.
        main.findViewById(R.id.help).performClick();
        // the user opens another screen before the check answers
        main.openPreviousFragment(DrawerItem.SETTINGS);
        main.getSupportFragmentManager().executePendingTransactions();
        // Waits until the progress dialog is gone, so the check has ended before the started
        // activities are read.
        TestAccounts.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(DialogType.PROGRESS_DIALOG.name()) == null);
        // Drains every started activity until none is left; any one aimed at SERssActivity fails
        // the test.
        for (Intent started; (started = Shadows.shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(new ComponentName(main, SERssActivity.class), started.getComponent());
        }
    }

    @Test
    public void newsLoadsTheFeedFiltersItAndOpensAnItem() {
        SERssActivity news = Robolectric.buildActivity(SERssActivity.class).setup().get();
        ListView list = news.getListView();
        // Waits until the loaded feed fills the list with 4 rows.
        TestAccounts.waitFor(() -> list.getAdapter().getCount() == 4);

        ((RssListAdapter) list.getAdapter()).filter("computer");
        // Filtering on "computer" leaves exactly one of the 4 rows.
        assertEquals(1, list.getAdapter().getCount());

        // The list only has child views once populated, so getChildAt(0) is not null for the
        // click.
        Shadows.shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent item = Shadows.shadowOf(news).getNextStartedActivity();
        assertEquals(SEReadRssItemActivity.class.getName(), item.getComponent().getClassName());
        assertNotNull(item.getExtras());
    }
}
