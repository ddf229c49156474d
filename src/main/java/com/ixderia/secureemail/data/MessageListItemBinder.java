/*
 * Fills a MessageListItemView from the current row of a message or conversation cursor and keeps
 * some of that row's values (folder, item id, state, read, draft, received time) on the binder for
 * its callers. Each public bind method runs bindCommon, which pushes sender, subject, preview,
 * receipts, categories and date into the view; it then sets a view type and direction and calls
 * view.accept() to apply them. The direction is OUTBOX when the row's folder equals the selected
 * folder id passed in, and INBOX otherwise. The contacts map, keyed by lowercased email address,
 * swaps raw addresses for contact names.
 */
package com.ixderia.secureemail.data;

import android.database.Cursor;
import android.support.v4.util.Pair;
import android.view.View;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.database.DatabaseContract.Tables.ConversationColumn;
import com.ixderia.secureemail.database.DatabaseContract.Tables.MessageColumns2;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.CategoryUtil;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.view.MessageListItemView;
import com.ixderia.secureemail.view.flags.DeviceReceiveReceipt;
import com.ixderia.secureemail.view.flags.Direction;
import com.ixderia.secureemail.view.flags.ReadReceipt;
import com.ixderia.secureemail.view.flags.ReceiveReceipt;

import java.util.Calendar;
import java.util.Map;

public class MessageListItemBinder {
	/**
	 * The one view this binder writes into on every bind.
	 */
	private final MessageListItemView view;
	/**
	 * True when the row's folder equals the selected folder. It picks OUTBOX over INBOX and,
	 * outside conversations, keeps recipients instead of the sender.
	 */
	boolean inCurrentFolder = false;
	public String folderId;
	public String itemId;
	public boolean temp;
	public String state;
	public long receivedTime;
	private boolean cached;
	/**
	 * Set only by the four-argument constructor; conversation binding reads meLabel and myEmail.
	 */
	private String meLabel;
	private String accountName;
	/**
	 * Only bindConversationMessage sets this, so other binds keep the previous value.
	 */
	public long conversationId;
	public int count;
	public boolean draft;
	public boolean read;
	private String myEmail;

	public MessageListItemBinder(MessageListItemView view) {
		this.view = view;
	}

	public MessageListItemBinder(MessageListItemView view, String meLabel, String accountName, String myEmail) {
		this.view = view;
		this.meLabel = meLabel;
		this.accountName = accountName;
		this.myEmail = myEmail;
	}

	public void bindFolderMessage(Cursor cursor, Map<Integer, JwsCategory> categories,
			Map<String, Pair<String, String>> contacts, String selectedFolderId) {
		bindCommon(cursor, categories, contacts, selectedFolderId, false);

		view.setViewType(MessageListItemView.ViewType.SingleFolderMessage);
		view.accept();
	}

	public void bindChatMessage(Cursor cursor, Map<Integer, JwsCategory> categories,
			Map<String, Pair<String, String>> contacts, String selectedFolderId) {
		bindCommon(cursor, categories, contacts, selectedFolderId, false);

		view.setViewType(MessageListItemView.ViewType.ChatMessage);
		view.setDirection(inCurrentFolder ? Direction.OUTBOX : Direction.INBOX);
		view.accept();
	}

	public void bindConversationMessage(Cursor cursor, Map<Integer, JwsCategory> categories,
			Map<String, Pair<String, String>> contacts, String selectedFolderId) {
		bindCommon(cursor, categories, contacts, selectedFolderId, true);
		conversationId = cursor.getLong(cursor.getColumnIndex(MessageColumns2.conversationId.name()));

		view.setViewType(MessageListItemView.ViewType.ChatMessage);
		view.setDirection(inCurrentFolder ? Direction.OUTBOX : Direction.INBOX);
	    view.accept();
	}

