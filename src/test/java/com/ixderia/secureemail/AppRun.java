package com.ixderia.secureemail;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixderia.secureemail.activity.SEMainActivity;
import com.ixderia.secureemail.service.MessageControlService;
import com.ixderia.standin.AccountApiServer;
import com.ixderia.standin.FeedServer;
import com.ixderia.standin.KeyDirectoryServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * The run command (see README): starts the app in Robolectric as Android does, with the stand-ins
 * it talks to on this machine, opens the launcher activity or the intent given by system
 * properties, writes a PNG of the screen to target/ and prints the screen's visible texts.
 * run.account=email:password sets up that account first; run.activity, run.action, run.data and
 * run.extras (key=value,...) give the intent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {

    @Test
    public void run() throws Exception {
        // Integer.getInteger reads run.apiPort and falls back to 8443 when the property is unset
        // or not a number.
        AccountApiServer accountApi = new AccountApiServer(Integer.getInteger("run.apiPort", 8443));
        KeyDirectoryServer directory = new KeyDirectoryServer();
        FeedServer feed = new FeedServer();
        accountApi.start();
        directory.start();
        feed.start();
        // A key reported to the account API is published in the directory under the same email, so
        // the app can look it up there.
        accountApi.addKeyPublishListener((email, name, key) -> directory.publishKey(key, email));
        for (Map.Entry<String, String> property : accountApi.clientProperties().entrySet()) {
            System.setProperty(property.getKey(), property.getValue());
        }
        try {
            // The store folder lives under target and is not cleared here, so its contents stay
            // from one run to the next.
            File store = new File("target/run-mail-store");
            store.mkdirs();
            System.setProperty("exchange.store.dir", store.getAbsolutePath());
            String account = System.getProperty("run.account", "");
            if (!account.isEmpty()) {
                // Splitting at the first colon only keeps any colons in the password; the value
                // needs at least one colon for parts[1] to exist.
                String[] parts = account.split(":", 2);
                accountApi.addAccount(parts[0], parts[1]);
                TestAccounts.create(parts[0], parts[1]);
            }
            // Without this, a screen that binds the message service would get a null binder.
            TestAccounts.bindable(MessageControlService.class);
            // setup() runs create, start and resume; visible() attaches the window so the views
            // are laid out and can be drawn.
            Activity activity = Robolectric.buildActivity(activityClass(), intent()).setup().visible().get();
            // Runs the main-thread work queued during startup before the screen is checked.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent next = Shadows.shadowOf(activity).peekNextStartedActivity();
            // When the first activity finished after starting another, that activity is built from
            // the started intent; any further hand-off is not followed.
            if (activity.isFinishing() && next != null && next.getComponent() != null) {
                System.out.println("RUN: " + activity.getClass().getSimpleName() + " handed on to "
                        + next.getComponent().getShortClassName());
                activity = Robolectric.buildActivity(activityClass(next.getComponent()), next).setup().visible().get();
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
            show(activity);
        } finally {
            feed.stop();
            directory.stop();
            accountApi.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass() throws ClassNotFoundException {
        // A name starting with a dot is relative to the app package: ".activity.X" becomes
        // "com.ixderia.secureemail.activity.X".
        String name = System.getProperty("run.activity", SEMainActivity.class.getName());
        return (Class<? extends Activity>) Class.forName(name.startsWith(".")
                ? "com.ixderia.secureemail" + name : name);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(ComponentName component) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(component.getClassName());
    }

    private static Intent intent() throws ClassNotFoundException {
        Intent intent = new Intent(System.getProperty("run.action", Intent.ACTION_MAIN));
        // Only the MAIN action gets the launcher category, as the launcher would send it.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        String data = System.getProperty("run.data", "");
        if (!data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        // Pairs are split at the first '=', all as string extras: "a=1,b=x=y" gives a as "1" and b
        // as "x=y"; an entry with no '=', such as the empty one from an unset property, is
        // skipped.
        for (String extra : System.getProperty("run.extras", "").split(",")) {
            String[] pair = extra.split("=", 2);
            if (pair.length == 2) {
                intent.putExtra(pair[0], pair[1]);
            }
        }
        // The explicit component sends the intent to the chosen activity whatever its action and
        // data.
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), activityClass()));
        return intent;
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Needs the decor view laid out by visible(); a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("RUN: screen " + activity.getClass().getSimpleName() + " drawn to " + png.getPath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty field prints its hint instead; a null hint is dropped by the check below.
            if (text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                System.out.println("TEXT: " + text);
            }
        }
        // Children are visited in order, depth first, so texts print in layout order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
