// Stand-in for the maker's account, billing and sign-in service (the host behind com.ixderia.billing and the /secure/oauth steps of com.taldador.client.OAuthClient): HTTPS on 127.0.0.1, accounts kept in memory.
package com.ixderia.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.independentsoft.exchange.ServiceException;
import com.independentsoft.exchange.Store;
import com.ixderia.billing.config.BillingConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.taldador.client.AppCredentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.util.io.Streams;

/**
 * Calls under /api.php/: GET domains; POST signup, signup/status, login; with "Bearer token":
 * GET subscription, POST/DELETE subscription/google, GET/PUT email-client, PUT password; POST
 * password/reset; signed with OAuth 1.0 HMAC-SHA1: GET/POST exchange/status, POST exchange/key,
 * POST/DELETE exchange/photo. OAuth steps: POST /secure/oauth/requestToken,
 * /secure/oauth/authorization/authtoken, /secure/oauth/accessToken. Errors answer
 * {"responseCode":n,"message":"..."}.
 *
 * A run points the client here with clientProperties(): billing.host, billing.port and the trust
 * store of the certificate made at the first start (one per JVM, so a restarted server is still
 * trusted).
 */
public class AccountApiServer extends LoopbackHttpServer {
    /**
     * Serves every request through handle, which reads the body, routes it while holding this
     * object's lock, and turns each Reply into JSON; a 200 reply without a body is sent as 204.
     * Calls under exchange/ find their account through an OAuth access token that signatureValid
     * checks, and the other protected calls find it through a bearer token that login issues. An
     * OAuth token goes from request token, to confirmed with the account's credentials and a
     * verifier, to access token, and the request token is removed when it is exchanged. Accounts
     * are keyed by lower-cased email, and a signed-up account can log in only after its activation
     * delay has passed.
     */
    public static final String TRUST_STORE_PASSWORD = "changeit";

    private static final String API = "/api.php/";
    private static final String PUBLIC_KEY_HEADER = "-----BEGIN PGP PUBLIC KEY BLOCK-----";
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern EMAIL_USER = Pattern.compile("[A-Za-z0-9._-]+");

    private static KeyStore identity;
    private static Certificate certificate;

    /** Told of every key the service accepts; the key directory stand-in serves what it is given. */
    public interface KeyPublishListener {
        void onKeyPublished(String email, String displayName, String armoredKey);
    }

    private static final class Account {
        final String email;
        final long activeFrom;
        String password;
        String emailClient;
        boolean suspended;
        byte[] photo;
        String publicKey;

        Account(String email, String password, long activeFrom) {
            this.email = email;
            this.password = password;
            this.activeFrom = activeFrom;
        }
    }

    private final class OAuthToken {
        final String consumerKey;
        final String secret = newSecret();
        final boolean access;
        String verifier;
        String email;

        OAuthToken(String consumerKey, boolean access) {
            this.consumerKey = consumerKey;
            this.access = access;
        }
    }

    private static final class Reply {
        final int code;
        final JsonElement body;

        Reply(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }
    }

    private final int requestedPort;
    private final List<String> domains;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> bearerTokens = new HashMap<>();
    private final Map<String, OAuthToken> oauthTokens = new HashMap<>();
    private final Map<String, String> consumers = new HashMap<>();
    private final List<KeyPublishListener> keyListeners = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    private long activationDelay = 30000;
    private Path trustStore;

    /**
     * Port 0 takes a free one. Without domains, example.org is the one offered for signup.
     */
    public AccountApiServer(int port, String... domains) {
        this.requestedPort = port;
        this.domains = domains.length > 0 ? Arrays.asList(domains) : Collections.singletonList("example.org");
        // The one app registered with the service: name = consumer key, id = consumer secret.
        consumers.put(AppCredentials.getInstance().getAppName(), AppCredentials.getInstance().getAppId());
    }

