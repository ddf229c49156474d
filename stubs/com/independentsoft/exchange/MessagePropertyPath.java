// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

public final class MessagePropertyPath {
    /**
     * Each path here is only the key of a value in the stored item's map, unlike the library,
     * where a path names an item field in a request sent to the server.
     */
    public static final UnindexedPropertyPath ITEM_ID = new UnindexedPropertyPath("ItemId");
    public static final UnindexedPropertyPath ITEM_CLASS = new UnindexedPropertyPath("ItemClass");
    public static final UnindexedPropertyPath FROM = new UnindexedPropertyPath("From");
    public static final UnindexedPropertyPath TO_RECIPIENTS = new UnindexedPropertyPath("ToRecipients");
    public static final UnindexedPropertyPath CC_RECIPIENTS = new UnindexedPropertyPath("CcRecipients");
    public static final UnindexedPropertyPath BCC_RECIPIENTS = new UnindexedPropertyPath("BccRecipients");
    public static final UnindexedPropertyPath DISPLAY_TO = new UnindexedPropertyPath("DisplayTo");
    public static final UnindexedPropertyPath SUBJECT = new UnindexedPropertyPath("Subject");
    public static final UnindexedPropertyPath SENT_TIME = new UnindexedPropertyPath("SentTime");
    public static final UnindexedPropertyPath RECEIVED_TIME = new UnindexedPropertyPath("ReceivedTime");
    public static final UnindexedPropertyPath CREATED_TIME = new UnindexedPropertyPath("CreatedTime");
    public static final UnindexedPropertyPath IS_DRAFT = new UnindexedPropertyPath("Draft");
    public static final UnindexedPropertyPath IS_READ = new UnindexedPropertyPath("Read");
    public static final UnindexedPropertyPath ATTACHMENTS = new UnindexedPropertyPath("Attachments");
    public static final UnindexedPropertyPath PARENT_ID = new UnindexedPropertyPath("ParentId");
    public static final UnindexedPropertyPath CATEGORIES = new UnindexedPropertyPath("Categories");
    public static final UnindexedPropertyPath RETENTION_DATE = new UnindexedPropertyPath("RetentionDate");
    public static final UnindexedPropertyPath IS_READ_RECEIPT_REQUESTED = new UnindexedPropertyPath("ReadReceiptRequested");
    public static final UnindexedPropertyPath IS_DELIVERY_RECEIPT_REQUESTED = new UnindexedPropertyPath("DeliveryReceiptRequested");
    public static final UnindexedPropertyPath CONVERSATION_INDEX = new UnindexedPropertyPath("ConversationIndex");
    public static final UnindexedPropertyPath INTERNET_MESSAGE_ID = new UnindexedPropertyPath("InternetMessageId");
    public static final UnindexedPropertyPath IMPORTANCE = new UnindexedPropertyPath("Importance");
    public static final UnindexedPropertyPath FLAG = new UnindexedPropertyPath("Flag");
    public static final UnindexedPropertyPath FLAG_STATUS = new UnindexedPropertyPath("FlagStatus");
    public static final UnindexedPropertyPath FLAG_COMPLETE_TIME = new UnindexedPropertyPath("FlagCompleteTime");
    public static final UnindexedPropertyPath FLAG_ICON = new UnindexedPropertyPath("FlagIcon");
    public static final UnindexedPropertyPath FLAG_REQUEST = new UnindexedPropertyPath("FlagRequest");

    private MessagePropertyPath() {
    }
}
