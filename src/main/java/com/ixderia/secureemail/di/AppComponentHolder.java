/*
 * Keeps one process-wide AppComponent in a static field, built lazily by getComponent on its first
 * call.
 */
package com.ixderia.secureemail.di;

import android.content.Context;

import com.ixderia.secureemail.di.component.AppComponent;
import com.ixderia.secureemail.di.component.DaggerAppComponent;
import com.ixderia.secureemail.di.module.DatabaseModule;

public class AppComponentHolder {

    private static AppComponent component;

    public static void initComponent(Context context) {
        component = DaggerAppComponent.builder()
                .databaseModule(new DatabaseModule(context))
                .build();
    }

    /**
     * The context matters only on the first call; later calls return the existing component
     * whatever context they pass.
     */
    public static AppComponent getComponent(Context context) {
        if (component == null) {
            initComponent(context);
        }
        return component;
    }
}
