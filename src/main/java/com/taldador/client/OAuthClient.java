/*
 * Runs a three-step OAuth 1.0 handshake against one server, then signs further requests with
 * HMAC-SHA1. authorize fetches a request token, confirms it by posting the user's encoded
 * credentials, and exchanges it for an access token; each step is a POST whose header comes from
 * buildAuthorizationHeader. The token field is the shared state: while set, its name is sent as
 * oauth_token, its value keys the HMAC as token secret, and its alias goes out as oauth_verifier.
 * So each step's signature depends on the previous step having replaced or updated that field.
 * After initialization, getAuthorizationHeader signs callers' requests with the access token.
 */
package com.taldador.client;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.a.a.signing.HmacSigner;
import com.a.a.signing.Signer;
import com.a.a.model.Property2;
import com.a.a.model.ScopedProperty;
import com.a.a.model.SimpleProperty;

public final class OAuthClient {
    
    private final String scheme;
    private final String host;
    private final String port;
    private final String consumerKey;
    private final String consumerSecret;
    private final SecureRandom random;
    /**
     * Set only after all three steps succeed; authorize returns at once while it is true, and
     * getSignatureMethod reuses its cached signer only while it is true.
     */
    private boolean initialized;
    /**
     * Null until the request token arrives, then that request token, which gains a verifier alias
     * on confirm, then the token returned by requestAccessToken.
     */
    private Property2 token;
    private Signer signatureMethod;

    public OAuthClient(String scheme, String host, String port, String consumerKey, String consumerSecret) {
        this.port = port;
        this.random = new SecureRandom();
        // The "://" separator is stored with the scheme so buildUrl can append the host directly.
        this.scheme = scheme + "://";
        this.host = host;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.initialized = false;
    }

    public void authorize(String username, String password) throws OAuthException {
        // Repeated calls after success do no network work; a failed call leaves initialized false,
        // so a later call starts again with fetchRequestToken.
        if (initialized) return;

        // fetchRequestToken returns null rather than throwing when JSON parsing or signing fails,
        // which is why null is checked here.
        token = fetchRequestToken();
        if (token == null) throw new OAuthException("error initiating oauth");

        // The return value is not needed because the verifier is recorded via setAlias on the same
        // object already held in token.
        confirmRequestToken(token, username, password);

        // oauth dance part 3: exchange request for access token
        token = requestAccessToken(token);

        initialized = true;
    }

    /**
     * Signs any request; additionalHeaders, if given, are both signed into the base string and
     * written into the header alongside the oauth_* values.
     */
    public String getAuthorizationHeader(String httpMethod, String requestUrl, Map additionalHeaders)
            throws URISyntaxException, GeneralSecurityException, OAuthException, IOException {
        return buildAuthorizationHeader(httpMethod, requestUrl, additionalHeaders, "HMAC-SHA1");
    }
    
    /**
     * Reads method and URL back from the connection, so it must run after setRequestMethod and
     * before connect, since HttpURLConnection rejects request properties once connected.
     */
    private HttpURLConnection signRequest(HttpURLConnection connection) throws GeneralSecurityException, IOException,
            URISyntaxException, OAuthException {

        String header = getAuthorizationHeader(connection.getRequestMethod(),
                connection.getURL().toString(),
                null);

        connection.setRequestProperty("Authorization", header);
        return connection;
    }

    private String buildAuthorizationHeader(String httpMethod, String requestUrl, 
            Map additionalHeaders, String signatureMethodName) throws IOException, URISyntaxException, GeneralSecurityException, OAuthException {

        // Only HMAC-SHA1 is accepted; any other name throws before a signer is fetched.
        if (!signatureMethodName.equals("HMAC-SHA1"))
            throw new OAuthException(signatureMethodName + "is not supported");

        Signer sig = getSignatureMethod(signatureMethodName);
        sig.setConsumerSecret(consumerSecret);
        // Before a token exists only the consumer secret keys the HMAC; afterwards the current
        // token's value is the token secret. Both are set on every call because the signer may be
        // a reused instance.
        if (token != null) sig.setTokenSecret(token.getValue());

        // Fresh timestamp and nonce on each call, so two headers for the same request still
        // differ.
        Map params = buildOAuthParams();

        // Extra parameters go into the same map, so a key equal to an oauth_* name replaces the
        // generated value.
        if (additionalHeaders != null) params.putAll(additionalHeaders);

        String baseString = OAuthEncoder.buildSignatureBaseString(httpMethod, requestUrl, params);
        String signature = sig.sign(baseString);
        // Added after the base string is built; the signature is percent-encoded here because
        // toAuthHeader writes values unchanged.
        params.put("oauth_signature", OAuthEncoder.percentEncode(signature));

        String authHeader = OAuthEncoder.toAuthHeader(params);
        return authHeader;
    }

