/*
 * Gives KeyAdapter its EXPIRATION ordering by comparing each key's getValidDays value. KeyAdapter
 * reverses the sorted list when a descending order is wanted.
 */
package com.ixderia.secureemail.adapter;

import com.didisoft.pgp.KeyPairInformation;

import java.util.Comparator;

/**
 * Orders keys by getValidDays, fewest days first.
 */
class ExpirationComparator implements Comparator<KeyPairInformation> {
  final KeyAdapter adapter;

  ExpirationComparator(KeyAdapter adapter) {
    this.adapter = adapter;
  }

  public int compare(KeyPairInformation item1, KeyPairInformation item2) {
    return compareExpiration(item1, item2);
  }

  public int compareExpiration(KeyPairInformation item1, KeyPairInformation item2) {
    Integer validDays1 = Integer.valueOf(item1.getValidDays());
    Integer validDays2 = Integer.valueOf(item2.getValidDays());
    // Integer.compareTo gives the sign directly, avoiding the int overflow that subtracting two
    // day counts could produce.
    return validDays1.compareTo(validDays2);
  }
}
