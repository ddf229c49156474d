/*
 * Adapts DatabaseModule.provideDatabase to Dagger's Factory. Each get() calls the module again and
 * throws NullPointerException if it returns null, and DaggerAppComponent's DoubleCheck wrapper
 * limits that to one call.
 */
package com.ixderia.secureemail.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import net.sqlcipher.database.SQLiteDatabase;

public final class DatabaseModule_ProvideDatabaseFactory implements Factory<SQLiteDatabase> {
  private final DatabaseModule module;

  public DatabaseModule_ProvideDatabaseFactory(DatabaseModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public SQLiteDatabase get() {
    return Preconditions.checkNotNull(
        module.provideDatabase(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SQLiteDatabase> create(DatabaseModule module) {
    return new DatabaseModule_ProvideDatabaseFactory(module);
  }
}
