/*
 * Lists the Exchange request server versions the app supports, ordered newest first from 2013 SP1
 * down to 2010. It also names the actions that can open the message compose screen.
 */
package com.ixderia.secureemail.constant;

import com.independentsoft.exchange.RequestServerVersion;

public class ExchangeConfig {
    // Exchange classes config
    public static final RequestServerVersion[] SUPPORTED_VERSIONS =
            {
                    RequestServerVersion.EXCHANGE_2013_SP1,
                    RequestServerVersion.EXCHANGE_2013,
                    RequestServerVersion.EXCHANGE_2010_SP2,
                    RequestServerVersion.EXCHANGE_2010_SP1,
                    RequestServerVersion.EXCHANGE_2010,
            };


    public enum ComposeAction {
        FORWARD, COMPOSE, DRAFT, REPLY, REPLY_TO_ALL, OPEN_FAILED
    }
}