    private Signer getSignatureMethod(String signatureMethod) {

        // Until authorize finishes, every call builds a new HmacSigner; afterwards the cached one
        // is reused while its method name matches.
        if (!initialized || this.signatureMethod == null || !this.signatureMethod.getSignatureMethod().equals(signatureMethod)) {
            this.signatureMethod = (new HmacSigner());
        }

        return this.signatureMethod;
    }

    /**
     * 
     * Once the Consumer receives and verifies the User Authorization Token, the Consumer exchanges the Request Token for an Access Token.
     * 
     * @param requestToken
     * @return the access token
     * @throws OAuthException
     */
    private Property2 requestAccessToken(Property2 requestToken) throws OAuthException {

        URL url;
        try {
            url = buildUrl("/secure/oauth/accessToken");
        } catch (MalformedURLException e) {
            throw new OAuthException(e);
        }

        HttpURLConnection conn = null;
        SimpleProperty accessToken = null;
        try {
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            // Signed with the request token and its verifier alias, which buildOAuthParams sends
            // as oauth_verifier.
            signRequest(conn);

            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);

            conn.connect();
            // getResponseStream picks the error stream for non-200 codes, so the body is read
            // either way and can go into the exception message.
            BufferedReader reader = new BufferedReader(new InputStreamReader(getResponseStream(conn)));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so a newline is re-added; the body is parsed as
                // JSON only after the status check.
                builder.append(line + "\n");
            }

            reader.close();
            if (conn.getResponseCode() != 200) {
                throw new OAuthException("response code: " + conn.getResponseCode() + ", error message: " + builder.toString());
            }

