package com.ixderia.secureemail.util;

import com.independentsoft.exchange.RequestServerVersion;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;
import com.independentsoft.exchange.StandardFolder;
import com.ixderia.secureemail.model.JwsResult;

import java.util.Locale;

/**
 * Finds the Exchange Web Services URL of an account from the domain of its address: the usual
 * locations on that domain are tried in turn, and the first where the credentials open the inbox
 * is taken.
 */
public class AutodiscoverUtil {
    /**
     * The text of the server's answer to rejected credentials.
     */
    public static final String UNAUTHORIZED = "Unauthorized";

    private static final String[] URL_FORMATS = {
            "https://%s/ews/exchange.asmx",
            "https://mail.%s/ews/exchange.asmx",
    };

    /**
     * On success the URL is stored in result.url. When the server rejects the credentials the
     * search stops and result.error holds the server's text; other failures go on to the next
     * location. False without a domain (neither email nor login holds an '@').
     */
    public static boolean discoverServerUrl(JwsResult result) {
        String domain = getDomain(result.email);
        if (domain == null) {
            domain = getDomain(result.login);
        }
        if (domain == null) {
            return false;
        }
        for (String format : URL_FORMATS) {
            String url = String.format(Locale.US, format, domain);
            try {
                Service service = new Service(url, result.login, result.password);
                service.setRequestServerVersion(RequestServerVersion.EXCHANGE_2013);
                service.setConnectTimeout(20000);
                service.setReadTimeout(60000);
                service.getFolder(StandardFolder.INBOX);
                result.url = url;
                return true;
            } catch (ServiceException e) {
                if (UNAUTHORIZED.equals(e.getMessage())) {
                    result.error = e.getMessage();
                    return false;
                }
                AppLogger.logError(e);
            }
        }
        return false;
    }

    private static String getDomain(String address) {
        if (StringUtils.isNullOrEmpty(address)) {
            return null;
        }
        int at = address.lastIndexOf('@');
        if (at < 0 || at == address.length() - 1) {
            return null;
        }
        return address.substring(at + 1).trim().toLowerCase(Locale.US);
    }
}
