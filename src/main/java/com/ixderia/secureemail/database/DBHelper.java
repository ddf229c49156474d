package com.ixderia.secureemail.database;

/**
 * Reaches the table definitions of DatabaseContract as DBHelper.Table.
 */
public class DBHelper {

    public interface Table extends DatabaseContract.Tables {
    }
}
