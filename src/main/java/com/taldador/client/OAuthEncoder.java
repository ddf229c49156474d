package com.taldador.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class OAuthEncoder {

    public static byte[] utf8Bytes(String str) throws UnsupportedEncodingException{
        return str.getBytes("UTF-8");
    }
    
    /**
     * Converts URLEncoder's form encoding to RFC 3986 style, e.g. "a b*~" becomes "a%20b%2A~". A
     * literal "+" is already %2B, so the replace only touches spaces. Null gives "".
     */
    public static String percentEncode(String value) {
        if (value == null) return "";

        try {
            String encoded = URLEncoder.encode(value, "UTF-8");
            return encoded.replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Normalize the URL based on the OAuth spec.
     * 
     * Scheme and authority are converted to lowercase. The query string is not
     * included. If the URL does not contain a path it is given as "/".
     * 
     */
    protected static String normalizeUrl(String s) throws URISyntaxException {

        URI uri = new URI(s);

        // s must be an absolute URI with an authority, because the scheme and authority are used
        // without a null check.
        String scheme = uri.getScheme().toLowerCase();
        String authority = uri.getAuthority().toLowerCase();

        boolean isHttp = scheme.equals("http") && (uri.getPort() == 80);
        boolean isHttps = scheme.equals("https") && (uri.getPort() == 443);

        if (isHttp || isHttps) {
            // The last colon is used so that only the port suffix is cut.
            int portColon = authority.lastIndexOf(":");
            if (portColon >= 0) authority = authority.substring(0, portColon);
        }

        // The raw path keeps existing percent escapes exactly as sent.
        String path = uri.getRawPath();

        if (path == null || path.length() <= 0) path = "/";

        StringBuilder sb = new StringBuilder();
        sb.append(scheme).append("://").append(authority).append(path);

        return sb.toString();
    }

    /**
     * The parameters are collected, sorted, and concatenated into a normalized string. The parameters include the "oauth_*"
     * parameters and all request parameters. The sorted parameters are encoded and returned as a String suitable for signing.
     * 
     * oauth_signature is not included when generating the signature normalized string.
     * 
     */
    protected static String normalizeParameters(Map<String, String> params) throws IOException {

        if (params == null) return "";

        List<EncodedParam> list = new ArrayList<EncodedParam>(params.size());

        for (Map.Entry<String, String> param : params.entrySet()) {
            // Left out so the signature never covers itself.
            if ("oauth_signature".equals(param.getKey())) continue;

            list.add(new EncodedParam(param));
        }

        Collections.sort(list);

        Collection<Map.Entry> sortedEntries = extractEntries(list);
        return encodeParams(sortedEntries);
    }
    
    /**
     * Handy method to convert a list of EncodedParam objects to an ordinary list of Map.Entry objects.
     * 
     */
    private static List<Map.Entry> extractEntries(Collection<EncodedParam> encodedParams) {

        List<Map.Entry> converted;
        if (encodedParams == null) {
            converted = null;
        } else {
            converted = new ArrayList<Map.Entry>(encodedParams.size());
            for (EncodedParam param : encodedParams) {
                converted.add(param.entry);
            }
        }
        return converted;
    }
    
    /**
     * Write the parameters as form-encoded key/value pairs in the order provided and return them as a String.
     * 
     */
    public static String encodeParams(Iterable<? extends Map.Entry> params) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeParams(params, baos);
        return utf8String(baos.toByteArray());
    }
    
    /**
     * Write the parameters as form-encoded key/value pairs in the order provided, for id/value pairs separated by '&'. The
     * written data is not terminated by a separator.
     * 
     */
    public static void writeParams(Iterable<? extends Map.Entry> params, OutputStream out) throws IOException {

        // A null collection writes nothing.
        if (params == null) return;
        boolean first = true;

        for (Map.Entry param : params) {

            if (first)
                first = false;
            else
                out.write('&');

            // A null key or value is written as empty text, because percentEncode maps null to "".
            out.write(toUtf8Bytes(OAuthEncoder.percentEncode(nullableToString(param.getKey()))));
            out.write('=');

            out.write(toUtf8Bytes(OAuthEncoder.percentEncode(nullableToString(param.getValue()))));
        }
    }

    public static byte[] toUtf8Bytes(String str) {
        if ("UTF-8" != null)
            try {
                return str.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Should not occur
                System.err.println("" + e);
            }
        return str.getBytes();
    }

    /**
     * Utility method to create a new UTF-8 String from raw byte data, which is known to be valid to decode from.
     * 
     */
    public static String utf8String(byte[] data) {

        if ("UTF-8" != null)
            try {
                return new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Should not occur
                System.err.println("" + e);
            }

        return new String(data);
    }

    private static final String nullableToString(Object obj) {
        return obj == null ? null : obj.toString();
    }
    
    /**
     * Values are written without encoding, so callers must pass them already encoded. The output
     * looks like OAuth a="1",b="2" in map order. A null or empty map gives "".
     */
    public static String toAuthHeader(Map<String, String> oauthParams) throws IOException {

        StringBuilder sb = new StringBuilder();

        if (oauthParams != null) {
            boolean first = true;
            for (Map.Entry<String, String> entry : oauthParams.entrySet()) {
                if (first) {
                    first = false;
                    sb.append("OAuth ");
                } else {
                    sb.append(',');
                }

                // values are appended as objects, the map may hold non-String values such as the timestamp
                sb.append((Object) entry.getKey()).append('=').append('"').append((Object) entry.getValue()).append('"');
            }
        }
        return sb.toString();
    }
    
    public static String buildSignatureBaseString(String httpMethod, String url, Map additionalHeaders)
            throws IOException, URISyntaxException {
        StringBuilder sb = new StringBuilder();

        sb.append(percentEncode(httpMethod.toUpperCase())).append('&')
                .append(percentEncode(normalizeUrl(url))).append('&')
                .append(percentEncode(normalizeParameters(additionalHeaders)));

        return sb.toString();
    }

    public static String toHex(byte[] bytes) {
        char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        char[] buf = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            // The mask stops negative bytes from sign-extending. Example: {0x0F, (byte)0xA0} gives
            // "0FA0".
            int b = bytes[i] & 0xff;

            buf[i * 2] = digits[b >>> 4];
            buf[i * 2 + 1] = digits[b & 0xf];
        }

        return new String(buf);
    }
    
    /**
     * A parameter where the name and value have been encoded and the results concatenated, for sorting. The 'entry' field holds
     * the original entry.
     * 
     */
    private static class EncodedParam implements Comparable {

        /**
         * This method is added to compare with EncodedParam object.
         * 
         */
        @Override
        public int compareTo(Object o) {
            return compareEncoded((EncodedParam) o);
        }

        final Map.Entry entry;
        private final String encoded;

        EncodedParam(Map.Entry entry) {
            this.entry = entry;

            // Encode the name and value into a single String for later sorting.
            String name = nullableToString(entry.getKey());
            String value = nullableToString(entry.getValue());
            // Encoded text never contains a space, and a space sorts below every encoded
            // character. A shorter name therefore sorts first, e.g. "a 1" before "ab 1".
            encoded = percentEncode(name) + ' ' + percentEncode(value);
        }

        private static String nullableToString(Object obj) {
            return obj == null ? null : obj.toString();
        }

        /**
         * This method compares the name and value with that of the EncodedParam object.
         * 
         */
        public int compareEncoded(EncodedParam that) {
            return this.encoded.compareTo(that.encoded);
        }

        @Override
        public String toString() {
            return encoded;
        }
    }
}
