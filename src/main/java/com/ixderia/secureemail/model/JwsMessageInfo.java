/*
 * Holds one mail message: its headers, recipients, body text, attachments and receipt flags.
 * buildFromCursor fills it from a database row, reading only the columns present in that row.
 * getContentValuesPreview and getContentValuesBody write it back as two separate column sets.
 * cache and unCache swap the body strings for values produced by FileUtil and back again, with the
 * cached flag making each call run once per state. encryptMessage replaces the body text with
 * KeyManager output and processes new attachments. The receipt fields are int bit masks read and
 * changed through the small accessor methods.
 */
package com.ixderia.secureemail.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.database.DatabaseContract.Tables;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.pgp.keys.KeyManager;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.RecipientUtils;
import com.ixderia.secureemail.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class JwsMessageInfo implements Serializable {

    private static final long serialVersionUID = -3401487727116907818L;
    /**
     * Maximum number of characters taken from bodyPlain for the preview column, before trimming; a
     * 120-character body gives its first 50 characters with surrounding whitespace removed.
     */
    private static final int PREVIEW_SYMBOLS = 50;
    /**
     * True between a successful cache() and the next successful unCache(); it keeps both calls
     * from converting the same strings twice. Being a non-transient field, it is serialized with
     * the object.
     */
    private boolean cached = false;

    /**
     * Bits combined in readReceiptFlags: 1, 2 and 4. For example, a value of 3 means both
     * RECEIPT_SET and RECEIPT_READ are on.
     */
    public static final int RECEIPT_SET = 1;
    public static final int RECEIPT_READ = 1 << 1;
    public static final int RECEIPT_SET_BY_SENDER = 1 << 2;
    
    public String bodyPlain;
    public String bodyHtml;

    public String replyToId;
    public String subject;
    public String categories;
    /**
     * Stored in and read from the userId column; buildFromCursor reads it with getInt.
     */
    public long userIdDb;
    public String itemId;
    public String state;
    public String preview;
    
    public boolean needToEncrypt;

    public boolean isDraft;
    public boolean isRead;
    public String folderId;

    public String references;

    public int attachmentsCount;

    public long receivedTime;
    public long sentTime;
    public String internetMessageId;

    public long retentionDate;

    public long deviceReceivedTime;
    public int readReceiptFlags = 0; // set, read
    
    /**
     * Stays -1 unless the cursor supplies a conversationId column.
     */
    public long conversationId = -1;
    
    public JwsBody jwsBody;
    /**
     * Starts as an empty recipient, but buildFromCursor can replace it with null when the stored
     * text is empty or cannot be parsed. For that reason getContentValuesPreview checks it for
     * null.
     */
    public JwsRecipientInfo from = new JwsRecipientInfo();
    /**
     * Read and written as newline-separated text through RecipientUtils; the map keys are whatever
     * parseRecipientMap produces.
     */
    public HashMap<String, JwsRecipientInfo> to = new HashMap<String, JwsRecipientInfo>();
    public HashMap<String, JwsRecipientInfo> cc = new HashMap<String, JwsRecipientInfo>();
    public HashMap<String, JwsRecipientInfo> bcc = new HashMap<String, JwsRecipientInfo>();
    /**
     * Replaced as a whole by addAttachments; encryptMessage may remove entries whose file cannot
     * be opened.
     */
    public ArrayList<JwsAttachmentInfo> attachments = new ArrayList<JwsAttachmentInfo>();

    public String draftId;

    /**
     * Chooses which body encryptMessage encrypts. It stays HTML when the row has no format column
     * or holds unrecognised text.
     */
    public MessageFormat mFormat = MessageFormat.HTML;

    /**
     * The constant's name() is the text matched against the format column in buildFromCursor; the
     * resource id gives its display label.
     */
    public enum MessageFormat {
        HTML(R.string.format_inline_html),
        PLAIN(R.string.format_plain_text),
        PARTITION_PGP(R.string.format_partition_pgp);

        private int mStringResource;

        MessageFormat(int stringRes) {
            mStringResource = stringRes;
        }

        public int getStringResource() {
            return mStringResource;
        }
    }

    public JwsMessageInfo() {
    }

    /**
     * Saves all six body strings first, so an exception at any step restores every one of them.
     * The object is then never left partly converted, and cached stays false so a later call can
     * retry.
     */
    public synchronized void cache() {
    	String oldHtml = bodyHtml, oldPlain = bodyPlain;
    	String oldJwsHtml = null, oldJwsPlain = null, oldQuotedHtml = null, oldQuotedPlain = null;
    	if (jwsBody != null) {
    		oldJwsHtml = jwsBody.bodyHtml;
    		oldJwsPlain = jwsBody.bodyPlain;
    		oldQuotedHtml = jwsBody.quotedHtml;
    		oldQuotedPlain = jwsBody.quotedPlain;
    	}
    	try {
    		// Without this guard, a second call would pass already-converted values to
    		// cacheContent again.
    		if (!cached) {
		    	// Null or empty strings are left untouched, here and in unCache.
		    	if (!StringUtils.isNullOrEmpty(bodyHtml))
		    		bodyHtml = FileUtil.cacheContent(bodyHtml);
		    	if (!StringUtils.isNullOrEmpty(bodyPlain))
		    		bodyPlain = FileUtil.cacheContent(bodyPlain);
		    	if (jwsBody != null) {
		    		if (!StringUtils.isNullOrEmpty(jwsBody.bodyHtml))
		    			jwsBody.bodyHtml = FileUtil.cacheContent(jwsBody.bodyHtml);
		    		if (!StringUtils.isNullOrEmpty(jwsBody.bodyPlain))
		    			jwsBody.bodyPlain = FileUtil.cacheContent(jwsBody.bodyPlain);
		    		if (!StringUtils.isNullOrEmpty(jwsBody.quotedHtml))
		    			jwsBody.quotedHtml = FileUtil.cacheContent(jwsBody.quotedHtml);
		    		if (!StringUtils.isNullOrEmpty(jwsBody.quotedPlain))
		    			jwsBody.quotedPlain = FileUtil.cacheContent(jwsBody.quotedPlain);
		    	}
		    	// Set only after every conversion has succeeded.
		    	cached = true;
    		}
    	} catch (Exception e) {
			e.printStackTrace();
			// Roll back to the snapshot taken before the try block.
			bodyHtml = oldHtml;
			bodyPlain = oldPlain;
			if (jwsBody != null) {
				jwsBody.bodyHtml = oldJwsHtml;
				jwsBody.bodyPlain = oldJwsPlain;
				jwsBody.quotedHtml = oldQuotedHtml;
				jwsBody.quotedPlain = oldQuotedPlain;
			}
		}
    }

    /**
     * Reverses cache() through readAndUncache. Returns true when nothing was cached or every field
     * converted, and false on an exception. In that case, fields converted before the failure keep
     * their new values and cached stays true.
     */
    public synchronized boolean unCache() {
    	try {
    		if (cached) {
		    	if (!StringUtils.isNullOrEmpty(bodyHtml))
		    		bodyHtml = FileUtil.readAndUncache(bodyHtml);
		    	if (!StringUtils.isNullOrEmpty(bodyPlain))
		    		bodyPlain = FileUtil.readAndUncache(bodyPlain);
		    	if (jwsBody != null) {
		    		if (!StringUtils.isNullOrEmpty(jwsBody.bodyHtml))
		    			jwsBody.bodyHtml = FileUtil.readAndUncache(jwsBody.bodyHtml);
		    		if (!StringUtils.isNullOrEmpty(jwsBody.bodyPlain))
		    			jwsBody.bodyPlain = FileUtil.readAndUncache(jwsBody.bodyPlain);
		    		if (!StringUtils.isNullOrEmpty(jwsBody.quotedHtml))
		    			jwsBody.quotedHtml = FileUtil.readAndUncache(jwsBody.quotedHtml);
		    		if (!StringUtils.isNullOrEmpty(jwsBody.quotedPlain))
		    			jwsBody.quotedPlain = FileUtil.readAndUncache(jwsBody.quotedPlain);
		    	}
		    	cached = false;
    		}
    		return true;
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	return false;
    }
    
    /**
     * Every column is optional: getColumnIndex returns -1 for columns missing from the projection,
     * and the field then keeps its default. Integer flags count as true only when they equal 1.
     */
    public static JwsMessageInfo buildFromCursor(Cursor cursor) {
    	JwsMessageInfo b = new JwsMessageInfo();
    	if (cursor.getColumnIndex(Tables.MessageBodyColumn.htmlText.name()) != -1)
    		b.bodyHtml = cursor.getString(cursor.getColumnIndex(Tables.MessageBodyColumn.htmlText.name()));
    	if (cursor.getColumnIndex(Tables.MessageColumns2.subject.name()) != -1)
    		b.subject = cursor.getString(cursor.getColumnIndex(Tables.MessageColumns2.subject.name()));
    	if (cursor.getColumnIndex(Tables.MessageColumns2.userId.name()) != -1)
    		b.userIdDb = cursor.getInt(cursor.getColumnIndex(Tables.MessageColumns2.userId.name()));
    	if (cursor.getColumnIndex(Tables.MessageColumns2.preview.name()) != -1)
    		b.preview = cursor.getString(cursor.getColumnIndex(Tables.MessageColumns2.preview.name()));
    	if (cursor.getColumnIndex(Tables.MessageColumns2.itemId.name()) != -1)
    		b.itemId = cursor.getString(cursor.getColumnIndex(Tables.MessageColumns2.itemId.name()));
    	if (cursor.getColumnIndex(Tables.MessageColumns2.state.name()) != -1)
    		b.state = cursor.getString(cursor.getColumnIndex(Tables.MessageColumns2.state.name()));
    	if (cursor.getColumnIndex(Tables.MessageBodyColumn.plainText.name()) != -1)
    		b.bodyPlain = cursor.getString(cursor.getColumnIndex(Tables.MessageBodyColumn.plainText
    		        .name()));
    	if (cursor.getColumnIndex(Tables.MessageColumns2.isDraft.name()) != -1)
    		b.isDraft = cursor.getInt(cursor.getColumnIndex(Tables.MessageColumns2.isDraft.name())) == 1;
    	if (cursor.getColumnIndex(Tables.MessageColumns2.isRead.name()) != -1)
    		b.isRead = cursor.getInt(cursor.getColumnIndex(Tables.MessageColumns2.isRead.name())) == 1;
    	// buildFromString returns null for empty or unparseable text, so from may be null after
    	// this step.
    	if (cursor.getColumnIndex(Tables.MessageColumns2.fromRecipient.name()) != -1)
    		b.from = JwsRecipientInfo.buildFromString(cursor.getString(cursor
					.getColumnIndex(Tables.MessageColumns2.fromRecipient.name())));
    	if (cursor.getColumnIndex(Tables.MessageColumns2.folderId.name()) != -1)
    		b.folderId = cursor.getString(cursor.getColumnIndex(Tables.MessageColumns2.folderId
    		        .name()));
    	if (cursor.getColumnIndex(Tables.MessageColumns2.receivedTime.name()) != -1)
    		b.receivedTime = cursor.getLong(cursor.getColumnIndex(Tables.MessageColumns2.receivedTime
    		        .name()));
    	if (cursor.getColumnIndex(Tables.MessageColumns2.sentTime.name()) != -1)
    		b.sentTime = cursor.getLong(cursor.getColumnIndex(Tables.MessageColumns2.sentTime
    		        .name()));
    	if (cursor.getColumnIndex(Tables.MessageBodyColumn.retentionDate.name()) != -1)
    		b.retentionDate = cursor.getLong(cursor.getColumnIndex(Tables.MessageBodyColumn.retentionDate
    		        .name()));
    	// to, cc and bcc are parsed from newline-separated text, the same form the
    	// getContentValues methods write.
    	if (cursor.getColumnIndex(Tables.MessageColumns2.toRecipients.name()) != -1)
    		b.to = RecipientUtils.parseRecipientMap(cursor.getString(cursor
    				.getColumnIndex(Tables.MessageColumns2.toRecipients.name())), RecipientUtils.Separator.NEW_LINE);
    	if (cursor.getColumnIndex(Tables.MessageBodyColumn.ccRecipients.name()) != -1)
    		b.cc = RecipientUtils.parseRecipientMap(cursor.getString(cursor
    				.getColumnIndex(Tables.MessageBodyColumn.ccRecipients.name())), RecipientUtils.Separator.NEW_LINE);
    	if (cursor.getColumnIndex(Tables.MessageBodyColumn.bccRecipients.name()) != -1)
    		b.bcc = RecipientUtils.parseRecipientMap(cursor.getString(cursor
    				.getColumnIndex(Tables.MessageBodyColumn.bccRecipients.name())), RecipientUtils.Separator.NEW_LINE);
    	if (cursor.getColumnIndex(Tables.MessageColumns2.attachmentsCount.name()) != -1)
    		b.attachmentsCount = cursor.getInt(cursor.getColumnIndex(Tables.MessageColumns2.attachmentsCount.name()));
    	if (cursor.getColumnIndex(Tables.MessageColumns2.deviceReceivedTime.name()) != -1)
    		b.deviceReceivedTime = cursor.getLong(cursor.getColumnIndex(Tables.MessageColumns2.deviceReceivedTime.name()));
    	if (cursor.getColumnIndex(Tables.MessageColumns2.categories.name()) != -1)
			b.categories = cursor.getString(cursor.getColumnIndex(Tables.MessageColumns2.categories.name()));
    	if (cursor.getColumnIndex(Tables.MessageColumns2.readReceiptFlags.name()) != -1)
			b.readReceiptFlags = cursor.getInt(cursor.getColumnIndex(Tables.MessageColumns2.readReceiptFlags.name()));
    	// Read with getInt and widened to the long field.
    	if (cursor.getColumnIndex(Tables.MessageColumns2.conversationId.name()) != -1)
			b.conversationId = cursor.getInt(cursor.getColumnIndex(Tables.MessageColumns2.conversationId.name()));
    	// Compared against the enum constant names; a null or unknown value leaves mFormat at its
    	// HTML default.
    	if (cursor.getColumnIndex(Tables.MessageColumns2.format.name()) != -1) {
			String tempFormat = cursor.getString(cursor.getColumnIndex(Tables.MessageColumns2.format.name()));

			if (MessageFormat.HTML.name().equals(tempFormat)) {
				b.mFormat = MessageFormat.HTML;
			} else if (MessageFormat.PLAIN.name().equals(tempFormat)) {
				b.mFormat = MessageFormat.PLAIN;
			} else if (MessageFormat.PARTITION_PGP.name().equals(tempFormat)) {
				b.mFormat = MessageFormat.PARTITION_PGP;
			}
		}
		if (cursor.getColumnIndex(Tables.MessageColumns2.internetMessageId.name()) != -1)
			b.internetMessageId = cursor.getString(cursor.getColumnIndex(Tables.MessageColumns2.internetMessageId.name()));
    	return b;
    }
    
    /**
     * Replaces any existing list with the rows of the given cursor. Returns this so it can be
     * chained after buildFromCursor.
     */
    public JwsMessageInfo addAttachments(Cursor cursor) {
    	attachments = JwsAttachmentInfo.buildArrayFromCursor(cursor);
    	return this;
    }

    /**
     * Builds the summary-row values. Booleans become 1 or 0, and the from column is left out when
     * from is null.
     */
    public ContentValues getContentValuesPreview() {
    	ContentValues cv = new ContentValues();
    	cv.put(Tables.MessageColumns2.attachmentsCount.name(), attachmentsCount);
		cv.put(Tables.MessageColumns2.toRecipients.name(), RecipientUtils.joinRecipients(to,
		        RecipientUtils.Separator.NEW_LINE));
    	if (from != null)
    		cv.put(Tables.MessageColumns2.fromRecipient.name(), from.toString());
    	cv.put(Tables.MessageColumns2.isDraft.name(), isDraft ? 1 : 0);
    	cv.put(Tables.MessageColumns2.isRead.name(), isRead ? 1 : 0);
    	cv.put(Tables.MessageColumns2.subject.name(), subject);
    	cv.put(Tables.MessageColumns2.userId.name(), userIdDb);
    	cv.put(Tables.MessageColumns2.itemId.name(), itemId);
    	cv.put(Tables.MessageColumns2.receivedTime.name(), receivedTime);
    	cv.put(Tables.MessageColumns2.sentTime.name(), sentTime);
    	cv.put(Tables.MessageColumns2.state.name(), state);
    	cv.put(Tables.MessageColumns2.readReceiptFlags.name(), readReceiptFlags);
    	cv.put(Tables.MessageColumns2.deviceReceivedTime.name(), deviceReceivedTime);
    	// The preview is derived from bodyPlain, not taken from the preview field. A null or empty
    	// body gives "".
    	String tempPlain = bodyPlain;
		String tempTrimmedPlain = "";
		if (!StringUtils.isNullOrEmpty(tempPlain)) {
			tempTrimmedPlain = tempPlain.substring(0, Math.min(PREVIEW_SYMBOLS, tempPlain.length()))
					.trim();
		}
		cv.put(Tables.MessageColumns2.preview.name(), tempTrimmedPlain);
     	return cv;
    }

    /**
     * cc and bcc are joined with newlines. The two body columns receive whatever strings the
     * fields hold at call time, including values put in place by cache().
     */
    public ContentValues getContentValuesBody() {
    	ContentValues cv = new ContentValues();
		cv.put(Tables.MessageBodyColumn.bccRecipients.name(), RecipientUtils.joinRecipients(bcc,
		        RecipientUtils.Separator.NEW_LINE));
		cv.put(Tables.MessageBodyColumn.ccRecipients.name(), RecipientUtils.joinRecipients(cc,
		        RecipientUtils.Separator.NEW_LINE));
    	cv.put(Tables.MessageBodyColumn.htmlText.name(), bodyHtml);
    	cv.put(Tables.MessageBodyColumn.plainText.name(), bodyPlain);
        return cv;
    }

    /**
     * HTML and PARTITION_PGP encrypt bodyHtml, while PLAIN encrypts bodyPlain. A non-empty result
     * becomes bodyPlain, and its wrapPlainTextHtml form becomes bodyHtml; an empty result leaves
     * both bodies as they were. The body step runs whatever needToEncrypt says, whereas
     * attachments are processed only when it is true.
     */
    public void encryptMessage(long[] mRecipientKeyIds, long mSigningKeyId, String mPassphrase) {
    	String bodyResult = "";
    	
		switch (mFormat) {
			case HTML:
			case PARTITION_PGP:
			bodyResult = KeyManager.encryptBody(bodyHtml, mSigningKeyId, mPassphrase, mRecipientKeyIds);
				break;
			case PLAIN:
				bodyResult = KeyManager.encryptBody(bodyPlain, mSigningKeyId, mPassphrase, mRecipientKeyIds);
				break;
		}
    	if (!StringUtils.isNullOrEmpty(bodyResult)) {
	    	bodyPlain = bodyResult;
	    	bodyHtml = KeyManager.wrapPlainTextHtml(bodyResult);
    	}
    	// An explicit iterator lets failed attachments be removed during the loop.
    	Iterator<JwsAttachmentInfo> iterator = attachments.iterator();
    	while (iterator.hasNext()) {
    		JwsAttachmentInfo a = iterator.next();
    		try {
				// Only attachments in state NEW are processed, so state must be non-null here
				// whenever needToEncrypt is true.
				if (needToEncrypt && a.state.equals(SystemFolders.MessageState.NEW.name())) {
					FileInputStream fis = new FileInputStream(new File(Uri.parse(a.uri).getPath()));
					String path = KeyManager.encryptAndSignStream(fis, a.name, mSigningKeyId, mPassphrase);
					// An empty path leaves the attachment unchanged. Otherwise ".gpg" is appended
					// to its name, for example "report.pdf" becomes "report.pdf.gpg", and the uri
					// points to the returned file.
					if (!StringUtils.isNullOrEmpty(path)) {
						a.name += ".gpg";
						a.uri = Uri.fromFile(new File(path)).toString();
					}
				}
			} catch (FileNotFoundException e) {
				// An attachment whose file cannot be opened is dropped, and the loop continues
				// with the rest.
				iterator.remove();
				e.printStackTrace();
			}
    	}
	}

	/**
	 * Collects addresses from to, then cc, then bcc. Order within each map follows HashMap
	 * iteration, and an address found in more than one map appears once per map.
	 */
	public ArrayList<String> getNotTrustedRecipients() {
		ArrayList<String> emails = new ArrayList<String>();

		for (JwsRecipientInfo recipient: to.values()) {
			if (!recipient.isTrusted)
				emails.add(recipient.email);
		}
		for (JwsRecipientInfo recipient: cc.values()) {
			if (!recipient.isTrusted)
				emails.add(recipient.email);
		}
		for (JwsRecipientInfo recipient: bcc.values()) {
			if (!recipient.isTrusted)
				emails.add(recipient.email);
		}

		return emails;
	}

	/**
	 * Same walk as getNotTrustedRecipients, but selects recipients whose isExpired flag is set.
	 */
	public ArrayList<String> getExpiredRecipients() {
		ArrayList<String> emails = new ArrayList<String>();

		for (JwsRecipientInfo recipient: to.values()) {
			if (recipient.isExpired)
				emails.add(recipient.email);
		}
		for (JwsRecipientInfo recipient: cc.values()) {
			if (recipient.isExpired)
				emails.add(recipient.email);
		}
		for (JwsRecipientInfo recipient: bcc.values()) {
			if (recipient.isExpired)
				emails.add(recipient.email);
		}

		return emails;
	}

	public boolean isReadReceiptSet() {
		return (this.readReceiptFlags & RECEIPT_SET) == RECEIPT_SET;
	}

	/**
	 * Changes only the RECEIPT_SET bit; for example, flags 3 with false gives 2.
	 */
	public void setReadReceiptSet(boolean value) {
		if (value)
			this.readReceiptFlags |= RECEIPT_SET;
		else
			this.readReceiptFlags &= ~RECEIPT_SET;
	}

	public boolean isReadReceiptRead() {
		return (this.readReceiptFlags & RECEIPT_READ) == RECEIPT_READ;
	}

	public void setReadReceiptRead(boolean value) {
		if (value)
			this.readReceiptFlags |= RECEIPT_READ;
		else
			this.readReceiptFlags &= ~RECEIPT_READ;
	}

	/**
	 * Bit 1 means set and bit 2 means delivered. buildFromCursor, getContentValuesPreview and
	 * toString do not carry this field.
	 */
	public int deliveryReceiptFlags = 0;
	public boolean isDeliveryReceiptSet() {
		return (this.deliveryReceiptFlags & 1) == 1;
	}
	public void setDeliveryReceiptSet(boolean value) {
		if (value)
			this.deliveryReceiptFlags = this.deliveryReceiptFlags | 1;
		else
			this.deliveryReceiptFlags = this.deliveryReceiptFlags & ~1;
	}
	public boolean isDeliveryReceiptDelivered() {
		return (this.deliveryReceiptFlags & 2) == 2;
	}
	public void setDeliveryReceiptDelivered(boolean value) {
		if (value)
			this.deliveryReceiptFlags = this.deliveryReceiptFlags | 2;
		else
			this.deliveryReceiptFlags = this.deliveryReceiptFlags & ~2;
	}


	/**
	 * Only bit 1 is tested here.
	 */
	public int deliveryDeviceFlags = 0;
	public boolean isDeliveryDeviceSet() {
		return (this.deliveryDeviceFlags & 1) == 1;
	}

	@Override
	public String toString() {
		return "JwsMessageInfo{" +
				"needToEncrypt=" + needToEncrypt +
				", bodyPlain='" + bodyPlain + '\'' +
				", bodyHtml='" + bodyHtml + '\'' +
				", subject='" + subject + '\'' +
				", userIdDb=" + userIdDb +
				", itemId='" + itemId + '\'' +
				", state='" + state + '\'' +
				", isDraft=" + isDraft +
				", isRead=" + isRead +
				", folderId='" + folderId + '\'' +
				", attachmentsCount=" + attachmentsCount +
				", receivedTime=" + receivedTime +
				", sentTime=" + sentTime +
				", retentionDate=" + retentionDate +
				", preview='" + preview + '\'' +
				", categories='" + categories + '\'' +
				", readReceiptFlags=" + readReceiptFlags +
				", from=" + from +
				", to=" + to +
				", cc=" + cc +
				", bcc=" + bcc +
				", attachments=" + attachments +
				", deviceReceivedTime=" + deviceReceivedTime +
				", mFormat=" + mFormat +
				'}';
	}
}
