/*
 * Helpers for recipient maps keyed by email, and for converting between recipient info, Mailbox
 * objects and display strings. A recipient counts as keyed when its publicKeyId is nonzero, and
 * the remove, list and count helpers test that. Their message-level variants apply the per-map
 * helper to to, cc and bcc in that order and concatenate or sum the results. Text is split on a
 * Separator's regex pattern and joined with its display separator.
 */
package com.ixderia.secureemail.util;

import com.ixderia.secureemail.model.JwsMessageInfo;
import com.ixderia.secureemail.model.JwsRecipientInfo;
import com.independentsoft.exchange.Mailbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecipientUtils {

    /**
     * Loops over a copy of the key set so that removing entries from the map inside the loop does
     * not disturb the iteration. Returns the removed emails in the copy's hash order.
     */
    public static List<String> removeUnkeyedRecipients(Map<String, JwsRecipientInfo> recipients) {
        List<String> deletedRecipients = new ArrayList<>();
        Set<String> emails = new HashSet<>();
        emails.addAll(recipients.keySet());
        for (String key : emails) {
            if (recipients.get(key).publicKeyId==0) {
                recipients.remove(key);
                deletedRecipients.add(key);
            }
        }
        return deletedRecipients;
    }

    public static List<String> removeUnkeyedMessageRecipients(JwsMessageInfo message) {
        List<String> deletedRecipients = new ArrayList<>();
        deletedRecipients.addAll(removeUnkeyedRecipients(message.to));
        deletedRecipients.addAll(removeUnkeyedRecipients(message.cc));
        deletedRecipients.addAll(removeUnkeyedRecipients(message.bcc));
        return deletedRecipients;
    }

    /**
     * Same zero-key test as removeUnkeyedRecipients, but the map is left unchanged.
     */
    public static List<String> listUnkeyedRecipients(Map<String, JwsRecipientInfo> recipients) {
        List<String> unkeyedRecipients = new ArrayList<>();
        Set<String> emails = new HashSet<>();
        emails.addAll(recipients.keySet());
        for (String key : emails) {
            if (recipients.get(key).publicKeyId==0) {
                unkeyedRecipients.add(key);
            }
        }
        return unkeyedRecipients;
    }

    public static List<String> listUnkeyedMessageRecipients(JwsMessageInfo message) {
        List<String> unkeyedRecipients = new ArrayList<>();
        unkeyedRecipients.addAll(listUnkeyedRecipients(message.to));
        unkeyedRecipients.addAll(listUnkeyedRecipients(message.cc));
        unkeyedRecipients.addAll(listUnkeyedRecipients(message.bcc));
        return unkeyedRecipients;
    }

    /**
     * Each field is counted separately, so an address present in both to and cc counts twice if
     * keyed.
     */
    public static int countKeyedMessageRecipients(JwsMessageInfo message) {
        return countKeyedRecipients(message.to) + countKeyedRecipients(message.cc) + countKeyedRecipients(message.bcc);
    }

    public static int countKeyedRecipients(Map<String, JwsRecipientInfo> recipients) {
        int count = 0;
        Set<String> emails = new HashSet<>();
        emails.addAll(recipients.keySet());
        for (String key : emails) {
            if (recipients.get(key).publicKeyId!=0) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Every value's key id is included, zeros too, in the map's iteration order.
     */
    public static List<Long> getPublicKeyIds(Map<String, JwsRecipientInfo> recipients) {
        List<Long> keyIds = new ArrayList<>();
        for (JwsRecipientInfo recipient : recipients.values()) {
            keyIds.add(recipient.publicKeyId);
        }
        return keyIds;
    }

    /**
     * The sender's id comes first, then the to, cc and bcc ids, keeping duplicates and zeros. For
     * example, sender 5, to {a: 7}, cc {b: 0} and empty bcc give [5, 7, 0].
     */
    public static long[] getMessagePublicKeyIds(JwsMessageInfo message) {
        List<Long> keyIds = new ArrayList<>();
        keyIds.add(message.from.publicKeyId);
        keyIds.addAll(getPublicKeyIds(message.to));
        keyIds.addAll(getPublicKeyIds(message.cc));
        keyIds.addAll(getPublicKeyIds(message.bcc));

        long[] ids = new long[keyIds.size()];
        for (int i=0; i<keyIds.size(); i++) {
            ids[i] = keyIds.get(i);
        }
        return ids;
    }

    public static List<Mailbox> toMailboxes(Map<String, JwsRecipientInfo> recipients) {
        List<Mailbox> mailboxes = new ArrayList<>();
        for (String key : recipients.keySet()) {
            mailboxes.add(toMailbox(recipients.get(key)));
        }
        return mailboxes;
    }

    /**
     * Each mailbox becomes "Name <address>", or the bare address when the name is null or empty.
     */
    public static ArrayList<String> formatMailboxes(List<Mailbox> mailboxes) {
        ArrayList<String> mailboxesStr = new ArrayList<>();
        for (Mailbox mailbox : mailboxes) {
            mailboxesStr.add(StringUtils.isNullOrEmpty(mailbox.getName()) ?
                    mailbox.getEmailAddress() :
                    (mailbox.getName() + " <" + mailbox.getEmailAddress() + ">"));
        }
        return mailboxesStr;
    }

    /**
     * Null or empty strings and strings parseMailbox rejects are dropped, so the result can be
     * shorter than the input.
     */
    public static ArrayList<Mailbox> parseMailboxes(List<String> mailboxesStr) {
        ArrayList<Mailbox> mailboxes = new ArrayList<>();
        for (String mailboxStr : mailboxesStr) {
            if (StringUtils.isNullOrEmpty(mailboxStr)) {
                continue;
            }
            Mailbox mailbox = parseMailbox(mailboxStr);
            if (mailbox != null) {
                mailboxes.add(mailbox);
            }
        }
        return mailboxes;
    }

    public static Mailbox toMailbox(JwsRecipientInfo recipient) {
        return new Mailbox(recipient.email, recipient.name);
    }

    /**
     * The address is the text between the last '<' and the last '>', and the name is the trimmed
     * text before the last '<'. For example, "Ann Lee <ann>" gives address "ann" and name "Ann
     * Lee". Without angle brackets, only a string containing '@' is accepted, as an address with
     * no name. Anything else yields null. The input must not be null.
     */
    public static Mailbox parseMailbox(String mailboxStr) {
        Mailbox mailbox = null;
        mailboxStr = mailboxStr.trim();
        if (mailboxStr.contains("<") && mailboxStr.contains(">")) {
            mailbox = new Mailbox(mailboxStr.substring(mailboxStr.lastIndexOf("<") + 1, mailboxStr.lastIndexOf(">")),
                    mailboxStr.substring(0, mailboxStr.lastIndexOf("<")).trim());
        }
        else if (mailboxStr.contains("@")) {
            mailbox = new Mailbox(mailboxStr);
        }
        return mailbox;
    }

    /**
     * Each trimmed string is parsed by JwsRecipientInfo.buildFromString and stored under its
     * email. Unparseable strings are skipped, and a later duplicate email replaces the earlier
     * entry.
     */
    public static void addRecipientsFromStrings(ArrayList<String> list, Map<String, JwsRecipientInfo> recipients){
        if (recipients == null) {
            recipients = new HashMap<>();
        }
        for (String s: list){
            JwsRecipientInfo recipient = JwsRecipientInfo.buildFromString(s.trim());
            if (recipient!=null) {
                recipients.put(recipient.email, recipient);
            }
        }
    }

    /**
     * The string is trimmed, split on the regex, and each piece is trimmed, with empty pieces
     * dropped. For example, "a, ,b " with COMMA splits into "a", " ", "b" and gives [a, b]. Null
     * or empty input gives an empty list.
     */
    public static ArrayList<String> splitNonEmpty(String str, Separator separator) {
        ArrayList<String> result = new ArrayList<>();
        if (!StringUtils.isNullOrEmpty(str)) {
            String[] items;
            str = str.trim();
            items = str.split(separator.getPattern());
            for (String item : items) {
                item = item.trim();
                if (StringUtils.isNullOrEmpty(item)) {
                    continue;
                }
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Maps each email to its display name, which may be null. A repeated address keeps the last
     * name seen. Items reach parseMailbox untrimmed because it trims them itself.
     */
    public static HashMap<String, String> parseMailboxMap(String str, Separator separator) {
        HashMap<String, String> mappedMailboxes = new HashMap<>();
        if (!StringUtils.isNullOrEmpty(str)) {
            String[] items;
            str = str.trim();
            items = str.split(separator.getPattern());
            for (String item : items) {
                Mailbox mailbox = parseMailbox(item);
                if (mailbox != null) {
                    mappedMailboxes.put(mailbox.getEmailAddress(), mailbox.getName());
                }
            }
        }
        return mappedMailboxes;
    }

    /**
     * str must not be null. Items are passed to buildFromString untrimmed, and for a repeated
     * email the last recipient wins.
     */
    public static HashMap<String, JwsRecipientInfo> parseRecipientMap(String str, Separator separator) {
        HashMap<String, JwsRecipientInfo> mappedRecipients = new HashMap<>();
        String[] items;
        items = str.split(separator.getPattern());
        for (String item : items) {
            JwsRecipientInfo recipient = JwsRecipientInfo.buildFromString(item);
            if (recipient != null) {
                mappedRecipients.put(recipient.email, recipient);
            }
        }
        return mappedRecipients;
    }

    /**
     * Each recipient's toString text is joined with the display separator, so COMMA yields "x, y".
     * The order follows the HashMap's iteration, not insertion.
     */
    public static String joinRecipients(HashMap<String, JwsRecipientInfo> mailboxes, Separator separator) {
        JwsRecipientInfo[] recipients = mailboxes.values().toArray(new JwsRecipientInfo[mailboxes.size()]);
        return StringUtils.join(separator.getSeparator(), recipients);
    }

    /**
     * Same "Name <address>" or bare-address format as formatMailboxes, built from an
     * address-to-name map.
     */
    public static ArrayList<String> mailboxMapToStrings(HashMap<String, String> mailboxes) {
        ArrayList<String> result = new ArrayList<>();
        for (Map.Entry<String, String> entry : mailboxes.entrySet()) {
            result.add(StringUtils.isNullOrEmpty(entry.getValue()) ? entry.getKey() : (entry.getValue() + " <" + entry.getKey() + ">"));
        }
        return result;
    }

    /**
     * pattern is the regex given to String.split, and separator is the text put between items when
     * joining. For example, COMMA splits on "," but joins with ", ".
     */
    public enum Separator {
        NEW_LINE("\\n", "\n"),
        COMMA(",", ", "),
        DOT_COMMA(";", "; ");

        private final String pattern;
        private final String separator;

        Separator(String pattern, String separator) {
            this.pattern = pattern;
            this.separator = separator;
        }

        public String getPattern() {
            return pattern;
        }

        public String getSeparator() {
            return separator;
        }
    }

}
