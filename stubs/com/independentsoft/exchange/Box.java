// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bouncycastle.util.io.Streams;

/**
 * One mailbox: folders, items, change marks, categories and rules. Store keeps it in one file
 * (attachment contents in files beside it); every method runs under Store.LOCK.
 * Change tracking: a sequence number grows with every change; items and folders remember when they
 * were created, changed and (items) read-flagged, deletions leave a Mark. A sync state is
 * "epoch:sequence".
 */
final class Box implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String NOT_FOUND = "The specified object was not found in the store.";
    /** Display names of the standard folders, in StandardFolder order. */
    private static final String[] NAMES = {"Top of Information Store", "Inbox", "Sent Items", "Drafts", "Outbox",
            "Deleted Items", "Junk Email", "Contacts", "Calendar", "Notes", "Journal", "Tasks"};
    private static final List<String> LIST_KEYS = Arrays.asList("ToRecipients", "CcRecipients", "BccRecipients",
            "Categories");
    private static final List<String> READ_ONLY = Arrays.asList("ItemId", "ParentId", "CreatedTime", "Attachments",
            "DisplayTo", "Draft", "ConversationIndex", "InternetMessageId");
    /** Values a delivered copy does not take over from the sender's item. */
    private static final List<String> NOT_DELIVERED = Arrays.asList("BccRecipients", "Categories", "Flag",
            "FlagStatus", "FlagCompleteTime", "FlagIcon", "FlagRequest", "RetentionDate");
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class FolderRec implements Serializable {
        private static final long serialVersionUID = 1L;

        Folder folder;
        String parentId;
        long created;
        long modified;
    }

    static final class Rec implements Serializable {
        private static final long serialVersionUID = 1L;

        Item item;
        long created;
        long modified;
        long readChanged;
        boolean receiptSent;

        String folderId() {
            return item.getParentId().id;
        }
    }

    /** A deleted item or folder, or (in newMail) a delivery into folderId. */
    static final class Mark implements Serializable {
        private static final long serialVersionUID = 1L;

        final String id;
        final String folderId;
        final long created;
        final long seq;

        Mark(String id, String folderId, long created, long seq) {
            this.id = id;
            this.folderId = folderId;
            this.created = created;
            this.seq = seq;
        }
    }

    final String user;
    private final String salt;
    private String passwordHash;
    private final String epoch;
    /** E-mail address: the user name if it has an '@', else learned from the first sent From. */
    String address;
    long seq;
    private final EnumMap<StandardFolder, String> roles = new EnumMap<>(StandardFolder.class);
    private final LinkedHashMap<String, FolderRec> folders = new LinkedHashMap<>();
    private final LinkedHashMap<String, Rec> items = new LinkedHashMap<>();
    private final ArrayList<Mark> deletedItems = new ArrayList<>();
    private final ArrayList<Mark> deletedFolders = new ArrayList<>();
    final ArrayList<Mark> newMail = new ArrayList<>();
    private ArrayList<Category> categories = new ArrayList<>();
    private ArrayList<Rule> rules = new ArrayList<>();
    transient File file;
    transient long stamp;

    Box(String user, String password) {
        this.user = user;
        address = user.contains("@") ? user : null;
        salt = newId("");
        passwordHash = hash(password);
        epoch = newId("");
        for (StandardFolder role : StandardFolder.values()) {
            Folder folder = new Folder(NAMES[role.ordinal()]);
            folder.standardFolder = role;
            roles.put(role, addFolder(folder, roles.get(StandardFolder.MAILBOX_ROOT)));
        }
    }

    static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    static ServiceException notFound() {
        return new ServiceException(NOT_FOUND, "ErrorItemNotFound");
    }

    boolean checkPassword(String password) {
        return passwordHash.equals(hash(password));
    }

    void setPassword(String password) {
        passwordHash = hash(password);
    }

    private String hash(String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest((salt + "\n" + (password == null ? "" : password)).getBytes("UTF-8"));
            return hex(digest, 0, digest.length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            sb.append(Integer.toHexString((data[i] & 0xff) | 0x100).substring(1));
        }
        return sb.toString();
    }

    /** This mailbox as a sender; its address stands for the display name. */
    Mailbox mailbox() {
        String email = address != null ? address : user;
        return new Mailbox(email, email);
    }

    private String domain() {
        return address != null ? address.substring(address.indexOf('@') + 1) : "localhost";
    }

    String state() {
        return epoch + ":" + seq;
    }

    /** Sequence number of a state; a state of another store generation counts as "from the start". */
    private long since(String state) throws ServiceException {
        if (state == null || state.length() == 0) {
            return 0;
        }
        int colon = state.lastIndexOf(':');
        try {
            long since = Long.parseLong(state.substring(colon + 1));
            return colon > 0 && state.substring(0, colon).equals(epoch) ? since : 0;
        } catch (NumberFormatException e) {
            throw new ServiceException("Synchronization state data is corrupt or otherwise invalid.",
                    "ErrorInvalidSyncStateData");
        }
    }

    // Folders

    String role(StandardFolder role) {
        return roles.get(role);
    }

    FolderRec folder(String id) throws ServiceException {
        FolderRec folder = id == null ? null : folders.get(id);
        if (folder == null) {
            throw notFound();
        }
        return folder;
    }

    private String addFolder(Folder folder, String parentId) {
        FolderRec rec = new FolderRec();
        folder.folderId = new FolderId(newId("F"));
        rec.folder = folder;
        rec.parentId = parentId;
        rec.created = rec.modified = ++seq;
        folders.put(folder.folderId.id, rec);
        return folder.folderId.id;
    }

    FolderId createFolder(Folder folder, StandardFolder parent) throws ServiceException {
        String parentId = role(parent);
        String name = folder.displayName == null ? "" : folder.displayName.trim();
        if (name.length() == 0) {
            throw new ServiceException("The folder name is invalid.", "ErrorInvalidFolderName");
        }
        for (FolderRec rec : folders.values()) {
            if (parentId.equals(rec.parentId) && name.equalsIgnoreCase(rec.folder.displayName)) {
                throw new ServiceException("A folder with the specified name already exists.", "ErrorFolderExists");
            }
        }
        return new FolderId(addFolder(new Folder(name), parentId));
    }

    void deleteFolder(String id) throws ServiceException {
        FolderRec rec = folder(id);
        if (rec.folder.standardFolder != null) {
            throw new ServiceException("Distinguished folders cannot be deleted.", "ErrorDeleteDistinguishedFolder");
        }
        for (FolderRec child : new ArrayList<>(folders.values())) {
            if (id.equals(child.parentId)) {
                deleteFolder(child.folder.folderId.id);
            }
        }
        for (Rec item : new ArrayList<>(items.values())) {
            if (id.equals(item.folderId())) {
                remove(item);
            }
        }
        folders.remove(id);
        deletedFolders.add(new Mark(id, rec.parentId, rec.created, ++seq));
    }

    private boolean isUnder(FolderRec rec, String rootId) {
        for (String parent = rec.parentId; parent != null; ) {
            if (parent.equals(rootId)) {
                return true;
            }
            FolderRec next = folders.get(parent);
            parent = next == null ? null : next.parentId;
        }
        return false;
    }

    SyncFoldersResponse syncFolders(StandardFolder root, String state) throws ServiceException {
        long since = since(state);
        String rootId = role(root);
        SyncFoldersResponse response = new SyncFoldersResponse();
        for (FolderRec rec : folders.values()) {
            if (!isUnder(rec, rootId)) {
                continue;
            }
            if (rec.created > since) {
                response.createdFolders.add(Store.copy(rec.folder));
            } else if (rec.modified > since) {
                response.updatedFolders.add(Store.copy(rec.folder));
            }
        }
        for (Mark mark : deletedFolders) {
            if (mark.seq > since && mark.created <= since) {
                response.deletedFolders.add(new FolderId(mark.id));
            }
        }
        response.state = state();
        return response;
    }

    // Items

    Rec rec(String id) throws ServiceException {
        Rec rec = id == null ? null : items.get(id);
        if (rec == null) {
            throw notFound();
        }
        return rec;
    }

    ItemId key(Rec rec) {
        ItemId id = new ItemId(rec.item.getItemId().id);
        // The change key is the last change sequence number in base 36, so it only grows and is
        // the same for every copy of an unchanged item, whereas an Exchange server issues opaque
        // change keys whose form clients should not rely on.
        id.changeKey = Long.toString(Math.max(rec.modified, rec.readChanged), 36);
        return id;
    }

    /** A copy for the caller, with change key, inline flags and (contacts) the photo filled in. */
    Item out(Rec rec) throws ServiceException {
        Item item = Store.copy(rec.item);
        item.values.put("ItemId", key(rec));
        for (AttachmentInfo info : item.getAttachments()) {
            // The inline flag is worked out each time from whether the body mentions "cid:" plus
            // the content id, rather than kept as a stored attachment property as an Exchange
            // server does. An attachment therefore turns inline or not whenever the body text
            // changes.
            info.inline = isInline(info, item.getBody());
            if (info.contactPhoto && item instanceof Contact) {
                item.values.put("Photo", readAttachment(info.id));
            }
        }
        return item;
    }

    private static boolean isInline(AttachmentInfo info, Body body) {
        return info.contentId != null && body != null && body.text != null
                && body.text.contains("cid:" + info.contentId);
    }

    private ItemId add(Item item, String folderId) {
        String id = newId("I");
        item.values.put("ItemId", new ItemId(id));
        item.values.put("ParentId", new FolderId(folderId));
        Rec rec = new Rec();
        rec.item = item;
        rec.created = rec.modified = ++seq;
        items.put(id, rec);
        return key(rec);
    }

    private void remove(Rec rec) {
        deletedItems.add(new Mark(rec.item.getItemId().id, rec.folderId(), rec.created, ++seq));
        items.remove(rec.item.getItemId().id);
        for (AttachmentInfo info : rec.item.getAttachments()) {
            attachmentFile(info.id).delete();
        }
    }

    /** Moving gives the item a new id: the source folder reports it deleted, the target created. */
    Rec move(Rec rec, String folderId) throws ServiceException {
        folder(folderId);
        deletedItems.add(new Mark(rec.item.getItemId().id, rec.folderId(), rec.created, ++seq));
        items.remove(rec.item.getItemId().id);
        String id = newId("I");
        rec.item.values.put("ItemId", new ItemId(id));
        rec.item.values.put("ParentId", new FolderId(folderId));
        rec.created = rec.modified = ++seq;
        rec.readChanged = 0;
        items.put(id, rec);
        return rec;
    }

    void delete(String id, DeleteType type) throws ServiceException {
        Rec rec = rec(id);
        String trash = role(StandardFolder.DELETED_ITEMS);
        if (type == DeleteType.MOVE_TO_DELETED_ITEMS && !trash.equals(rec.folderId())) {
            move(rec, trash);
        } else {
            remove(rec);
        }
    }

    ItemId createMessage(Message message, String folderId) throws ServiceException {
        folder(folderId);
        Message m = Store.copy(message);
        m.values.remove("Attachments");
        Date now = new Date();
        m.values.put("CreatedTime", now);
        if (m.getReceivedTime() == null) {
            m.values.put("ReceivedTime", now);
        }
        if (m.getSentTime() == null) {
            m.values.put("SentTime", now);
        }
        m.values.put("Draft", true);
        m.values.put("Read", true);
        if (m.getItemClass() == null) {
            m.values.put("ItemClass", "IPM.Note");
        }
        if (m.getImportance() == null) {
            m.values.put("Importance", Importance.NORMAL);
        }
        m.values.put("InternetMessageId", "<" + newId("") + "@" + domain() + ">");
        thread(m);
        displayTo(m);
        return add(m, folderId);
    }

    ItemId createContact(Contact contact) {
        Contact c = Store.copy(contact);
        c.values.remove("Attachments");
        c.values.remove("Photo");
        c.values.put("CreatedTime", new Date());
        return add(c, role(StandardFolder.CONTACTS));
    }

    /**
     * Conversation: a reply (In-Reply-To naming a message of this mailbox) continues that message's
     * conversation index; anything else starts one. The conversation id comes from the index's
     * GUID part, so every mailbox files the same thread under the same id.
     */
    private void thread(Message m) {
        Message parent = null;
        String inReplyTo = m.getInReplyTo();
        if (inReplyTo != null) {
            for (Rec rec : items.values()) {
                if (rec.item instanceof Message && inReplyTo.equals(((Message) rec.item).getInternetMessageId())) {
                    parent = (Message) rec.item;
                    break;
                }
            }
        }
        byte[] index;
        if (parent != null && parent.getConversationIndex() != null) {
            byte[] parentIndex = Store.decode(parent.getConversationIndex());
            index = Arrays.copyOf(parentIndex, parentIndex.length + 5);
            byte[] child = new byte[5];
            RANDOM.nextBytes(child);
            System.arraycopy(child, 0, index, parentIndex.length, 5);
            m.values.put("ConversationTopic", parent.getConversationTopic());
        } else {
            // The header is laid out as 22 bytes with a leading 1, five time bytes and random
            // filler, and the id is taken from bytes 6 to 21. The time bytes are the low 40 bits
            // of Unix milliseconds, and each reply block above is five random bytes. An Exchange
            // server instead writes FILETIME-based time bytes and child blocks that encode the
            // time elapsed since the parent.
            index = new byte[22];
            RANDOM.nextBytes(index);
            index[0] = 1;
            long time = System.currentTimeMillis();
            for (int i = 1; i <= 5; i++) {
                index[i] = (byte) (time >> (8 * (5 - i)));
            }
            String subject = m.getSubject();
            m.values.put("ConversationTopic",
                    subject == null ? null : subject.replaceFirst("^(?i)((re|fw|fwd)\\s*:\\s*)+", ""));
        }
        m.values.put("ConversationIndex", Store.encode(index));
        m.values.put("ConversationId", new ItemId("C" + hex(index, 6, Math.min(22, index.length))));
    }

    private static void displayTo(Item item) {
        if (!(item instanceof Message)) {
            return;
        }
        Message m = (Message) item;
        // As the server resolves recipients, one given by address alone is named by its address.
        for (List<Mailbox> recipients : Arrays.asList(m.getToRecipients(), m.getCcRecipients(), m.getBccRecipients())) {
            for (Mailbox mailbox : recipients) {
                if (mailbox.name == null || mailbox.name.length() == 0) {
                    mailbox.name = mailbox.emailAddress;
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Mailbox mailbox : m.getToRecipients()) {
            sb.append(sb.length() > 0 ? "; " : "").append(mailbox.name);
        }
        item.values.put("DisplayTo", sb.toString());
    }

    ItemId update(ItemId id, List<Property> set, List<Property> append, List<PropertyPath> delete)
            throws ServiceException {
        Rec rec = rec(id == null ? null : id.id);
        Item item = rec.item;
        boolean wasRead = item.bool("Read");
        boolean changed = false;
        Set<String> replaced = new HashSet<>();
        for (Property property : set) {
            changed |= apply(item, property, false, replaced);
        }
        for (Property property : append) {
            changed |= apply(item, property, true, replaced);
        }
        for (PropertyPath path : delete) {
            check(path);
            Object value = item.values.get(path.key);
            if (value instanceof List) {
                ((List<?>) value).clear();
            } else {
                item.values.remove(path.key);
            }
            changed |= !"Read".equals(path.key);
        }
        if (changed) {
            rec.modified = ++seq;
        }
        if (item.bool("Read") != wasRead) {
            rec.readChanged = ++seq;
            if (item.bool("Read")) {
                readReceipt(rec);
            }
        }
        displayTo(item);
        return key(rec);
    }

    /**
     * Sets or appends one value; the first set of a list value (recipients, categories) in a change
     * replaces the list, later ones add to it. Returns whether more than the read flag changed.
     */
    private static boolean apply(Item item, Property property, boolean append, Set<String> replaced)
            throws ServiceException {
        check(property.path);
        String key = property.path.key;
        Object value;
        try {
            value = property.value instanceof Serializable ? Store.copy(property.value) : property.value;
        } catch (IllegalArgumentException e) {
            throw new ServiceException("The property value is invalid.", "ErrorInvalidPropertyValue");
        }
        if (LIST_KEYS.contains(key)) {
            List<Object> list = item.list(key);
            if (!append && replaced.add(key)) {
                list.clear();
            }
            Collection<?> added = value instanceof Collection
                    ? (Collection<?>) value : Collections.singletonList(value);
            for (Object element : added) {
                if (element != null && !"".equals(element)) {
                    list.add(element);
                }
            }
        } else if (append) {
            throw new ServiceException("Append action is invalid for property.", "ErrorInvalidPropertyAppend");
        } else if (value == null) {
            item.values.remove(key);
        } else if (value instanceof Serializable) {
            item.values.put(key, value);
        } else {
            throw new ServiceException("The property value is invalid.", "ErrorInvalidPropertyValue");
        }
        return !"Read".equals(key);
    }

    private static void check(PropertyPath path) throws ServiceException {
        if (path == null || READ_ONLY.contains(path.key)) {
            throw new ServiceException("Set action is invalid for property.", "ErrorInvalidPropertySet");
        }
    }

    /** A received message that asked for a read receipt sends one to its sender on first reading. */
    private void readReceipt(Rec rec) throws ServiceException {
        if (!(rec.item instanceof Message)) {
            return;
        }
        Message m = (Message) rec.item;
        if (!m.isReadReceiptRequested() || m.isDraft() || rec.receiptSent || m.getFrom() == null
                || rec.folderId().equals(role(StandardFolder.SENT_ITEMS))) {
            return;
        }
        rec.receiptSent = true;
        Box sender = Store.find(file.getParentFile(), m.getFrom().emailAddress);
        if (sender != null) {
            sender.deliver(report(m, "REPORT.IPM.Note.IPNRN", "Read: ", mailbox(), m.getFrom()), this);
        }
    }

    private static Message report(Message m, String itemClass, String prefix, Mailbox from, Mailbox to) {
        Message report = new Message();
        String subject = m.getSubject() == null ? "" : m.getSubject();
        report.values.put("ItemClass", itemClass);
        report.setSubject(prefix + subject);
        report.setBody(new Body(prefix + subject, BodyType.TEXT));
        report.setFrom(from);
        report.getToRecipients().add(to);
        report.setInReplyTo(m.getInternetMessageId());
        report.values.put("ConversationIndex", m.getConversationIndex());
        report.values.put("ConversationId", m.getConversationId());
        report.values.put("ConversationTopic", m.getConversationTopic());
        return report;
    }

    /**
     * Sends a draft: it moves to Sent Items, and every recipient mailbox of this store (this one
     * included) gets an unread copy in its Inbox.
     */
    ItemInfoResponse send(ItemId id) throws ServiceException {
        Rec rec = rec(id == null ? null : id.id);
        if (!(rec.item instanceof Message)) {
            throw new ServiceException("The item cannot be sent.", "ErrorInvalidItemForOperation");
        }
        Message m = (Message) rec.item;
        List<Mailbox> recipients = new ArrayList<>(m.getToRecipients());
        recipients.addAll(m.getCcRecipients());
        recipients.addAll(m.getBccRecipients());
        if (recipients.isEmpty()) {
            throw new ServiceException("At least one recipient is required, but none were found.",
                    "ErrorInvalidRecipients");
        }
        if (m.getFrom() == null) {
            m.setFrom(mailbox());
        } else if (address == null && m.getFrom().emailAddress != null && m.getFrom().emailAddress.contains("@")) {
            address = m.getFrom().emailAddress;
        }
        Date now = new Date();
        m.values.put("Draft", false);
        m.values.put("Read", true);
        m.values.put("SentTime", now);
        m.values.put("ReceivedTime", now);
        move(rec, role(StandardFolder.SENT_ITEMS));
        if (deliverTo(m, recipients) && m.isDeliveryReceiptRequested()) {
            deliver(report(m, "REPORT.IPM.Note.DR", "Delivered: ", new Mailbox("postmaster@" + domain(), "Postmaster"),
                    m.getFrom()), this);
        }
        List<Item> sent = new ArrayList<>();
        sent.add(out(rec));
        return new ItemInfoResponse(sent, ResponseClass.SUCCESS);
    }

    /**
     * Puts an unread copy of a message (attachments read from the sender's box) into the Inbox, then
     * runs the mailbox's enabled rules on it in priority order: a rule acts when its conditions are met
     * and its exceptions are not.
     */
    void deliver(Message message, Box from) throws ServiceException {
        Message m = Store.copy(message);
        for (Iterator<String> keys = m.values.keySet().iterator(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.startsWith("ext:") || NOT_DELIVERED.contains(key)) {
                keys.remove();
            }
        }
        Date now = new Date();
        m.values.put("CreatedTime", now);
        m.values.put("ReceivedTime", now);
        m.values.put("Draft", false);
        m.values.put("Read", false);
        if (m.getInternetMessageId() == null) {
            m.values.put("InternetMessageId", "<" + newId("") + "@" + from.domain() + ">");
        }
        if (m.getImportance() == null) {
            m.values.put("Importance", Importance.NORMAL);
        }
        if (m.getFrom() != null && m.getFrom().name == null) {
            m.getFrom().name = m.getFrom().emailAddress;
        }
        ArrayList<AttachmentInfo> attachments = new ArrayList<>();
        for (AttachmentInfo info : message.getAttachments()) {
            AttachmentInfo copy = Store.copy(info);
            copy.id = newId("A");
            writeAttachment(copy.id, from.readAttachment(info.id));
            attachments.add(copy);
        }
        m.values.put("Attachments", attachments);
        displayTo(m);
        Rec rec = items.get(add(m, role(StandardFolder.INBOX)).id);
        boolean kept = true;
        for (Rule rule : rules().getRules()) {
            if (kept && rule.enabled && meets(rule.conditions, m, true) && !meets(rule.exceptions, m, false)) {
                kept = act(rule.actions, rec);
            }
        }
        if (kept) {
            newMail.add(new Mark(null, rec.folderId(), 0, seq));
        }
        if (newMail.size() > 1000) {
            newMail.subList(0, newMail.size() - 1000).clear();
        }
        Store.save(this);
    }

    /**
     * Whether a delivered message meets every predicate that is set (one word, address or category
     * of a list is enough; words match ignoring case; sizes are in kilobytes, a bound of
     * Integer.MIN_VALUE is none); ifNone when none is set.
     */
    private boolean meets(RuleConditions c, Message m, boolean ifNone) {
        String subject = m.getSubject() == null ? "" : m.getSubject();
        String body = m.getBody() == null || m.getBody().text == null ? "" : m.getBody().text;
        List<Mailbox> from = m.getFrom() == null ? new ArrayList<Mailbox>() : Collections.singletonList(m.getFrom());
        List<Mailbox> recipients = new ArrayList<>(m.getToRecipients());
        recipients.addAll(m.getCcRecipients());
        List<Mailbox> me = Collections.singletonList(mailbox());
        boolean toMe = any(m.getToRecipients(), me);
        boolean ccMe = any(m.getCcRecipients(), me);
        // The size is the character count of subject and body plus the attachment sizes, not the
        // full message size (headers and all properties) that an Exchange server tests
        // WithinSizeRange against. For example, a 10-character subject, a 990-character body and
        // one 2048-byte attachment count as 3048, which meets a minimum of 2 KB (2048).
        long size = subject.length() + body.length();
        for (AttachmentInfo info : m.getAttachments()) {
            size += info.size;
        }
        Date received = m.getReceivedTime();
        RulePredicateDateRange dates = c.withinDateRange;
        RulePredicateSizeRange sizes = c.withinSizeRange;
        // Header words are searched in a text built here from From, To, Cc, Subject and Message-ID
        // only, not in the message's real internet headers as an Exchange server does. Words that
        // appear only in other headers never match.
        List<Boolean> met = new ArrayList<>(Arrays.asList(has(subject, c.containsSubjectStrings),
                has(body, c.containsBodyStrings), has(subject + "\n" + body, c.containsSubjectOrBodyStrings),
                has("From: " + names(from) + "\nTo: " + names(m.getToRecipients()) + "\nCc: "
                        + names(m.getCcRecipients()) + "\nSubject: " + subject + "\nMessage-ID: "
                        + m.getInternetMessageId(), c.containsHeaderStrings),
                has(names(from), c.containsSenderStrings), has(names(recipients), c.containsRecipientStrings),
                c.fromAddresses.isEmpty() ? null : any(from, c.fromAddresses),
                c.sentToAddresses.isEmpty() ? null : any(recipients, c.sentToAddresses),
                c.categories.isEmpty() ? null : !Collections.disjoint(c.categories, m.getCategories()),
                c.sentToMe ? toMe : null, c.sentCcMe ? ccMe : null, c.sentToOrCcMe ? toMe || ccMe : null,
                c.sentOnlyToMe ? toMe && recipients.size() == 1 : null, c.notSentToMe ? !toMe : null,
                c.hasAttachments ? m.hasAttachments() : null,
                c.readReceipt ? "REPORT.IPM.Note.IPNRN".equals(m.getItemClass()) : null,
                dates == null ? null : (dates.startDate == null || !received.before(dates.startDate))
                        && (dates.endDate == null || !received.after(dates.endDate)),
                sizes == null ? null : size >= sizes.minimumSize * 1024L
                        && (sizes.maximumSize == Integer.MIN_VALUE || size <= sizes.maximumSize * 1024L)));
        met.removeAll(Collections.singleton(null));
        return met.isEmpty() ? ifNone : !met.contains(false);
    }

    /** Whether the text holds one of the words, or null when there are none. */
    private static Boolean has(String text, List<String> words) {
        if (words.isEmpty()) {
            return null;
        }
        for (String word : words) {
            if (text.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private static boolean any(List<Mailbox> mailboxes, List<Mailbox> wanted) {
        for (Mailbox mailbox : mailboxes) {
            for (Mailbox address : wanted) {
                if (address.emailAddress != null && address.emailAddress.equalsIgnoreCase(mailbox.emailAddress)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String names(List<Mailbox> mailboxes) {
        StringBuilder sb = new StringBuilder();
        for (Mailbox mailbox : mailboxes) {
            sb.append(sb.length() > 0 ? ", " : "").append(mailbox.name == null ? "" : mailbox.name + " ")
                    .append('<').append(mailbox.emailAddress).append('>');
        }
        return sb.toString();
    }

    /**
     * Carries out a rule's actions on a delivered message; false when it was deleted for good, which
     * ends the rules. Forwarded and redirected mail goes to the recipients' mailboxes of this store as
     * new mail; mail that came so is not sent on again, so rules cannot send it round in a loop.
     */
    private boolean act(RuleActions a, Rec rec) throws ServiceException {
        Message m = (Message) rec.item;
        m.getCategories().removeAll(a.assignCategories);
        m.getCategories().addAll(a.assignCategories);
        if (a.markAsRead) {
            m.values.put("Read", true);
        }
        if (!m.bool("AutoForwarded")) {
            Message forward = Store.copy(m);
            forward.setFrom(mailbox());
            forward.setSubject("FW: " + (m.getSubject() == null ? "" : m.getSubject()));
            forward.getToRecipients().clear();
            forward.getToRecipients().addAll(a.forwardToRecipients);
            forward.getCcRecipients().clear();
            forward.values.remove("InternetMessageId");
            sendOn(forward, a.forwardToRecipients);
            sendOn(Store.copy(m), a.redirectToRecipients);
        }
        if (a.copyToFolder != null && folders.containsKey(a.copyToFolder.id)) {
            Message copy = Store.copy(m);
            for (AttachmentInfo info : copy.getAttachments()) {
                byte[] content = readAttachment(info.id);
                info.id = newId("A");
                writeAttachment(info.id, content);
            }
            add(copy, a.copyToFolder.id);
        }
        if (a.permanentDelete) {
            remove(rec);
            return false;
        }
        if (a.delete) {
            move(rec, role(StandardFolder.DELETED_ITEMS));
        } else if (a.moveToFolder != null && folders.containsKey(a.moveToFolder.id)) {
            move(rec, a.moveToFolder.id);
        }
        return true;
    }

    private void sendOn(Message message, List<Mailbox> recipients) throws ServiceException {
        message.values.put("AutoForwarded", true);
        deliverTo(message, recipients);
    }

    /** Delivers a message once to each mailbox of this store among the recipients; false when none is. */
    private boolean deliverTo(Message message, List<Mailbox> recipients) throws ServiceException {
        Set<Box> targets = new LinkedHashSet<>();
        for (Mailbox recipient : recipients) {
            Box target = Store.find(file.getParentFile(), recipient.emailAddress);
            if (target != null) {
                targets.add(target);
            }
        }
        for (Box target : targets) {
            target.deliver(message, this);
        }
        return !targets.isEmpty();
    }

    FindItemResponse find(String folderId, IsGreaterThan restriction) throws ServiceException {
        folder(folderId);
        List<Item> found = new ArrayList<>();
        for (Rec rec : items.values()) {
            if (folderId.equals(rec.folderId()) && matches(rec.item, restriction)) {
                found.add(out(rec));
            }
        }
        return new FindItemResponse(found);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean matches(Item item, IsGreaterThan restriction) {
        if (restriction == null) {
            return true;
        }
        Object value = item.values.get(restriction.path.key);
        try {
            return value instanceof Comparable && ((Comparable) value).compareTo(restriction.value) > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Changes in a folder since a state; items listed in ignore are not reported as created. */
    SyncItemsResponse syncItems(String folderId, String state, Collection<?> ignore) throws ServiceException {
        folder(folderId);
        long since = since(state);
        Set<String> skip = new HashSet<>();
        if (ignore != null) {
            for (Object o : ignore) {
                ItemId id = o instanceof Item ? ((Item) o).getItemId() : o instanceof ItemId ? (ItemId) o : null;
                if (id != null) {
                    skip.add(id.id);
                }
            }
        }
        SyncItemsResponse response = new SyncItemsResponse();
        for (Rec rec : items.values()) {
            if (!folderId.equals(rec.folderId())) {
                continue;
            }
            if (rec.created > since) {
                if (!skip.contains(rec.item.getItemId().id)) {
                    response.createdItems.add(out(rec));
                }
                continue;
            }
            if (rec.modified > since) {
                response.updatedItems.add(out(rec));
            }
            if (rec.readChanged > since) {
                response.readFlagChangedItems.add(new ReadFlagChange(key(rec), rec.item.bool("Read")));
            }
        }
        for (Mark mark : deletedItems) {
            if (mark.seq > since && mark.created <= since && folderId.equals(mark.folderId)) {
                response.deletedItems.add(new ItemId(mark.id));
            }
        }
        response.state = state();
        return response;
    }

    // Attachments

    private File attachmentFile(String id) {
        return new File(Store.sibling(file, ".att"), id);
    }

    byte[] readAttachment(String id) throws ServiceException {
        try {
            InputStream in = new FileInputStream(attachmentFile(id));
            try {
                return Streams.readAll(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw notFound();
        }
    }

    private void writeAttachment(String id, byte[] content) throws ServiceException {
        File target = attachmentFile(id);
        try {
            target.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(target);
            try {
                out.write(content);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new ServiceException("The attachment could not be stored: " + e.getMessage(),
                    "ErrorInternalServerError");
        }
    }

    CreateAttachmentResponse attach(FileAttachment attachment, String parentId) throws ServiceException {
        Rec rec = rec(parentId);
        List<AttachmentInfo> list = rec.item.getAttachments();
        if (attachment.contactPhoto) {
            for (AttachmentInfo old : new ArrayList<>(list)) {
                if (old.contactPhoto) {
                    list.remove(old);
                    attachmentFile(old.id).delete();
                }
            }
        }
        byte[] content = attachment.content != null ? attachment.content : new byte[0];
        AttachmentInfo info = new AttachmentInfo();
        info.id = newId("A");
        info.name = attachment.name;
        info.contentId = attachment.contentId;
        info.contactPhoto = attachment.contactPhoto;
        info.size = content.length;
        info.contentType = attachment.contentType;
        if (info.contentType == null) {
            info.contentType = info.name == null ? null : URLConnection.guessContentTypeFromName(info.name);
            if (info.contentType == null) {
                info.contentType = "application/octet-stream";
            }
        }
        writeAttachment(info.id, content);
        list.add(info);
        rec.modified = ++seq;
        return new CreateAttachmentResponse(key(rec).changeKey);
    }

    FileAttachment getAttachment(String id) throws ServiceException {
        for (Rec rec : items.values()) {
            for (AttachmentInfo info : rec.item.getAttachments()) {
                if (info.id.equals(id)) {
                    FileAttachment attachment = new FileAttachment();
                    attachment.name = info.name;
                    attachment.contentType = info.contentType;
                    attachment.contentId = info.contentId;
                    attachment.contactPhoto = info.contactPhoto;
                    attachment.inline = isInline(info, rec.item.getBody());
                    attachment.content = readAttachment(id);
                    return attachment;
                }
            }
        }
        throw notFound();
    }

    void deleteAttachment(String id) throws ServiceException {
        for (Rec rec : items.values()) {
            for (AttachmentInfo info : rec.item.getAttachments()) {
                if (info.id.equals(id)) {
                    rec.item.getAttachments().remove(info);
                    attachmentFile(id).delete();
                    rec.modified = ++seq;
                    return;
                }
            }
        }
        throw notFound();
    }

    // Categories and rules

    CategoryList categoryList() {
        return new CategoryList(Store.copy(categories));
    }

    void updateCategories(CategoryList list) {
        ArrayList<Category> stored = new ArrayList<>();
        for (Category category : list.categories) {
            Category copy = Store.copy(category);
            if (copy.guid == null) {
                copy.guid = "{" + UUID.randomUUID() + "}";
            }
            stored.add(copy);
        }
        categories = stored;
    }

    GetRulesResponse rules() {
        List<Rule> list = Store.copy(rules);
        Collections.sort(list, new Comparator<Rule>() {
            @Override
            public int compare(Rule a, Rule b) {
                return a.priority - b.priority;
            }
        });
        return new GetRulesResponse(list);
    }

    /** A new rule goes in at its priority (others move down), or last when it has none. */
    void createRule(Rule rule) {
        Rule copy = Store.copy(rule);
        if (copy.id == null || copy.id.length() == 0) {
            copy.id = newId("R");
        }
        if (copy.priority <= 0 || copy.priority > rules.size()) {
            copy.priority = rules.size() + 1;
        } else {
            for (Rule other : rules) {
                if (other.priority >= copy.priority) {
                    other.priority++;
                }
            }
        }
        copy.inError = false;
        copy.notSupported = false;
        rules.add(copy);
    }

    void updateRules(List<Rule> list) throws ServiceException {
        for (Rule rule : list) {
            rules.set(ruleIndex(rule.id), Store.copy(rule));
        }
    }

    void deleteRules(List<String> ids) throws ServiceException {
        for (String id : ids) {
            rules.remove(ruleIndex(id));
        }
    }

    private int ruleIndex(String id) throws ServiceException {
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).id.equals(id)) {
                return i;
            }
        }
        throw notFound();
    }
}
