/*
 * A raw Comparator singleton that casts both arguments to JwsContactInfo and delegates the
 * ordering to ContactsQueries.compare. Any other argument type fails the cast.
 */
package com.ixderia.secureemail.contacts;

import com.ixderia.secureemail.model.JwsContactInfo;

import java.util.Comparator;

final class JwsContactInfoComparator implements Comparator {

  private static final JwsContactInfoComparator INSTANCE = new JwsContactInfoComparator();

  private JwsContactInfoComparator() {
  }

  public static Comparator getInstance() {
    return INSTANCE;
  }

  @Override public int compare(Object c1, Object c2) {
    return ContactsQueries.compare((JwsContactInfo)c1, (JwsContactInfo)c2);
  }
}
