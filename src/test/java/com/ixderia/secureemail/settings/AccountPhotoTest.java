/*
 * Runs the account photo change end to end under Robolectric with native graphics. A signed-in
 * account opens account settings and taps the photo control. The test answers the gallery and crop
 * activity requests itself with generated JPEG files, then runs the upload service that the crop
 * result starts by hand. The account API server is created with the test instance and the
 * connectivity feed server in setUp, and tearDown stops both. The main looper is drained after
 * each UI step so posted work finishes before the next lookup, and the test passes once the server
 * holds a non-empty photo for the account.
 */
package com.ixderia.secureemail.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.TestAccounts;
import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.constant.DrawerModel.DrawerItem;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.secureemail.service.UserPhotoService;
import com.ixderia.standin.AccountApiServer;
import com.ixderia.standin.FeedServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountPhotoTest {

    /**
     * Built at field initialization, so each test instance has its own server; the account is
     * registered against it and it is stopped in tearDown.
     */
    private final AccountApiServer mAccountApi = TestAccounts.accountApi();
    private FeedServer mConnectivityCheck;

    @Before
    public void setUp() throws Exception {
        mConnectivityCheck = TestAccounts.web();
    }

    @After
    public void tearDown() {
        mConnectivityCheck.stop();
        mAccountApi.stop();
    }

    @Test
    public void photoPickedFromTheGalleryIsCroppedAndUploaded() throws Exception {
        // Resets the mail store, registers the account on this test's server and makes the control
        // service bindable so the main activity can start.
        TestAccounts.freshMailStore();
        TestAccounts.create(mAccountApi, "alice@example.org", "Secret-pass1");
        TestAccounts.bindable(MessageControlService.class);
        // Storage permissions are granted up front so reading the picked file and writing the crop
        // output are not held up by a permission request.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SEMainActivity main = Robolectric.buildActivity(SEMainActivity.class).setup().get();
        // Idle lets the fragment transaction commit before the photo view is looked up.
        main.openPreviousFragment(DrawerItem.ACCOUNT_SETTINGS);
        idle();

        // Services started during setup are cleared so the later getNextStartedService returns the
        // upload request and not an earlier one.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        main.findViewById(R.id.change_acc_photo).performClick();
        idle();
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CHOOSE_AVATAR_PICKER");
        // The chooser dialog may not be shown; when it is, its first item is clicked, which must
        // lead to the gallery request checked below.
        if (picker != null) {
            AlertDialog dialog = (AlertDialog) picker.getDialog();
            dialog.getListView().performItemClick(null, 0, 0);
            idle();
        }

        // the gallery gives a picture
        ShadowActivity shadow = Shadows.shadowOf(main);
        // Taking the request off the queue makes the next call return the crop request.
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertNotNull(gallery);
        // A 64 by 64 JPEG is written so the app can decode the chosen picture.
        File picture = jpeg(File.createTempFile("gallery", ".jpg"));
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();

        // the crop screen writes the square it was asked for
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        // The test plays the crop screen: it writes a JPEG at the URI the crop intent asked for
        // and returns that same URI.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(output.getPath()));
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        // The upload service is started asynchronously after the crop result, so the test polls
        // until a started service is queued.
        TestAccounts.waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        Intent upload = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UserPhotoService.class.getName(), upload.getComponent().getClassName());
        // Robolectric only records startService calls, so the service is built and started by hand
        // with the recorded intent, no flags and start id 1.
        Robolectric.buildService(UserPhotoService.class, upload).create().startCommand(0, 1);
        // The upload reaches the server in the background, so the test polls for the stored photo
        // before checking its size.
        TestAccounts.waitFor(() -> mAccountApi.getPhoto("alice@example.org") != null);
        assertTrue(mAccountApi.getPhoto("alice@example.org").length > 0);
    }

    /**
     * Fills a 64 by 64 ARGB bitmap with one opaque color and writes it as JPEG at quality 90. It
     * returns the same file, so a call can wrap File.createTempFile directly, and
     * try-with-resources closes the stream even if compress fails.
     */
    private static File jpeg(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Runs every task queued on the main looper, such as fragment transactions and dialog
     * displays.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
