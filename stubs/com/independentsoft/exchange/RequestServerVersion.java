// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

public enum RequestServerVersion {
    EXCHANGE_2010, EXCHANGE_2010_SP1, EXCHANGE_2010_SP2, EXCHANGE_2013, EXCHANGE_2013_SP1
}
