package com.ixderia.secureemail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import com.ixderia.secureemail.oldcode.SecureEmailApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherWithoutAccountOpensAccountSetup() {
        assertNotNull(SecureEmailApplication.getInstance());
        SEMainActivity main = Robolectric.buildActivity(SEMainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(CreateAccountActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
