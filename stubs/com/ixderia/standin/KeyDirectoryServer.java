// Stand-in for the LDAP key directory (keys.<domain>:389) that com.ixderia.secureemail.ldap.LdapUtils reads: an in-memory directory on 127.0.0.1.
package com.ixderia.standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.StaticUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;

/**
 * The Root DSE lists one naming context; cn=pgpServerInfo under it names the key space
 * (pgpBaseKeySpaceDN = ou=ActiveKeys,&lt;context&gt;) that holds one entry per key:
 * pgpCertID=&lt;16 hex digits&gt; with pgpUserID, pgpKey, pgpKeyID, pgpCertID and created.
 * Clients search it anonymously with (pgpUserID=*&lt;mail&gt;) for a person's key and with
 * (pgpUserID=&lt;domain&gt;) for the id of the key that certifies a domain's keys.
 * No schema is checked.
 */
public class KeyDirectoryServer {
    public static final int DEFAULT_PORT = 389;
    public static final String DEFAULT_CONTEXT = "dc=keys,dc=example";

    private final int requestedPort;
    private final String namingContext;
    private final String keySpace;
    private InMemoryDirectoryServer server;

    public KeyDirectoryServer() {
        this(DEFAULT_PORT, DEFAULT_CONTEXT);
    }

    /**
     * Port 0 takes a free one (the client itself always dials 389).
     */
    public KeyDirectoryServer(int port, String namingContext) {
        this.requestedPort = port;
        this.namingContext = namingContext;
        this.keySpace = "ou=ActiveKeys," + namingContext;
    }

    /**
     * Arguments: [port [naming context [armored key file...]]]. Each file is published under the
     * user ids it carries.
     */
    public static void main(String[] args) throws Exception {
        KeyDirectoryServer directory = new KeyDirectoryServer(
                args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
                args.length > 1 ? args[1] : DEFAULT_CONTEXT);
        directory.start();
        for (int i = 2; i < args.length; i++) {
            directory.publishKey(new String(Files.readAllBytes(Paths.get(args[i])), StandardCharsets.UTF_8), null);
        }
        System.out.println("Key directory stand-in on ldap://127.0.0.1:" + directory.getPort()
                + "/ naming context " + directory.namingContext + ", keys under " + directory.keySpace);
    }

    public synchronized void start() throws LDAPException {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(namingContext);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), requestedPort, null));
        server = new InMemoryDirectoryServer(config);

        RDN top = new DN(namingContext).getRDN();
        server.add(new Entry(namingContext,
                new Attribute("objectClass", "top"),
                new Attribute(top.getAttributeNames()[0], top.getAttributeValues()[0])));
        server.add(new Entry("cn=pgpServerInfo," + namingContext,
                new Attribute("objectClass", "top", "pgpServerInfo"),
                new Attribute("cn", "pgpServerInfo"),
                new Attribute("pgpBaseKeySpaceDN", keySpace)));
        server.add(new Entry(keySpace,
                new Attribute("objectClass", "top", "organizationalUnit"),
                new Attribute("ou", "ActiveKeys")));
        server.startListening();
    }

    public synchronized void stop() {
        if (server != null) {
            server.shutDown(true);
            server = null;
        }
    }

    public int getPort() {
        return server.getListenPort();
    }

    public String getNamingContext() {
        return namingContext;
    }

    /**
     * Publishes a key, replacing an earlier entry with the same cert id and the earlier keys of the
     * addresses it is published for.
     *
     * @param userId   the user id as the key carries it ("Name &lt;mail&gt;"), a bare address (stored
     *                 as "&lt;mail&gt;", the form the client looks for) or a domain name (for a key
     *                 that certifies that domain's keys)
     * @param keyIdHex the short key id, 8 upper-case hex digits
     * @param certId   the full key id, 16 upper-case hex digits
     */
    public synchronized void publishKey(String armoredKey, String userId, String keyIdHex, String certId, Date created) {
        List<String> userIds = new ArrayList<>();
        userIds.add(userId);
        publish(armoredKey, userIds, keyIdHex, certId, created);
    }

    /**
     * Publishes a key under the user ids, ids and creation time read from it, plus userId when
     * given (as for {@link #publishKey(String, String, String, String, Date)}).
     */
    public synchronized void publishKey(String armoredKey, String userId) {
        PGPPublicKeyRing ring;
        try {
            Iterator<PGPPublicKeyRing> rings = new PGPPublicKeyRingCollection(
                    PGPUtil.getDecoderStream(new ByteArrayInputStream(armoredKey.getBytes(StandardCharsets.UTF_8))),
                    new JcaKeyFingerprintCalculator()).getKeyRings();
            if (!rings.hasNext()) {
                throw new IllegalArgumentException("No public key in the text");
            }
            ring = rings.next();
        } catch (IOException | PGPException e) {
            throw new IllegalArgumentException("Not an armored public key: " + e.getMessage(), e);
        }
        PGPPublicKey master = ring.getPublicKey();
        List<String> userIds = new ArrayList<>();
        for (Iterator<String> ids = master.getUserIDs(); ids.hasNext(); ) {
            userIds.add(ids.next());
        }
        if (userId != null) {
            userIds.add(userId);
        }
        if (userIds.isEmpty()) {
            throw new IllegalArgumentException("The key has no user id");
        }
        publish(armoredKey, userIds,
                String.format("%08X", master.getKeyID() & 0xFFFFFFFFL),
                String.format("%016X", master.getKeyID()),
                master.getCreationTime());
    }

    private void publish(String armoredKey, List<String> userIds, String keyIdHex, String certId, Date created) {
        List<String> values = new ArrayList<>();
        for (String userId : userIds) {
            String value = userId.indexOf('@') >= 0 && userId.indexOf('<') < 0 ? "<" + userId.trim() + ">" : userId;
            if (!values.contains(value)) {
                values.add(value);
            }
        }
        Entry entry = new Entry(entryDN(certId),
                new Attribute("objectClass", "top", "pgpKeyInfo"),
                new Attribute("pgpUserID", values),
                new Attribute("pgpKey", armoredKey),
                new Attribute("pgpKeyID", keyIdHex),
                new Attribute("pgpCertID", certId),
                new Attribute("created", StaticUtils.encodeGeneralizedTime(created)));
        try {
            for (String value : values) {
                if (value.indexOf('@') >= 0 && value.endsWith(">")) {
                    Filter address = Filter.createSubstringFilter("pgpUserID", null, null,
                            value.substring(value.lastIndexOf('<')));
                    for (SearchResultEntry earlier : server.search(keySpace, SearchScope.ONE, address).getSearchEntries()) {
                        server.delete(earlier.getDN());
                    }
                }
            }
            if (server.getEntry(entry.getDN()) != null) {
                server.delete(entry.getDN());
            }
            server.add(entry);
        } catch (LDAPException e) {
            throw new IllegalStateException("Could not publish key " + certId + ": " + e.getMessage(), e);
        }
    }

    private String entryDN(String certId) {
        return new RDN("pgpCertID", certId).toString() + "," + keySpace;
    }
}
