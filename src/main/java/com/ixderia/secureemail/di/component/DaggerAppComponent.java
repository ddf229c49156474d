/*
 * Wires the database dependency for the content provider. initialize wraps the database factory in
 * DoubleCheck, so the database is created on the first request and reused after that. It then
 * builds the members injector around that provider, and inject delegates to that injector.
 * Components come only from Builder, which must receive a DatabaseModule before build.
 */
package com.ixderia.secureemail.di.component;

import com.ixderia.secureemail.database.ProviderMembersInjector;
import com.ixderia.secureemail.database.SecureEmailContentProvider;
import com.ixderia.secureemail.di.module.DatabaseModule;
import com.ixderia.secureemail.di.module.DatabaseModule_ProvideDatabaseFactory;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import net.sqlcipher.database.SQLiteDatabase;

public final class DaggerAppComponent implements AppComponent {
  private Provider<SQLiteDatabase> provideDatabaseProvider;

  private MembersInjector<SecureEmailContentProvider> secureEmailContentProviderMembersInjector;

  private DaggerAppComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The memoizing provider must be assigned before the injector is created, because create
   * captures the provider reference; swapping the order would hand the injector null.
   */
  private void initialize(final Builder builder) {
    this.provideDatabaseProvider =
        DoubleCheck.provider(DatabaseModule_ProvideDatabaseFactory.create(builder.databaseModule));

    this.secureEmailContentProviderMembersInjector =
        ProviderMembersInjector.create(provideDatabaseProvider);
  }

  @Override
  public void inject(SecureEmailContentProvider provider) {
    secureEmailContentProviderMembersInjector.injectMembers(provider);
  }

  public static final class Builder {
    private DatabaseModule databaseModule;

    private Builder() {}

    public AppComponent build() {
      // build fails fast when databaseModule was never set, and the setter rejects null, so
      // initialize always receives a module.
      if (databaseModule == null) {
        throw new IllegalStateException(DatabaseModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    public Builder databaseModule(DatabaseModule databaseModule) {
      this.databaseModule = Preconditions.checkNotNull(databaseModule);
      return this;
    }
  }
}
