/*
 * Builds one flat message model from either an Exchange Message plus its Account or the first row
 * of a local database cursor, so both sources fill the same public fields. splitAddresses turns
 * address text into one entry per line, missing plain text becomes an empty string, and the
 * encrypted flag comes from an ASCII-armored PGP header at the start of the body. The folder is
 * resolved through QueryHelper from the account id and folder id. Neither constructor fills the
 * attachment list; loadAttachments does that afterwards from a separate cursor.
 */
package com.ixderia.secureemail.data;

import android.database.Cursor;

import com.ixderia.secureemail.database.DatabaseContract.Tables.MessageBodyColumn;
import com.ixderia.secureemail.database.DatabaseContract.Tables.MessageColumns2;
import com.ixderia.secureemail.database.sync.MailSyncDb;
import com.ixderia.secureemail.database.sync.QueryHelper;
import com.ixderia.secureemail.model.JwsAttachmentInfo;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.BodyType;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.StandardFolder;

import java.util.ArrayList;

/**
 * A model class which can back either a server message or a DB cursor message.
 */
public class MailMessage {
	public String from;
	public ArrayList<String> toRecipients;
	public ArrayList<String> ccRecipients;
	public String subject;
	public String plainText;
	public long sentTime;
	public long retentionDate;
	public boolean read;
	public boolean draft;
	public boolean encrypted;
	public int attachmentsCount;
	public String categories;
	public ArrayList<JwsAttachmentInfo> attachments = new ArrayList<JwsAttachmentInfo>();
	public int readReceiptFlags;
	public int deliveryReceiptFlags;
	public int deviceDeliveryReceiptFlags;
	public StandardFolder folder;
	public String folderId;
	public String htmlText;

	/**
	 * Copies fields from a server message. Sender, recipients, times, body and categories are each
	 * null-checked and keep their defaults when absent.
	 */
	public MailMessage(Message message, Account account) {
		this.subject = message.getSubject();
		this.read = message.isRead();
		this.draft = message.isDraft();
		if (message.getFrom() != null) {
			from = MailSyncDb.formatMailbox(message.getFrom());
		}
		if (message.getToRecipients() != null) {
			toRecipients = splitAddresses(MailSyncDb.formatMailboxes(message.getToRecipients()));
		}
		if (message.getCcRecipients() != null) {
			ccRecipients = splitAddresses(MailSyncDb.formatMailboxes(message.getCcRecipients()));
		}
		if (message.getSentTime() != null) {
			sentTime = message.getSentTime().getTime();
		}
		if (message.getBody() != null) {
			// HTML bodies keep the markup in htmlText and get plain text through htmlToText; other
			// body types leave htmlText null.
			if (message.getBody().getType() == BodyType.HTML) {
				this.htmlText = message.getBody().getText();
				this.plainText = MailSyncDb.htmlToText(message.getBody().getText());
			} else {
				this.plainText = message.getBody().getText();
			}
		} else {
			this.htmlText = "";
			this.plainText = "";
		}
		if (message.getRetentionDate() != null) {
			retentionDate = message.getRetentionDate().getTime();
		}
		// The body text itself may be null, so plainText is forced non-null before the length and
		// trim calls below.
		if (plainText == null) {
			plainText = "";
		}
		AppLogger.logDebug("Plain text size", "" + plainText.length());
		if (htmlText != null) {
			AppLogger.logDebug("HTML text size", "" + htmlText.length());
		}
		// For HTML bodies this tests the converted text, not the markup.
		encrypted = plainText.trim().startsWith("-----BEGIN PGP MESSAGE-----");
		attachmentsCount = message.getAttachments().size();
		// A category failure is only logged: categories stays null and construction goes on.
		try {
			if (message.getCategories() != null) {
				categories = MailSyncDb.buildCategoriesString(account, message.getCategories());
			}

		} catch (Exception e) {
			AppLogger.logError(e);
		}
		// Values here are only 0 or 1; this constructor never sets bit 2, the done bit that
		// MessageListItemBinder decodes.
		readReceiptFlags = message.isReadReceiptRequested() ? 1 : 0;
		deliveryReceiptFlags = message.isDeliveryReceiptRequested() ? 1 : 0;
		// Set when the lowercased subject starts with "<confirm>" or "[confirm]"; for example,
		// "[CONFIRM] Invoice" gives 1.
		deviceDeliveryReceiptFlags =
				subject != null && (subject.toLowerCase().matches("<confirm>.*") || subject.toLowerCase().matches("\\[confirm\\].*")) ? 1 : 0;
		this.folderId = message.getParentId().getId();
		this.folder = QueryHelper.getStandardFolder(account.getId(), this.folderId);
	}