    public static void main(String[] args) throws Exception {
        AccountApiServer server = new AccountApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            server.addAccount(account[0], account[1]);
        }
        server.start();
        System.out.println("Account API stand-in on https://127.0.0.1:" + server.getPort() + API);
        for (Map.Entry<String, String> property : server.clientProperties().entrySet()) {
            System.out.println("-D" + property.getKey() + "=" + property.getValue());
        }
    }

    public synchronized void start() throws IOException, GeneralSecurityException {
        KeyStore keys = identity();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, TRUST_STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("account-api", certificate);
        trustStore = Files.createTempFile("account-api-trust", ".p12");
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trusted.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        serve(server, this::handle);
    }

    public Path getTrustStore() {
        return trustStore;
    }

    /**
     * The system properties that point the client here. Set them before the first TLS
     * connection of the JVM, since the default SSL context reads the trust store only once.
     */
    public Map<String, String> clientProperties() {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("billing.host", "127.0.0.1");
        properties.put("billing.port", String.valueOf(getPort()));
        properties.put("javax.net.ssl.trustStore", trustStore.toString());
        properties.put("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        properties.put("javax.net.ssl.trustStoreType", "PKCS12");
        return properties;
    }

    /** Adds an account that is active at once, as if its signup had finished. */
    public synchronized void addAccount(String email, String password) {
        accounts.put(key(email), new Account(email, password, 0));
    }

    /** Time from signup until the account turns from Pending to Active. */
    public synchronized void setActivationDelay(long millis) {
        activationDelay = millis;
    }

    public synchronized void setSuspended(String email, boolean suspended) {
        account(email).suspended = suspended;
    }

    public synchronized byte[] getPhoto(String email) {
        return account(email).photo;
    }

    public synchronized String getPublishedKey(String email) {
        return account(email).publicKey;
    }

    public void addKeyPublishListener(KeyPublishListener listener) {
        keyListeners.add(listener);
    }

    private Account account(String email) {
        Account account = accounts.get(key(email));
        if (account == null) throw new IllegalArgumentException("No account " + email);
        return account;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(Streams.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = route(exchange, exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), body);
            }
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            if (reply.body == null) {
                exchange.sendResponseHeaders(reply.code == 200 ? 204 : reply.code, -1);
            } else {
                byte[] bytes = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(reply.code, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(HttpExchange exchange, String call, String body) throws GeneralSecurityException, ServiceException {
        JsonObject json = parse(body);
        switch (call) {
            case "GET " + API + "domains":
                return domainList();
            case "POST " + API + "signup":
                return signup(json);
            case "POST " + API + "signup/status":
                return signupStatus(json);
            case "POST " + API + "login":
                return login(json);
            case "POST " + API + "password/reset":
                return accounts.containsKey(key(text(json, "email"))) ? new Reply(200, null) : error(404, "Email not found");
            case "POST /secure/oauth/requestToken":
                return requestToken(exchange);
            case "POST /secure/oauth/authorization/authtoken":
                return confirmToken(exchange);
            case "POST /secure/oauth/accessToken":
                return accessToken(exchange);
        }
        if (call.contains(API + "exchange/")) {
            Account account = signedAccount(exchange);
            return account == null ? error(401, "Invalid OAuth signature or token") : exchangeCall(call, account, json, body);
        }
        Account account = bearerAccount(exchange);
        if (account == null) {
            return error(401, "Invalid or missing token");
        }
        switch (call) {
            case "GET " + API + "subscription": {
                // No store purchase is ever verified here, so every account stays unpaid.
                JsonObject info = new JsonObject();
                info.addProperty("status", 0);
                return new Reply(200, info);
            }
            case "POST " + API + "subscription/google":
                return error(402, "The purchase could not be verified");
            case "DELETE " + API + "subscription/google":
                return error(400, "No subscription to cancel");
            case "GET " + API + "email-client":
                return new Reply(200, emailClientStatus(account));
            case "PUT " + API + "email-client": {
                String emailClient = text(json, "emailClient");
                if (emailClient == null || !emailClient.matches("[^@\\s]+@[^@\\s]+")) {
                    return error(400, "Invalid email address");
                }
                account.emailClient = emailClient;
                return new Reply(200, emailClientStatus(account));
            }
            case "PUT " + API + "password": {
                String password = text(json, "password");
                if (password == null || password.isEmpty()) {
                    return error(400, "Password must not be empty");
                }
                // The address's mailbox in the mail store takes the new password too.
                Store.setPassword(account.email, password);
                account.password = password;
                return new Reply(200, null);
            }
        }
        return error(404, "No such call: " + call);
    }

    private Reply domainList() {
        JsonArray list = new JsonArray();
        for (String domain : domains) {
            JsonObject item = new JsonObject();
            item.addProperty("name", domain);
            list.add(item);
        }
        return new Reply(200, list);
    }

    private Reply signup(JsonObject json) {
        for (String field : new String[]{"firstName", "lastName", "emailUser", "emailDomain", "password"}) {
            if (text(json, field) == null || text(json, field).isEmpty()) {
                return error(400, "Missing " + field);
            }
        }
        String email = text(json, "emailUser") + "@" + text(json, "emailDomain");
        if (!domains.contains(text(json, "emailDomain"))) {
            return error(400, "Domain " + text(json, "emailDomain") + " is not offered");
        }
        if (!EMAIL_USER.matcher(text(json, "emailUser")).matches()) {
            return error(400, "Invalid email user");
        }
        if (accounts.containsKey(key(email))) {
            return error(400, "Email " + email + " already exists");
        }
        Account account = new Account(email, text(json, "password"), System.currentTimeMillis() + activationDelay);
        String emailClient = text(json, "emailClient");
        account.emailClient = emailClient == null || emailClient.isEmpty() ? null : emailClient;
        accounts.put(key(email), account);
        return new Reply(200, status(account));
    }

    private Reply signupStatus(JsonObject json) {
        Account account = accounts.get(key(text(json, "email")));
        if (account == null) {
            return error(404, "Account not found");
        }
        if (!account.password.equals(text(json, "password"))) {
            return error(403, "Username or password incorrect");
        }
        return new Reply(200, status(account));
    }

    private Reply login(JsonObject json) {
        Account account = checkPassword(text(json, "email"), text(json, "password"));
        if (account == null) {
            return error(403, "Username or password incorrect");
        }
        if (System.currentTimeMillis() < account.activeFrom) {
            return error(403, "Account is not active yet");
        }
        String token = newSecret();
        bearerTokens.put(token, key(account.email));
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        return new Reply(200, reply);
    }

    private Reply exchangeCall(String call, Account account, JsonObject json, String body) {
        switch (call) {
            case "GET " + API + "exchange/status":
                return new Reply(200, exchangeStatus(account.email));
            case "POST " + API + "exchange/status": {
                JsonArray statuses = new JsonArray();
                for (JsonElement upn : new JsonParser().parse(body).getAsJsonArray()) {
                    statuses.add(exchangeStatus(upn.getAsString()));
                }
                return new Reply(200, statuses);
            }
            case "POST " + API + "exchange/key": {
                JsonObject ticket = json.getAsJsonObject("ticket");
                JsonObject user = json.getAsJsonObject("user");
                String key = text(json, "key");
                if (account.suspended) {
                    return error(403, "User is suspended");
                }
                if (ticket == null || !account.email.equalsIgnoreCase(text(ticket, "email"))) {
                    return error(403, "A key can be published only for the signed-in user");
                }
                if (key == null || !key.contains(PUBLIC_KEY_HEADER)) {
                    return error(400, "Not an armored public key");
                }
                account.publicKey = key;
                String displayName = user == null ? null : text(user, "displayName");
                for (KeyPublishListener listener : keyListeners) {
                    listener.onKeyPublished(account.email, displayName, key);
                }
                return exchangeReply("Key published");
            }
            case "POST " + API + "exchange/photo": {
                if (account.suspended) {
                    return error(403, "User is suspended");
                }
                if (!account.email.equalsIgnoreCase(text(json, "upn"))) {
                    return error(403, "A photo can be set only for the signed-in user");
                }
                try {
                    account.photo = Base64.getMimeDecoder().decode(String.valueOf(text(json, "photo")));
                } catch (IllegalArgumentException e) {
                    return error(400, "Photo is not Base64");
                }
                return exchangeReply("Photo published");
            }
            case "DELETE " + API + "exchange/photo":
                if (account.photo == null) {
                    return error(404, "No photo to delete");
                }
                account.photo = null;
                return exchangeReply("Photo deleted");
        }
        return error(404, "No such call: " + call);
    }

    private JsonObject exchangeStatus(String upn) {
        JsonObject status = new JsonObject();
        status.addProperty("upn", upn);
        Account account = accounts.get(key(upn));
        if (account == null) {
            status.addProperty("message", "Unknown user");
        } else {
            JsonObject active = new JsonObject();
            active.addProperty("email", !account.suspended);
            status.add("active", active);
        }
        return status;
    }

    private Reply requestToken(HttpExchange exchange) throws GeneralSecurityException {
        Map<String, String> params = oauthParams(exchange);
        if (!signatureValid(exchange, params, null)) {
            return error(401, "Invalid OAuth signature");
        }
        return tokenReply("requestToken", new OAuthToken(params.get("oauth_consumer_key"), false));
    }

    private Reply confirmToken(HttpExchange exchange) throws GeneralSecurityException {
        Map<String, String> params = oauthParams(exchange);
        OAuthToken requestToken = oauthTokens.get(params.get("oauth_token"));
        if (requestToken == null || requestToken.access || !signatureValid(exchange, params, requestToken)) {
            return error(401, "Invalid OAuth signature or token");
        }
        if (!"yes".equals(params.get("xoauth_end_user_decision"))) {
            return error(403, "Access denied by the user");
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(String.valueOf(params.get("xoauth_credentials"))), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return error(400, "Credentials are not Base64");
        }
        int colon = credentials.indexOf(':');
        Account account = colon < 0 ? null : checkPassword(credentials.substring(0, colon), credentials.substring(colon + 1));
        if (account == null) {
            return error(403, "Username or password incorrect");
        }
        requestToken.verifier = newSecret();
        requestToken.email = account.email;
        JsonObject inner = new JsonObject();
        inner.addProperty("oauth_token", params.get("oauth_token"));
        inner.addProperty("oauth_verifier", requestToken.verifier);
        return tokenReply("requestToken", inner);
    }

    private Reply accessToken(HttpExchange exchange) throws GeneralSecurityException {
        Map<String, String> params = oauthParams(exchange);
        OAuthToken requestToken = oauthTokens.get(params.get("oauth_token"));
        if (requestToken == null || requestToken.access || !signatureValid(exchange, params, requestToken)) {
            return error(401, "Invalid OAuth signature or token");
        }
        if (requestToken.verifier == null || !requestToken.verifier.equals(params.get("oauth_verifier"))) {
            return error(401, "Request token not authorized");
        }
        oauthTokens.remove(params.get("oauth_token"));
        OAuthToken accessToken = new OAuthToken(requestToken.consumerKey, true);
        accessToken.email = requestToken.email;
        return tokenReply("accessToken", accessToken);
    }

    private Account signedAccount(HttpExchange exchange) throws GeneralSecurityException {
        Map<String, String> params = oauthParams(exchange);
        OAuthToken accessToken = oauthTokens.get(params.get("oauth_token"));
        if (accessToken == null || !accessToken.access || !signatureValid(exchange, params, accessToken)) {
            return null;
        }
        return accounts.get(key(accessToken.email));
    }

    private Account bearerAccount(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        String email = bearerTokens.get(header.substring("Bearer ".length()));
        return email == null ? null : accounts.get(email);
    }

    private Account checkPassword(String email, String password) {
        Account account = accounts.get(key(email));
        return account != null && account.password.equals(password) ? account : null;
    }

    private static Map<String, String> oauthParams(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            Matcher matcher = OAUTH_PARAM.matcher(header);
            while (matcher.find()) {
                params.put(matcher.group(1), matcher.group(2));
            }
        }
        return params;
    }

    /**
     * HMAC-SHA1 over METHOD&url&params (RFC 5849 base string of the header parameters, without
     * oauth_signature), keyed by consumerSecret&tokenSecret. The signature is the Base64 of the
     * upper-case hex digest, as the client's signer makes it.
     */
    private boolean signatureValid(HttpExchange exchange, Map<String, String> params, OAuthToken token)
            throws GeneralSecurityException {
        String consumerSecret = consumers.get(params.get("oauth_consumer_key"));
        String signature = params.get("oauth_signature");
        if (consumerSecret == null || signature == null || !"HMAC-SHA1".equals(params.get("oauth_signature_method"))
                || (token != null && !token.consumerKey.equals(params.get("oauth_consumer_key")))) {
            return false;
        }
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!"oauth_signature".equals(param.getKey())) {
                // Encoded text has no spaces, and the space sorts a shorter name first.
                pairs.add(percentEncode(param.getKey()) + " " + percentEncode(param.getValue()));
            }
        }
        Collections.sort(pairs);
        StringBuilder normalized = new StringBuilder();
        for (String pair : pairs) {
            normalized.append(normalized.length() > 0 ? "&" : "").append(pair.replace(' ', '='));
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = (host == null ? "127.0.0.1:" + getPort() : host).toLowerCase(Locale.ROOT);
        if (host.endsWith(":443")) {
            host = host.substring(0, host.length() - 4);
        }
        String baseString = percentEncode(exchange.getRequestMethod().toUpperCase(Locale.ROOT)) + "&"
                + percentEncode("https://" + host + exchange.getRequestURI().getRawPath()) + "&"
                + percentEncode(normalized.toString());

        Mac mac = Mac.getInstance("HmacSHA1");
        String key = consumerSecret + "&" + (token == null ? "" : token.secret);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String hex = String.format("%040X", new BigInteger(1, mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8))));
        byte[] expected = Base64.getEncoder().encode(hex.getBytes(StandardCharsets.US_ASCII));
        try {
            return MessageDigest.isEqual(expected, URLDecoder.decode(signature, "UTF-8").getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            return false;
        }
    }

    private static String percentEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject status(Account account) {
        JsonObject status = new JsonObject();
        status.addProperty("status", System.currentTimeMillis() < account.activeFrom ? "Pending" : "Active");
        return status;
    }

    private static JsonObject emailClientStatus(Account account) {
        JsonObject status = new JsonObject();
        status.addProperty("emailClient", account.emailClient);
        // 0 = none given, 1 = given and not verified; this stand-in sends no verification mail.
        status.addProperty("status", account.emailClient == null ? 0 : 1);
        return status;
    }

    private static Reply exchangeReply(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("responseCode", 200);
        reply.addProperty("message", message);
        return new Reply(200, reply);
    }

    /** Keeps the token under a new name and answers with that name and the token's secret. */
    private Reply tokenReply(String name, OAuthToken token) {
        String key = newSecret();
        oauthTokens.put(key, token);
        JsonObject inner = new JsonObject();
        inner.addProperty("oauth_token", key);
        inner.addProperty("oauth_token_secret", token.secret);
        return tokenReply(name, inner);
    }

    private static Reply tokenReply(String name, JsonObject token) {
        JsonObject reply = new JsonObject();
        reply.add(name, token);
        return new Reply(200, reply);
    }

    private static Reply error(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("responseCode", code);
        reply.addProperty("message", message);
        return new Reply(code, reply);
    }

    private static JsonObject parse(String body) {
        try {
            JsonElement element = new JsonParser().parse(body);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String text(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String key(String email) {
        return email == null ? "" : email.toLowerCase(Locale.ROOT);
    }

    private String newSecret() {
        return new BigInteger(160, random).toString(16);
    }

    /**
     * A self-signed RSA certificate for 127.0.0.1, localhost and the API host the client names,
     * made once per JVM with BouncyCastle's ASN.1 classes and signed by the JDK.
     */
    private static synchronized KeyStore identity() throws GeneralSecurityException, IOException {
        if (identity != null) {
            return identity;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();

        X500Name name = new X500Name("CN=Account API stand-in");
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        long now = System.currentTimeMillis();
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(now));
        tbs.setIssuer(name);
        tbs.setSubject(name);
        tbs.setStartDate(new Time(new Date(now - 24L * 3600 * 1000)));
        tbs.setEndDate(new Time(new Date(now + 365L * 24 * 3600 * 1000)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        tbs.setSignature(algorithm);
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        extensions.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"),
                new GeneralName(GeneralName.dNSName, "localhost"),
                new GeneralName(GeneralName.dNSName, BillingConfig.Endpoint.DEFAULT.getHost())}));
        tbs.setExtensions(extensions.generate());
        TBSCertificate tbsCertificate = tbs.generateTBSCertificate();

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbsCertificate.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector parts = new ASN1EncodableVector();
        parts.add(tbsCertificate);
        parts.add(algorithm);
        parts.add(new DERBitString(signer.sign()));
        certificate = CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(new DERSequence(parts).getEncoded(ASN1Encoding.DER)));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("account-api", pair.getPrivate(), TRUST_STORE_PASSWORD.toCharArray(), new Certificate[]{certificate});
        identity = keys;
        return identity;
    }
}