	/**
	 * The count and view type are always set, but direction and accept() run only while the main
	 * view is visible.
	 */
	public void bindThreadMessage(Cursor cursor, Map<Integer, JwsCategory> categories,
			Map<String, Pair<String, String>> contacts, String selectedFolderId, boolean shouldHaveHeader, int conversationCount) {
		bindCommon(cursor, categories, contacts, selectedFolderId, false);
		view.setThreadMessagesCount(conversationCount);
		if (shouldHaveHeader) {
			view.setViewType(MessageListItemView.ViewType.ThreadChatCountMessage);
		} else {
			view.setViewType(MessageListItemView.ViewType.ThreadChatMessage);
		}
		
		if(view.getMainView().getVisibility() == View.VISIBLE) {
			view.setDirection(inCurrentFolder ? Direction.OUTBOX : Direction.INBOX);
			view.accept();
		}
	}

	public void setSelected(boolean isSelected) {
		view.setSelected(isSelected);
	}


	/**
	 * Turns a null or empty column value into "" and trims anything else, so callers never handle
	 * null.
	 */
	String readTrimmedColumn(Cursor cursor, String column) {
		String value = cursor.getString(cursor.getColumnIndex(column));
		if (!StringUtils.isNullOrEmpty(value)) {
			value = value.trim();
		} else {
			value = "";
		}
		return value;
	}

	/**
	 * A timestamp on today's calendar day prints as 12-hour time, so 14:05 gives "02:05 PM". Any
	 * other day prints month/day with no year, such as "03/07". Both use the app locale.
	 */
	public static String formatTimestamp(long timestamp) {
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);

