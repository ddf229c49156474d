/*
 * Looks up PGP data for an email address on an LDAP key server. Each lookup connects to a host, by
 * default the address's domain with a keys. prefix. It reads pgpBaseKeySpaceDN from the
 * server-info entry, searches under that base and returns one attribute of the first match:
 * pgpKey, pgpKeyID or pgpCertID. If connecting throws LDAPException, the lookup is repeated once
 * on DEFAULT_SERVER, also prefixed, and a failure there reaches the caller. Errors during the
 * searches are logged and yield null, and the helper closes the connection on each return path.
 */
package com.ixderia.secureemail.ldap;

import android.util.Log;

import com.didisoft.pgp.KeyPairInformation;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.util.AppLogger;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

public class LdapUtils {
	public final static String TAG = "LdapUtils";
	
	/**
	 * Four dot-separated runs of digits, such as 10.0.0.1. The number of digits in each part is
	 * not limited.
	 */
	private final static String IP_MASK = "[0-9]+(?:[0-9]*)?\\.[0-9]+(?:[0-9]*)?"
			+ "\\.[0-9]+(?:[0-9]*)?\\.[0-9]+(?:[0-9]*)?";
	private final static String DEFAULT_SERVER = "directory.example";
	private final static int PORT = 389;
	/**
	 * Largest LDAP response message accepted, in bytes, applied to every connection.
	 */
	private final static int MAX_MSG_SIZE = 1000000;
	
	public static String getCertId(String mail) throws LDAPException {
		LDAPConnection connection;
		
		String certId;
		
		try {
			connection = getConnection(getDomain(mail), PORT);
			certId = getCertIdFromConnection(connection, getDomain(mail));

		} catch (LDAPException ex) {
			connection = getConnection(DEFAULT_SERVER, PORT);
			certId = getCertIdFromConnection(connection, getDomain (mail));
		}
		if (certId == null){
			// Reached when no entry matched or a search error was logged; the result may still be
			// null.
			certId = getDefaultCertId ();
		}
		return certId;
	}

	/**
	 * Looks up the entry whose pgpUserID is the default server name itself. A connection failure
	 * propagates as LDAPException.
	 */
	private static String getDefaultCertId() throws LDAPException{

		LDAPConnection connection;

		String certId;

		connection = getConnection(DEFAULT_SERVER, PORT);
		certId = getCertIdFromConnection(connection, DEFAULT_SERVER);

		return certId;
	}

	/**
	 * If connecting to serverAddress:port fails, the error is logged, the keystore is dumped and
	 * the search is repeated on the default server. A search that finds nothing returns null with
	 * no retry.
	 */
	public static String getKey(String userMail, String serverAddress,
			Integer port) throws LDAPException {
		LDAPConnection connection = null;
		String key;

		try {
			connection = getConnection(serverAddress, port);
			key = getKeyFromConnection(connection, userMail);
		} catch (LDAPException ex) {
			AppLogger.logError(ex);
            dumpKeys(userMail);
            AppLogger.writeLocalLog(TAG, "Trying to get key from default server directory.example:389");
			connection = getConnection(DEFAULT_SERVER, PORT);
			key = getKeyFromConnection(connection, userMail);
		}
		return key;
	}

    /**
     * Diagnostic only: in cached-key mode, writes the searched address and each stored key's user
     * ID to the local log, one per tab-indented line.
     */
    private static void dumpKeys(String userMail) {
        if (SecureEmailApplication.getUseCachedKeys()) {
            AppLogger.writeLocalLog(TAG, "CACHE MODE TURNED ON");
            AppLogger.writeLocalLog(TAG, "Searched: " + userMail);
            String keyList = "Keys in keystore: \n";
            for (final KeyPairInformation entry : KeyManager.getAllKeys()) {
                keyList += "\t" + entry.getUserID() + "\n";
            }

            AppLogger.writeLocalLog(TAG, keyList);
        } else {
            AppLogger.writeLocalLog(TAG, "CACHE MODE TURNED OFF");
        }
    }


    public static String getKey(String userMail, String serverAddress)
			throws LDAPException {
		return getKey(userMail, serverAddress, PORT);
	}

	public static String getKey(String userMail) throws LDAPException {
		return getKey(userMail, getDomain(userMail), PORT);
	}

	/**
	 * Same fallback as getKey, but it only writes Log.w warnings, dumps no keys and returns
	 * pgpKeyID.
	 */
	public static String getKeyID(String userMail, String serverAddress,
			Integer port) throws LDAPException {
		LDAPConnection connection = null;
		String keyID;

		try {
			connection = getConnection(serverAddress, port);
			keyID = getKeyIDFromConnection(connection, userMail);
		} catch (LDAPException ex) {
			Log.w(TAG, "Error occures while connecting " + serverAddress
					+ ":" + port, ex);
			Log.w(TAG,
					"Trying to get key from default server directory.example:389");
			connection = getConnection(DEFAULT_SERVER, PORT);
			keyID = getKeyIDFromConnection(connection, userMail);
		}
		return keyID;
	}

	public static String getKeyID(String userMail) throws LDAPException {
		return getKeyID(userMail, getDomain(userMail), PORT);
	}

