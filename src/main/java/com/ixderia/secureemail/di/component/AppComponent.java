/*
 * Declares the single injection entry point, which fills a SecureEmailContentProvider's members.
 */
package com.ixderia.secureemail.di.component;

import com.ixderia.secureemail.database.SecureEmailContentProvider;

public interface AppComponent {

    void inject(SecureEmailContentProvider provider);

}