		String date;
		// Check if the date is from today.
		if (now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)
				&& now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {

			date =
					String.format(SecureEmailApplication.getLocale(), "%1$tI:%1$tM %1$Tp", cal.getTime());

		} else {
			date =
					String.format(SecureEmailApplication.getLocale(),
							"%1$tm/%1$td", cal.getTime());
		}
		return date;
	}

	public static void applyCategories(String categoryString, MessageListItemView view,
			Map<Integer, JwsCategory> categories) {
		view.setCategories(CategoryUtil.getCategoryColors(categories, categoryString));
	}

	/**
	 * Reads one row and writes every shared field to the view; forConversation replaces the sender
	 * text with a summary built from counts and recipients.
	 */
	private void bindCommon(Cursor cursor, Map<Integer, JwsCategory> categories,
			Map<String, Pair<String, String>> contacts, String selectedFolderId, boolean forConversation) {
		String fromRecips = null;
		String friendlyName = null;

		folderId = cursor.getString(cursor.getColumnIndex(MessageColumns2.folderId.name()));
		itemId = cursor.getString(cursor.getColumnIndex(MessageColumns2.itemId.name()));
		this.read = cursor.getInt(cursor.getColumnIndex(MessageColumns2.isRead.name())) == 1 ? true : false;
		this.temp = isTempMessage(cursor);
		// folderId must be non-null here, since equals is called on it.
		inCurrentFolder = folderId.equals(selectedFolderId);
		state = cursor.getString(cursor.getColumnIndex(MessageColumns2.state.name()));
		// A row counts as cached only when its state string equals the CACHED enum name.
		cached = SystemFolders.MessageState.CACHED.name().equals(state);
		view.setIsCached(cached);
		receivedTime = cursor.getLong(cursor.getColumnIndex(MessageColumns2.receivedTime.name()));
		view.setRead(read);
		int attachmentsCount = cursor.getInt(cursor.getColumnIndex(MessageColumns2.attachmentsCount.name()));
		view.setHasAttachments(attachmentsCount > 0);

		String toRecipients =
				readTrimmedColumn(cursor, MessageColumns2.toRecipients.name());
		if (forConversation) {
			// For conversations, the row's isRead is replaced by comparing messagesCount with
			// unreadCount, and the message count is shown.
			final int c_costs = cursor.getInt(cursor.getColumnIndex(ConversationColumn.messagesCount.name()));
			read = c_costs == cursor.getInt(cursor.getColumnIndex(ConversationColumn.unreadCount.name()));
			view.setRead(read);
			view.setMessageCount(c_costs);

			fromRecips =
					extractDisplayName(readTrimmedColumn(cursor, MessageColumns2.fromRecipient.name()));
			// Looks up the sender's contact first. When that fails or has no name, it uses the To
			// text, where findContact picks the last bracketed address.
			Pair<String, String> c = findContact(readTrimmedColumn(cursor, MessageColumns2.fromRecipient.name()), contacts);
			if (c == null || StringUtils.isNullOrEmpty(c.second)) {
				c = findContact(toRecipients, contacts);
			}
			if (c != null) {
				friendlyName = c.second;
			}
			// The me column is optional: a missing column gives index -1 and counts as zero.
			int meColumn = cursor.getColumnIndex(ConversationColumn.me.name());
			int meCount = meColumn >= 0 ? cursor.getInt(meColumn) : 0;

			String actualRecipients = "";
			// && binds tighter than ||, so the list starts with meLabel either when the user is
			// counted and there are several messages, or when the sender text contains myEmail.
			if (meCount > 0 && c_costs > 1 || !StringUtils.isNullOrEmpty(fromRecips) && fromRecips.contains(myEmail)) {
				actualRecipients = meLabel;
			}

			// Each To line adds its display name, or the raw line if it has none, unless that name
			// is already a substring of the list, so "Al" is skipped after "Alice". One leading
			// and one trailing space are dropped before appending with ", ".
			if (!StringUtils.isNullOrEmpty(toRecipients)) {
				String[] toRecipientsA = toRecipients.trim().split("\\n");
				for (int i = 0; i < toRecipientsA.length; i++) {
					String address = toRecipientsA[i];
					String name = extractDisplayName(address);
					if (StringUtils.isNullOrEmpty(name)) {
						name = address;
					}
					if (!StringUtils.isNullOrEmpty(address) && (StringUtils.isNullOrEmpty(actualRecipients)
							|| !actualRecipients.contains(name))) {
						if (name.charAt(0) == ' ') {
							name = name.substring(1);
						}
						if (name.charAt(name.length() - 1) == ' ') {
							name = name.substring(0, name.length() - 1);
						}
						if (!StringUtils.isNullOrEmpty(actualRecipients)) {
							actualRecipients += ", ";
						}
						actualRecipients += name;
					}
					// show at most the first seven recipients
					if (i == 6) {
						break;
					}
				}
			}
			// With no names collected, the sender's display name is shown instead.
			if (StringUtils.isNullOrEmpty(actualRecipients)) {
				actualRecipients = fromRecips;
			}
			toRecipients = actualRecipients;
		} else {
			// Outside conversations, the sender is shown unless the row is in the selected folder
			// or cached, and always when the To text is empty. A matching contact then replaces
			// the text with its first value and supplies its second as the friendly name.
			if (!inCurrentFolder && !cached || StringUtils.isNullOrEmpty(toRecipients)) {
				toRecipients =
						readTrimmedColumn(cursor, MessageColumns2.fromRecipient.name());
			}
			Pair<String, String> c = findContact(toRecipients, contacts);
			if (c != null) {
				toRecipients = c.first;
				friendlyName = c.second;
			}
		}

		draft = cursor.getInt(cursor.getColumnIndex(MessageColumns2.isDraft.name())) == 1 ? true : false;

		// Drafts show the draft label instead of any address but keep the friendly name.
		if (!draft) {
			view.setFrom(toRecipients, friendlyName);
		} else {
			view.setFrom(R.string.draft, friendlyName);
		}
		String subject = readTrimmedColumn(cursor, MessageColumns2.subject.name());
		view.setSubject(cleanSubject(subject));

		String textPreview = readTrimmedColumn(cursor, MessageColumns2.preview.name());
		// The header anywhere in the preview, not only at its start, swaps the preview for the
		// encrypted placeholder.
		if (textPreview.contains("-----BEGIN PGP MESSAGE-----")) {
			view.setEncrypted(true);
			view.setPreview(R.string.message_crypted);
		} else {
			view.setEncrypted(false);
			view.setPreview(textPreview);
		}
		// flag 1: receipt requested, flag 2: receipt done
		int readReceiptFlags =
				cursor.getInt(cursor.getColumnIndex(MessageColumns2.readReceiptFlags.name()));
		// Flags 3 give DONE and 1 gives PROGRESS, while 2 gives NONE because the requested bit is
		// absent. The delivery and device flags below decode the same way.
		if ((readReceiptFlags & 1) == 1) {
			if ((readReceiptFlags & 2) == 2) {
				view.setReadReceipt(ReadReceipt.DONE);
			} else {
				view.setReadReceipt(ReadReceipt.PROGRESS);
			}
		} else {
			view.setReadReceipt(ReadReceipt.NONE);
		}

		int deliveryReceiptFlags =
				cursor.getInt(cursor.getColumnIndex(MessageColumns2.deliveryReceiptFlags.name()));
		if ((deliveryReceiptFlags & 1) == 1) {
			if ((deliveryReceiptFlags & 2) == 2) {
				view.setReceiveReceipt(ReceiveReceipt.DONE);
			} else {
				view.setReceiveReceipt(ReceiveReceipt.PROGRESS);
			}
		} else {
			view.setReceiveReceipt(ReceiveReceipt.NONE);
		}

		int deviceDeliveryReceiptFlags =
				cursor.getInt(cursor.getColumnIndex(MessageColumns2.deviceDeliveryReceiptFlags.name()));
		if ((deviceDeliveryReceiptFlags & 1) == 1) {
			if ((deviceDeliveryReceiptFlags & 2) == 2) {
				view.setDeviceReceiveReceipt(DeviceReceiveReceipt.DONE);
			} else {
				view.setDeviceReceiveReceipt(DeviceReceiveReceipt.PROGRESS);
			}
		} else {
			view.setDeviceReceiveReceipt(DeviceReceiveReceipt.NONE);
		}
		String categoryString = cursor.getString(cursor.getColumnIndex(MessageColumns2.categories.name()));
		applyCategories(categoryString, view, categories);

		// The list date comes from sentTime; receivedTime is stored on the binder but not
		// displayed here.
		long sentTime = cursor.getLong(cursor.getColumnIndex(MessageColumns2.sentTime.name()));
		String date = formatTimestamp(sentTime);
		view.setDate(date);
	}

	private String extractDisplayName(String address) {
		String name = null;
		if (!StringUtils.isNullOrEmpty(address) && address.contains("<") && address.contains(">")) {
			name = address.substring(0, address.lastIndexOf("<"));
			if (StringUtils.isNullOrEmpty(name)) {
				name =
						address.substring(address.lastIndexOf("<") + 1, address.lastIndexOf(">"))
								.trim()
								.toLowerCase();
			}
			if (!StringUtils.isNullOrEmpty(name) && name.charAt(0) == ' ') {
				name = name.substring(1);
			}
			if (!StringUtils.isNullOrEmpty(name) && name.charAt(name.length() - 1) == ' ') {
				name = name.substring(0, name.length() - 1);
			}
		}
		return name;
	}

	/**
	 * Keys the lookup by the trimmed, lowercased text inside the last brackets. A bare address
	 * without brackets, or a null map, gives null.
	 */
	private Pair<String, String> findContact(String email, Map<String, Pair<String, String>> contacts) {
		if (!StringUtils.isNullOrEmpty(email) && email.contains("<") && email.contains(">")) {
			email =
					email.substring(email.lastIndexOf("<") + 1, email.lastIndexOf(">"))
							.trim()
							.toLowerCase();
			if (contacts != null) {
				return contacts.get(email);
			}
		}
		return null;
	}

	/**
	 * Each pass strips leading "re:", "fwd:", "read:", confirm and delivered markers, ignoring
	 * case, and collapses a run of the same reply or forward prefix into one canonical prefix. For
	 * example, "RE: re: Fwd: Hello" gives "Re: Fwd: Hello": the two re: set Re with count 2, and
	 * fwd: becomes lastModifier and is emitted on the next pass. subject must be non-null.
	 */
	public static String cleanSubject(String subject) {
		final String re = "Re";
		final String fwd = "Fwd";
		final String readReceipt = "Read: ";
		boolean removeReadReceipt = false;
		boolean removeConfirm = false;
		boolean removeDeliveryReceipt = false;
		boolean cleaned = false;
		int count = 0;
		String lastModifier = null;
		String modifier = null;
		String cleanedSubject = "";
		String origSubject = subject;
		String lowerCaseSubject = subject.toLowerCase();
		while (!cleaned) {
			lowerCaseSubject = lowerCaseSubject.trim();
			origSubject = origSubject.trim();
			if (lowerCaseSubject.startsWith("re:")) {
				origSubject = origSubject.substring("re:".length())
						.trim();
				lowerCaseSubject = lowerCaseSubject.substring("re:".length()).trim();

				if (re.equals(modifier)) {
					count++;
					continue;
				} else if (modifier == null) {
					modifier = re;
					count = 1;
					continue;
				} else {
					lastModifier = re;
				}
			}
			if (lowerCaseSubject.startsWith("fwd:")) {
				origSubject = origSubject.substring("fwd:".length())
						.trim();
				lowerCaseSubject = lowerCaseSubject.substring("fwd:".length()).trim();
				if (fwd.equals(modifier)) {
					count++;
					continue;
				} else if (modifier == null) {
					modifier = fwd;
					count = 1;
					continue;
				} else {
					lastModifier = fwd;
				}
			}
			if (lowerCaseSubject.startsWith("read:")) {
				removeReadReceipt = true;
				origSubject = origSubject.substring("read:".length())
						.trim();
				lowerCaseSubject = lowerCaseSubject.substring("read:".length()).trim();
			}
			// "<confirm>" and "[confirm]" are both nine characters, so one substring length serves
			// either form. The confirm marker is dropped, not re-emitted.
			if (lowerCaseSubject.matches("<confirm>.*") ||
					lowerCaseSubject.matches("\\[confirm\\].*")) {
				removeConfirm = true;
				origSubject = origSubject.substring("<confirm>".length())
						.trim();
				lowerCaseSubject = lowerCaseSubject.substring("<confirm>".length()).trim();
			}
			// The delivered marker is re-emitted as the delivery_device_subject string with an
			// empty argument.
			if (lowerCaseSubject.matches("<delivered>.*") ||
					lowerCaseSubject.matches("\\[delivered\\].*")) {
				removeDeliveryReceipt = true;
				origSubject = origSubject.substring("<delivered>".length())
						.trim();
				lowerCaseSubject = lowerCaseSubject.substring("<delivered>".length()).trim();
			}
			// The loop ends on the first pass that strips nothing. Otherwise the removed prefixes
			// are emitted in order, and a pending lastModifier carries into the next pass with
			// count 1.
			if (count == 0 && !removeReadReceipt && !removeConfirm && !removeDeliveryReceipt) {
				cleaned = true;
			} else {
				if (count > 0) {
					cleanedSubject += modifier + ": ";
				}
				if (removeReadReceipt) {
					cleanedSubject += readReceipt;
					removeReadReceipt = false;
				}
				if (removeConfirm) {
					removeConfirm = false;
				}
				if (removeDeliveryReceipt) {
					cleanedSubject += SecureEmailApplication.getInstance()
							.getString(R.string.delivery_device_subject, "");
					removeDeliveryReceipt = false;
				}
				if (!StringUtils.isNullOrEmpty(lastModifier)) {
					modifier = lastModifier;
					count = 1;
					lastModifier = null;
				} else {
					lastModifier = null;
					modifier = null;
					count = 0;
				}
			}
		}
		cleanedSubject += origSubject;
		return cleanedSubject;
	}

	/**
	 * Any exception while reading isTemp, such as a cursor without that column, yields false.
	 */
	private boolean isTempMessage(Cursor cursor) {
		try {
			int _s = cursor.getInt(cursor.getColumnIndex(MessageColumns2.isTemp.name()));
			return _s == 1 ? true : false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return the view
	 */
	public MessageListItemView getView() {
		return view;
	}

	public void setListener(MessageListItemView.MessageListItemListener l) {
		view.setMessageListItemListener(l);
	}

	/**
	 * Acts only when the view's read state differs: it stores the new state, reapplies the view
	 * and requests layout.
	 */
	public void setRead(boolean isRead) {
		if (view.isRead() != isRead) {
			this.read = isRead;
			view.setRead(read);
			view.accept();
			view.requestLayout();
		}
	}
}
