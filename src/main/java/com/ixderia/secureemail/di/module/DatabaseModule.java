package com.ixderia.secureemail.di.module;

import android.content.Context;
import android.provider.Settings;

import com.ixderia.secureemail.database.DatabaseContract;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseModule {

    private Context context;

    public DatabaseModule(Context context) {
        this.context = context;
    }

    SQLiteDatabase provideDatabase() {
        DatabaseContract databaseContract = new DatabaseContract(context);

        // the database key is the file name followed by the device's ANDROID_ID
        SQLiteDatabase db = databaseContract.getWritableDatabase("SecureEmailDB.db" + Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));

        db.setPageSize(3 * 1024 * 1024);// 3 MB in bytes

        return db;
    }

}
