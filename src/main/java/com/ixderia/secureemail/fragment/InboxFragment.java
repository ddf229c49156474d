/*
 * Hosts a three-tab screen of contacts, messages and favorites, where only the messages tab
 * differs between the static factories: a threaded list, a paged list of the Exchange inbox
 * folder, or a chat-style list. Each factory stores the FAB host and the message fragment in
 * fields, and onCreate then builds all the tabs from those fields, so a fragment created without a
 * factory gets a messages tab holding a null fragment.
 */
package com.ixderia.secureemail.fragment;

import android.os.Bundle;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.fragment.base.UnifiedTabsContainer;
import com.ixderia.secureemail.fragment.base.ViewPagerFragment;
import com.ixderia.secureemail.fragment.contacts.MainActivityContactsFragment;
import com.ixderia.secureemail.fragment.contacts.MainActivityFavoritesFragment;
import com.ixderia.secureemail.util.FabHost;
import com.independentsoft.exchange.StandardFolder;

public class InboxFragment extends UnifiedTabsContainer {
    /**
     * Stays null until onCreate runs initTabs, so getTabs returns null if it is called before
     * then.
     */
    private UnifiedTabsContainer.Tab[] mTabs;
    private UnifiedTabsContainer.Tab mContacts;
    private UnifiedTabsContainer.Tab mFavorites;
    private UnifiedTabsContainer.Tab mMessages;

    private ViewPagerFragment mMessagesFragment;

    private FabHost mFabController;

    public static InboxFragment getThreadedViewFragment(FabHost fabController) {
        InboxFragment fragment = new InboxFragment();
        fragment.setFabController(fabController);
        // The same FAB host goes to the message list here and, later in initTabs, to the contacts
        // and favorites fragments.
        fragment.setMessagesFragment(SEThreadedMessageListFragment.newInstance(fabController, false));
        return fragment;
    }

    public static InboxFragment getInboxFragment(FabHost fabController) {
        InboxFragment fragment = new InboxFragment();
        fragment.setFabController(fabController);
        fragment.setMessagesFragment(SEMessageListFragmentPaging.newInstance(StandardFolder.INBOX, fabController, false));
        return fragment;
    }

    public static InboxFragment getChatViewFragment(FabHost fabController) {
        InboxFragment fragment = new InboxFragment();
        fragment.setFabController(fabController);
        fragment.setMessagesFragment(ChatMessageListFragment.newInstance(fabController, false));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTabs();
    }

    private void initTabs() {
        mContacts = new UnifiedTabsContainer.Tab(R.string.contacts, R.drawable.tab_contacts, MainActivityContactsFragment.newInstance(mFabController));
        mFavorites = new UnifiedTabsContainer.Tab(R.string.favorites, R.drawable.tab_favorites, MainActivityFavoritesFragment.newInstance(mFabController));
        mMessages = new UnifiedTabsContainer.Tab(R.string.inbox, R.drawable.tab_inbox, mMessagesFragment);

        // The array puts messages between contacts and favorites; getDefaultTab picks the messages
        // tab by reference, not by its index in this array.
        mTabs = new UnifiedTabsContainer.Tab[] {mContacts, mMessages, mFavorites};
    }

    @Override
    protected UnifiedTabsContainer.Tab getDefaultTab() {
        return mMessages;
    }

    @Override
    protected UnifiedTabsContainer.Tab[] getTabs() {
        return mTabs;
    }

    private void setMessagesFragment(ViewPagerFragment messagesFragment) {
        mMessagesFragment = messagesFragment;
    }

    private void setFabController(FabHost fabController) {
        mFabController = fabController;
    }
}