	/**
	 * Replaces attachments only when the cursor has a row, after moving it to the first one; an
	 * empty cursor keeps the current list.
	 */
	public void loadAttachments(Cursor attachmentsCursor) {
		if (attachmentsCursor.moveToFirst()) {
			attachments = JwsAttachmentInfo.buildArrayFromCursor(attachmentsCursor);
		}
	}

	// This uses the MessageColumns names and makes an assumption on them
	public MailMessage(Cursor messageCursor, Account account) {

		attachments = new ArrayList<JwsAttachmentInfo>();
		// Only the first row is read. On an empty cursor every field except attachments keeps its
		// default, so strings and folder stay null.
		if (messageCursor.moveToFirst()) {
			subject = messageCursor.getString(messageCursor.getColumnIndex(MessageColumns2.subject.name()));
			read = messageCursor.getInt(messageCursor.getColumnIndex(MessageColumns2.isRead.name())) != 0;
			draft = messageCursor.getInt(messageCursor.getColumnIndex(MessageColumns2.isDraft.name())) == 0 ? false
					: true;
			from = messageCursor.getString(messageCursor.getColumnIndex(MessageColumns2.fromRecipient.name()));

			toRecipients =
					splitAddresses(messageCursor.getString(messageCursor.getColumnIndex(MessageColumns2.toRecipients
							.name())));
			// The cc, body text and retention date columns use MessageBodyColumn names, so the
			// cursor must carry both message and body columns.
			ccRecipients =
					splitAddresses(messageCursor.getString(messageCursor.getColumnIndex(MessageBodyColumn.ccRecipients
							.name())));
			sentTime = messageCursor.getLong(messageCursor.getColumnIndex(MessageColumns2.sentTime.name()));
			htmlText = messageCursor.getString(messageCursor.getColumnIndex(MessageBodyColumn.htmlText.name()));
			// This local shadows the field; below, the field receives it with null turned into an
			// empty string.
			String plainText =
					messageCursor.getString(messageCursor.getColumnIndex(MessageBodyColumn.plainText.name()));
			retentionDate =
					messageCursor.getLong(messageCursor.getColumnIndex(MessageBodyColumn.retentionDate.name()));
			if (plainText == null) {
				this.plainText = "";
			} else {
				this.plainText = plainText;
			}
			// Plain text is tested first, and HTML only when plain text is empty. For example,
			// empty plain text with HTML starting with the armor header gives true; when both are
			// empty, encrypted stays false.
			if (!StringUtils.isNullOrEmpty(this.plainText)) {
				encrypted = this.plainText.trim().startsWith("-----BEGIN PGP MESSAGE-----");
			} else {
				if (!StringUtils.isNullOrEmpty(htmlText)) {
					encrypted = htmlText.trim().startsWith("-----BEGIN PGP MESSAGE-----");
				}
			}
			attachmentsCount =
					messageCursor.getInt(messageCursor.getColumnIndex(MessageColumns2.attachmentsCount.name()));
			categories = messageCursor.getString(messageCursor.getColumnIndex(MessageColumns2.categories.name()));

			readReceiptFlags =
					messageCursor.getInt(messageCursor.getColumnIndex(MessageColumns2.readReceiptFlags.name()));
			deliveryReceiptFlags =
					messageCursor.getInt(messageCursor
							.getColumnIndex(MessageColumns2.deliveryReceiptFlags.name()));
			deviceDeliveryReceiptFlags =
					messageCursor.getInt(messageCursor.getColumnIndex(MessageColumns2.deviceDeliveryReceiptFlags
							.name()));
			folderId = messageCursor.getString(messageCursor.getColumnIndex(MessageColumns2.folderId.name()));
			folder = QueryHelper.getStandardFolder(account.getId(), folderId);
		}
	}

	public String getFromEmail() {
		if (!StringUtils.isNullOrEmpty(from) && from.contains("<") && from.contains(">")) {
			return from.substring(from.lastIndexOf("<") + 1, from.lastIndexOf(">"))
					.trim();
		}
		return "";
	}

	public String getFromName() {
		if (!StringUtils.isNullOrEmpty(from) && from.contains("<") && from.contains(">")) {
			return from.substring(0, from.lastIndexOf("<"))
					.trim();
		}
		return "";
	}

	/**
	 * Never returns null: it splits on newlines, trims each piece and drops blank ones, so "a\n\n
	 * b " gives [a, b] and null gives an empty list.
	 */
	public static ArrayList<String> splitAddresses(String value) {
		ArrayList<String> results = new ArrayList<String>();
		if (!StringUtils.isNullOrEmpty(value)) {
			String[] ccs = value.trim().split("\\n");
			for (String s : ccs) {
				s = s.trim();
				if (!StringUtils.isNullOrEmpty(s)) {
					results.add(s);
				}
			}
		}
		return results;
	}
}