            // Expects {"accessToken":{"oauth_token":...,"oauth_token_secret":...}}. A JSON failure
            // is turned into an OAuthException.
            JSONObject response = new JSONObject(builder.toString());
            JSONObject responseObject = response.getJSONObject("accessToken");
            // oauth_token becomes the name and oauth_token_secret the value, matching how
            // buildOAuthParams and the signer read the token.
            accessToken = new SimpleProperty(responseObject.getString("oauth_token"), responseObject.getString("oauth_token_secret"));
        } catch (ProtocolException e1) {
            e1.printStackTrace();
            throw new OAuthException(e1);
        } catch (IOException e1) {
            e1.printStackTrace();
            throw new OAuthException(e1);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new OAuthException(e);
        } catch (GeneralSecurityException e) {
            // signing failed
            throw new OAuthException(e);
        } catch (URISyntaxException e) {
            // signing failed
            throw new OAuthException(e);
        } finally {
            // Runs on success and failure alike, releasing the connection after the body has been
            // read.
            conn.disconnect();
        }

        // A JSON or signing failure is thrown above, so the access token is set here.
        return accessToken == null ? requestToken : accessToken;
    }

    /**
     * 
     * After the User authorizes the Consumer by entering his/her credentials, the Consumer receives the User Authorization Token.
     * 
     * @param requestToken
     * @param userId
     * @param password
     * @return the request token
     * @throws OAuthException
     */
    private Property2 confirmRequestToken(Property2 requestToken, String userId, String password) throws OAuthException {

        URL url;
        try {
            url = buildUrl("/secure/oauth/authorization/authtoken");
        } catch (MalformedURLException e) {
            throw new OAuthException(e);
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            // These xoauth_ parameters are not written to a request body; they travel only inside
            // the signed Authorization header.
            Map params = new HashMap();
            params.put("xoauth_end_user_decision", "yes");
            // Credentials are joined as userId:password and turned into UTF-8 bytes before being
            // passed to ByteEncoder.
            String credentials = userId + ":" + password;
            byte[] buffer = credentials.getBytes("UTF-8");
            String encoded = new String(ByteEncoder.encode(buffer));
            params.put("xoauth_credentials", encoded);

            // Built directly rather than through signRequest so the extra parameters are included;
            // token is still the plain request token, so no oauth_verifier is sent yet.
            String header = getAuthorizationHeader("POST", url.toString(), params);
            conn.setRequestProperty("Authorization", header);

            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);

            conn.connect();

            BufferedReader reader = new BufferedReader(new InputStreamReader(getResponseStream(conn)));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }

            reader.close();
            if (conn.getResponseCode() != 200) {
                throw new OAuthException("confirm response code: " + conn.getResponseCode() + ", error message: " + builder.toString());
            }

            JSONObject response = new JSONObject(builder.toString());
            JSONObject responseObject = response.getJSONObject("requestToken");
            // The server must echo the same request token; a mismatch throws.
            if (!requestToken.getName().equals(responseObject.getString("oauth_token"))) {
                throw new OAuthException("request token returned on confirm doesn't mach request token");
            }

            // The verifier is stored as the token's alias, which buildOAuthParams adds as
            // oauth_verifier when the access token is requested.
            requestToken.setAlias(responseObject.getString("oauth_verifier"));

        } catch (ProtocolException e1) {
            e1.printStackTrace();
            throw new OAuthException(e1);
        } catch (IOException e1) {
            e1.printStackTrace();
            throw new OAuthException(e1);
        } catch (JSONException e) {
            // JSON and signing failures are only logged here, so the token comes back without a
            // verifier and authorize goes on to the access-token request.
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } finally {
            conn.disconnect();
        }

        return requestToken;
    }

    /**
     * Step one; on a first authorize, token is still null, so this request is signed with the
     * consumer secret alone.
     */
    private ScopedProperty fetchRequestToken() throws OAuthException {

        URL url;
        try {
            url = buildUrl("/secure/oauth/requestToken");
        } catch (MalformedURLException e) {
            throw new OAuthException(e);
        }

        HttpURLConnection conn = null;
        // Stays null when JSON parsing or signing fails, which authorize turns into an
        // OAuthException.
        ScopedProperty requesttoken = null;
        try {
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            signRequest(conn);

            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);

            conn.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(getResponseStream(conn)));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }

            reader.close();
            if (conn.getResponseCode() != 200) {
                throw new OAuthException("response code: " + conn.getResponseCode() + ", error message: " + builder.toString());
            }

            JSONObject response = new JSONObject(builder.toString());
            JSONObject responseObject = response.getJSONObject("requestToken");
            requesttoken = new ScopedProperty(responseObject.getString("oauth_token"),responseObject.getString("oauth_token_secret"));
            
        } catch (ProtocolException e1) {
            e1.printStackTrace();
            throw new OAuthException(e1);
        } catch (IOException e1) {
            e1.printStackTrace();
            throw new OAuthException(e1);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            // signing failed, no request token is returned
        } catch (URISyntaxException e) {
            // signing failed, no request token is returned
        } finally {
            conn.disconnect();
        }

        return requesttoken;
    }

    private InputStream getResponseStream(HttpURLConnection conn) throws IOException {
        // Branches on the status code; when the chosen stream is null, an empty stream makes the
        // read loop end at once.
        InputStream stream = conn.getResponseCode() == 200 ? conn.getInputStream() : conn.getErrorStream();
        return stream == null ? new ByteArrayInputStream(new byte[0]) : stream;
    }

    private Map buildOAuthParams() {

        Map params = new HashMap();
        params.put("oauth_consumer_key", consumerKey);

        if (token != null) {
            params.put("oauth_token", token.getName());
        }

        params.put("oauth_signature_method", "HMAC-SHA1");
        // Epoch milliseconds from System.currentTimeMillis, stored as a Long; it is turned to text
        // through toString when encoded or written to the header.
        params.put("oauth_timestamp", System.currentTimeMillis());
        params.put("oauth_nonce", generateNonce());

        // Sent only once the confirm step has set an alias on the current token.
        if (token != null && token.getAlias() != null)
            params.put("oauth_verifier", token.getAlias());

        params.put("oauth_version", "1.0");

        return params;
    }

    private URL buildUrl(String path) throws MalformedURLException {
        StringBuilder sb = new StringBuilder();
        sb.append(scheme)
                .append(host).append(":")
                .append(port)
                .append(path == null ? "" : path);

        return new URL(sb.toString());
    }

    private String generateNonce() {

        // 130 random bits written in base 32 give at most 26 characters, since each digit carries
        // 5 bits; leading zero bits make it shorter.
        return (new BigInteger(130, random)).toString(32);
    }
}
