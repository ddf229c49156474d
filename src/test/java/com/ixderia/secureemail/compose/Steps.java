package com.ixderia.secureemail.compose;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.activity.SEMessageComposeHTML;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.SyncFoldersService;
import com.ixderia.secureemail.util.JSInterface;
import com.ixderia.standin.FeedServer;
import com.ixderia.standin.KeyDirectoryServer;
import com.independentsoft.exchange.Item;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.StandardFolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared steps of the compose tests: the stand-in servers the send path reaches (connectivity
 * check, key directory), running the services the app starts, and the editor page's side of the
 * rich editor, which runs no JavaScript here.
 */
final class Steps {
    private final FeedServer mFeed;
    private final KeyDirectoryServer mDirectory = new KeyDirectoryServer();

    Steps() throws Exception {
        realSpinners();
        TestAccounts.freshProcess();
        mFeed = TestAccounts.web();
        mDirectory.start();
    }

    /** Alice's account (alice@mail.test, Alice-pass1) in a fresh mail store, its folder list synced. */
    static Account alice() {
        TestAccounts.freshMailStore();
        Account alice = TestAccounts.create("alice@mail.test", "Alice-pass1");
        syncFolders(alice);
        return alice;
    }

    /**
     * Real spinners report a selection only when it changes; Robolectric's report every call, and
     * the composer's format spinner sets the selection again from its listener.
     */
    static void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    KeyDirectoryServer directory() {
        return mDirectory;
    }

    void stop() {
        mDirectory.stop();
        mFeed.stop();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app starts the service, then starts it as Android does. */
    static <T extends Service> T start(Class<T> serviceClass) {
        Intent[] started = new Intent[1];
        TestAccounts.waitFor(() -> {
            Intent next;
            while (started[0] == null
                    && (next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (next.getComponent().getClassName().equals(serviceClass.getName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        return Robolectric.buildService(serviceClass, started[0]).create().startCommand(0, 1).get();
    }

    /** Starts the service as {@link #start} does and waits until it has stopped itself. */
    static <T extends Service> T runStarted(Class<T> serviceClass) {
        T service = start(serviceClass);
        TestAccounts.waitFor(() -> Shadows.shadowOf(service).isStoppedBySelf());
        idle();
        return service;
    }

    /** The list's compose button opens the composer of the account shown; its editor page loads. */
    static SEMessageComposeHTML composeFromList() {
        SEMainActivity main = TestAccounts.openMain();
        idle();
        main.findViewById(R.id.fab).performClick();
        Intent compose = Shadows.shadowOf(main).getNextStartedActivity();
        SEMessageComposeHTML composer = Robolectric.buildActivity(SEMessageComposeHTML.class, compose)
                .setup().visible().windowFocusChanged(true).get();
        pageLoaded(composer);
        return composer;
    }

    /** The account's folder list is synced, as the folder list's refresh does it. */
    static void syncFolders(Account account) {
        SyncFoldersService.startSync(RuntimeEnvironment.getApplication(), account.getUuid());
        runStarted(SyncFoldersService.class);
    }

    /** The editor page of the composer has loaded (the WebView's own report). */
    static void pageLoaded(SEMessageComposeHTML composer) {
        WebView page = composer.findViewById(R.id.rich_editor);
        Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/RichEditor/indexMCE.html");
        idle();
    }

    /**
     * Answers the composer's request for the body as indexMCE.html does: utils('getAllTypes')
     * calls JSInterface.onAllText with the typed text and the quoted part, plain and HTML.
     */
    static void pageAnswers(SEMessageComposeHTML composer, String typed) {
        ShadowWebView page = Shadows.shadowOf((WebView) composer.findViewById(R.id.rich_editor));
        assertEquals("javascript:utils('getAllTypes');", page.getLastLoadedUrl());
        ((JSInterface) page.getJavascriptInterface("JSInterface"))
                .onAllText(typed, "", TextUtils.htmlEncode(typed), "");
        idle();
    }

    /** The messages of a mailbox folder in the Exchange replacement. */
    static List<Message> folder(String url, String user, String password, StandardFolder folder) throws Exception {
        com.independentsoft.exchange.Service ews = new com.independentsoft.exchange.Service(url, user, password);
        List<Message> messages = new ArrayList<>();
        for (Item item : ews.findItem(ews.getFolder(folder).getFolderId()).getItems()) {
            messages.add(ews.getMessage(item.getItemId()));
        }
        return messages;
    }
}
