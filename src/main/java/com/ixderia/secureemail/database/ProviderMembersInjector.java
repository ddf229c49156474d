/*
 * Supplies a SecureEmailContentProvider's database field from a Provider, calling get() once per
 * injectMembers call, so the provider passed to the constructor decides whether every injection
 * shares one database. DaggerAppComponent builds this injector through create and passes it a
 * memoizing provider.
 */
package com.ixderia.secureemail.database;

import dagger.MembersInjector;

import javax.inject.Provider;

import net.sqlcipher.database.SQLiteDatabase;

public final class ProviderMembersInjector implements MembersInjector<SecureEmailContentProvider> {
  private final Provider<SQLiteDatabase> databaseProvider;

  public ProviderMembersInjector(Provider<SQLiteDatabase> databaseProvider) {
    assert databaseProvider != null;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public void injectMembers(SecureEmailContentProvider instance) {
    // A null target throws here before get() is called, so no database is requested for it.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.database = databaseProvider.get();
  }

  public static MembersInjector<SecureEmailContentProvider> create(
      Provider<SQLiteDatabase> databaseProvider) {
    return new ProviderMembersInjector(databaseProvider);
  }
}
