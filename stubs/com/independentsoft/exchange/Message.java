// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.util.Date;
import java.util.List;

public class Message extends Item {
    private static final long serialVersionUID = 1L;

    public Message() {
    }

    public String getItemClass() {
        return str("ItemClass");
    }

    public String getSubject() {
        return str("Subject");
    }

    public void setSubject(String subject) {
        values.put("Subject", subject);
    }

    public void setBody(Body body) {
        values.put("Body", body);
    }

    public Mailbox getFrom() {
        return (Mailbox) values.get("From");
    }

    public void setFrom(Mailbox from) {
        values.put("From", from);
    }

    public List<Mailbox> getToRecipients() {
        return list("ToRecipients");
    }

    public List<Mailbox> getCcRecipients() {
        return list("CcRecipients");
    }

    public List<Mailbox> getBccRecipients() {
        return list("BccRecipients");
    }

    public String getDisplayTo() {
        return str("DisplayTo");
    }

    public List<String> getCategories() {
        return list("Categories");
    }

    public ItemId getConversationId() {
        return (ItemId) values.get("ConversationId");
    }

    /** Base64 text. */
    public String getConversationIndex() {
        return str("ConversationIndex");
    }

    public String getConversationTopic() {
        return str("ConversationTopic");
    }

    public Object getFlag() {
        return values.get("Flag");
    }

    public Enum<?> getFlagIcon() {
        Object icon = values.get("FlagIcon");
        return icon instanceof Enum ? (Enum<?>) icon : null;
    }

    public Importance getImportance() {
        return (Importance) values.get("Importance");
    }

    public String getInReplyTo() {
        return str("InReplyTo");
    }

    public void setInReplyTo(String inReplyTo) {
        values.put("InReplyTo", inReplyTo);
    }

    public void setReferences(String references) {
        values.put("References", references);
    }

    public String getInternetMessageId() {
        return str("InternetMessageId");
    }

    public Date getReceivedTime() {
        return (Date) values.get("ReceivedTime");
    }

    public Date getRetentionDate() {
        return (Date) values.get("RetentionDate");
    }

    public Date getSentTime() {
        return (Date) values.get("SentTime");
    }

    public boolean hasAttachments() {
        return !getAttachments().isEmpty();
    }

    public boolean isDraft() {
        return bool("Draft");
    }

    public boolean isRead() {
        return bool("Read");
    }

    public void setRead(boolean read) {
        values.put("Read", read);
    }

    public boolean isReadReceiptRequested() {
        return bool("ReadReceiptRequested");
    }

    public void setReadReceiptRequested(boolean requested) {
        values.put("ReadReceiptRequested", requested);
    }

    public boolean isDeliveryReceiptRequested() {
        return bool("DeliveryReceiptRequested");
    }

    public void setDeliveryReceiptRequested(boolean requested) {
        values.put("DeliveryReceiptRequested", requested);
    }
}