	private static LDAPConnection getConnection(String serverAddress, int port)
			throws LDAPException {

		LDAPConnectionOptions opt = new LDAPConnectionOptions();

		opt.setMaxMessageSize(MAX_MSG_SIZE);

		// The constructor below connects at once, so an unreachable host throws LDAPException
		// there, which triggers the callers' fallback.
		opt.setConnectTimeoutMillis(15000);
		opt.setResponseTimeoutMillis(60000);

		// Host names get the "keys." prefix, IP addresses are used as they are
		String server = isIP(serverAddress) ? serverAddress : "keys."
				+ serverAddress;

		return new LDAPConnection(opt, server, port);

	}

	private static String getKeyFromConnection(LDAPConnection connection,
			String userID) {
		try {
			// Finds where keys live by reading pgpBaseKeySpaceDN from the server-info entry.
			SearchResult result = connection.search(getNamingContexts(connection),
					SearchScope.BASE, "(objectClass=*)", "pgpBaseKeySpaceDN");

			String searchBaseDN;

			if (result.getEntryCount() > 0) {
				searchBaseDN = ((SearchResultEntry) result.getSearchEntries()
						.get(0)).getAttributeValue("pgpBaseKeySpaceDN");
			} else {
				searchBaseDN = null;
			}

			result = connection.search(searchBaseDN, SearchScope.SUB,
					"(pgpUserID=*<" + Filter.encodeValue(String.valueOf(userID)) + ">)", "pgpKey", "created");
			if (result.getEntryCount() > 0) {
				// Several keys may match; only the first returned entry is used.
				AppLogger.logDebug(userID, "key count " + result.getEntryCount());
				String key = ((SearchResultEntry) result.getSearchEntries().get(0))
						.getAttributeValue("pgpKey");
				connection.close();
				return key;
			}
		} catch (LDAPException ex) {
			connection.close();
			AppLogger.logError(ex);
			return null;
		}
		connection.close();
		return null;
	}

	private static String getKeyIDFromConnection(LDAPConnection connection,
			String userID) {
		try {
			SearchResult result = connection.search(getNamingContexts(connection),
					SearchScope.BASE, "(objectClass=*)", "pgpBaseKeySpaceDN");

			String searchBaseDN;

			if (result.getEntryCount() > 0) {
				searchBaseDN = (((SearchResultEntry) result.getSearchEntries()
						.get(0)))
						.getAttributeValue("pgpBaseKeySpaceDN");
			} else {
				searchBaseDN = null;
			}

			result = connection.search(searchBaseDN, SearchScope.SUB,
					"(pgpUserID=*<" + Filter.encodeValue(String.valueOf(userID)) + ">)", "pgpKeyID");
			if (result.getEntryCount() > 0) {
				String key = ((SearchResultEntry) result.getSearchEntries().get(0))
						.getAttributeValue("pgpKeyID");
				connection.close();
				return key;
			}

		} catch (LDAPException ex) {
			connection.close();
			AppLogger.logError(ex);
			return null;
		}
		connection.close();
		return null;
	}

	private static String getCertIdFromConnection(LDAPConnection connection,
			String userID) {
		try {
			SearchResult result = connection.search(getNamingContexts(connection),
					SearchScope.BASE, "(objectClass=*)", "pgpBaseKeySpaceDN");

			String searchBaseDN;

			if (result.getEntryCount() > 0) {
				searchBaseDN = (((SearchResultEntry) result.getSearchEntries()
						.get(0)))
						.getAttributeValue("pgpBaseKeySpaceDN");
			} else {
				searchBaseDN = null;
			}

			// Unlike the key lookups, this matches pgpUserID exactly, with no wildcard or angle
			// brackets.
			result = connection.search(searchBaseDN, SearchScope.SUB,
					"(pgpUserID=" + Filter.encodeValue(String.valueOf(userID)) + ")", "pgpCertID");
			if (result.getEntryCount() > 0) {
				String key = ((SearchResultEntry) result.getSearchEntries().get(0))
						.getAttributeValue("pgpCertID");
				connection.close();
				return key;
			}

		} catch (LDAPException ex) {
			connection.close();
			AppLogger.logError(ex);
			return null;
		}
		connection.close();
		return null;
	}

	/**
	 * Returns cn=pgpServerInfo when the root DSE lists it as a context. Otherwise it appends the
	 * last listed context; for example, [dc=a, dc=b] gives cn=pgpServerInfo,dc=b.
	 */
	private static String getNamingContexts(LDAPConnection connection)
			throws LDAPException {
		String namingContext = null;
		for (String namingContexts : connection.getRootDSE()
				.getNamingContextDNs()) {
			namingContext = namingContexts;
			if ("cn=pgpServerInfo".equalsIgnoreCase(namingContext)) {
				return "cn=pgpServerInfo";
			}
		}
		return "cn=pgpServerInfo," + namingContext;
	}

	private static boolean isIP(String str) {
		return str.matches(IP_MASK);
	}

	private static String getDomain(String userMail) {
		// Returns the text after the first @. With no @ or a leading @, the whole input is
		// returned, so a bare host name passes through unchanged.
		int pos = userMail.indexOf("@");
		return (pos > 0 && pos < userMail.length()) ? userMail.substring(pos + 1)
				: userMail;
	}
}
