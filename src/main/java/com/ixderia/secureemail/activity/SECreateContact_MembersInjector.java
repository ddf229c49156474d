/*
 * Members injector for SECreateContact. injectMembers fetches a ContactStore from the provider
 * given at construction and assigns it to the activity's mContactsQueryHelper field, rejecting a
 * null instance with a NullPointerException. The static helper makes the same assignment using a
 * provider passed with each call.
 */
package com.ixderia.secureemail.activity;

import dagger.MembersInjector;
import javax.inject.Provider;
import com.ixderia.secureemail.database.ContactRepository;

public final class SECreateContact_MembersInjector implements MembersInjector<SECreateContact> {
  private final Provider<ContactRepository.ContactStore> mContactsQueryHelperProvider;

  public SECreateContact_MembersInjector(
      Provider<ContactRepository.ContactStore> mContactsQueryHelperProvider) {
    // This assert checks the provider only when assertions are enabled; otherwise a null provider
    // fails later, at get().
    assert mContactsQueryHelperProvider != null;
    this.mContactsQueryHelperProvider = mContactsQueryHelperProvider;
  }

  public static MembersInjector<SECreateContact> create(
      Provider<ContactRepository.ContactStore> mContactsQueryHelperProvider) {
    return new SECreateContact_MembersInjector(mContactsQueryHelperProvider);
  }

  @Override
  public void injectMembers(SECreateContact instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mContactsQueryHelper = mContactsQueryHelperProvider.get();
  }

  public static void injectMContactsQueryHelper(
      SECreateContact instance,
      Provider<ContactRepository.ContactStore> mContactsQueryHelperProvider) {
    instance.mContactsQueryHelper = mContactsQueryHelperProvider.get();
  }
}
