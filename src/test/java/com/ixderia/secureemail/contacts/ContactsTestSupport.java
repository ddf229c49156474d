package com.ixderia.secureemail.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.ixderia.secureemail.account.ContactOperations;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.service.ContactsService;

import java.util.function.BooleanSupplier;

/** Test helper of the contacts tests: runs the services the app starts, and waits on their threads. */
final class ContactsTestSupport {

    private ContactsTestSupport() {
    }

    /**
     * Robolectric calls a spinner's listener at every setSelection, where Android calls it when
     * the selection has changed; the contact editor's type spinners need Android's way.
     */
    static void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    static void endRealSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Runs the next started service of this class, as Android would, and waits until it stops itself. */
    static <T extends Service> T runStarted(Class<T> serviceClass) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent intent;
            while (started[0] == null
                    && (intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (serviceClass.getName().equals(intent.getComponent().getClassName())) {
                    started[0] = intent;
                }
            }
            return started[0] != null;
        });
        T service = Robolectric.buildService(serviceClass, started[0]).create().startCommand(0, 1).get();
        waitFor(() -> Shadows.shadowOf(service).isStoppedBySelf());
        return service;
    }

    /** Saves a contact to the account as the contact editor does, and returns it as stored. */
    static JwsContactInfo saveContact(Account account) {
        JwsContactInfo bob = new JwsContactInfo();
        bob.givenName = "Bob";
        bob.email1Address = "bob@mail.test";
        bob.email1Type = JwsContactInfo.EmailType.Upn;
        bob.phones.put(JwsContactInfo.PhoneTypes.mobilePhone, "+100200");
        ContactOperations.createContact(RuntimeEnvironment.getApplication(), account, bob);
        runStarted(ContactsService.class);
        return stored(account);
    }

    /** The one contact the account keeps in its local store. */
    static JwsContactInfo stored(Account account) {
        return QueryHelper.getContactMap(account.getUuid()).values().iterator().next();
    }

    /** Idles the main looper until the condition holds; background threads go on meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
