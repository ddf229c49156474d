package com.ixderia.whatsnew;

import com.ixderia.secureemail.R;

/**
 * Resource ids the "What's new" dialog reads, taken from the app's R.
 */
final class WhatsNewResources {

    private WhatsNewResources() {
    }

    static final class WhatsNewStrings {
        static final int whats_new_title = R.string.whats_new_title;

        private WhatsNewStrings() {
        }
    }
}
