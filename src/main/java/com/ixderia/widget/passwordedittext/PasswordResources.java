package com.ixderia.widget.passwordedittext;

import com.ixderia.secureemail.R;

/**
 * Resource ids the password field reads, taken from the app's R.
 */
final class PasswordResources {

    private PasswordResources() {
    }

    static final class PasswordDrawables {
        static final int ic_show_password = R.drawable.ic_show_password;
        static final int ic_hide_password = R.drawable.ic_hide_password;

        private PasswordDrawables() {
        }
    }
}
