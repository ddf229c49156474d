/*
 * Triggers a device wipe from an incoming message. checkMessage takes the sender from the From
 * mailbox, using an empty string when it is missing, and passes subject, sender and item id to
 * handleWipe. handleWipe requires wiping to be enabled, a subject with "wipe " just before the
 * configured prefix, and either the wipe-from-anyone setting or a sender listed in
 * trustedAddresses. On a match it hard-deletes the message on the server, then calls
 * DeviceAdminHelper.wipeAndExit.
 */
package com.ixderia.secureemail.database.sync;

import com.ixderia.secureemail.admin.DeviceAdminHelper;
import com.ixderia.secureemail.database.AppSettings;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.DeleteType;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.Mailbox;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.Service;

import java.util.Locale;

// wipes the device when a wipe command arrives by e-mail
/*package*/ class EmailWipeChecker {
	/*package*/ EmailWipeChecker(Account account) {
		this.account = account;
	}

	/**
	 * Settings are read once per instance, when the fields initialize, so later changes take
	 * effect only in a new checker.
	 */
	private final boolean wipeEnabled = AppSettings.isWipeEnabled();
	private final String wipePrefix = AppSettings.getWipePrefix();
	private final boolean wipeFromAnyone = AppSettings.isWipeFromAnyone();
	private final String trustedAddresses = AppSettings.getWipeTrustedAddresses();
	private final Account account;

	/*package*/ void checkMessage(Message msg) {
		String senderEmail = "";
		Mailbox fromMb = msg.getFrom();
		if (fromMb != null && fromMb.getEmailAddress() != null) {
			senderEmail = fromMb.getEmailAddress();
		}

		handleWipe(msg.getSubject(), senderEmail, msg.getItemId());
	}

	// security: it's required to wipe data if wiping enabled and right prefix in subject and sender is trusted
	private void handleWipe(String subject, String senderEmail, ItemId msgId) {
		if (!wipeEnabled || wipePrefix == null)
			return;

		// Only the text before the first occurrence of the prefix is checked, case-insensitively.
		// With prefix P1, "Remote Wipe P1" passes because it ends in "remote wipe ", while
		// "WipeP1" and "Wipe now P1" do not.
		if (StringUtils.isNullOrEmpty(subject) ||
			!subject.contains(wipePrefix) ||
			!subject.substring(0, subject.indexOf(wipePrefix)).toLowerCase(Locale.ENGLISH).endsWith("wipe "))
			return;

		// An empty or non-address sender is re-read from the server, unless wipeFromAnyone makes
		// the sender irrelevant; if that read fails, the original value is kept.
		if (!wipeFromAnyone && !senderEmail.matches("([-_\\.\\w]+)@([-_\\.\\w]+)")) { // not a valid email adress
			senderEmail = fetchSenderAddress(msgId, senderEmail);
		}

		if (wipeFromAnyone || isTrustedSender(senderEmail)) {
			// The delete is tried first, and any failure is only logged, so the wipe still runs.
			hardDeleteItem(msgId);

			AppLogger.logDebug("EmailChecker", "wiping device");
			DeviceAdminHelper.wipeAndExit(80, "Email from " + senderEmail);
		}
	}

	private boolean isTrustedSender(String senderEmail) {
		if (trustedAddresses == null || StringUtils.isNullOrEmpty(senderEmail))
			return false;

		int from = 0;
		int idx;
		while ((idx = trustedAddresses.indexOf(senderEmail, from)) >= 0) {
			int end = idx + senderEmail.length();
			if ((idx == 0 || isAddressSeparator(trustedAddresses.charAt(idx - 1)))
				&& (end == trustedAddresses.length() || isAddressSeparator(trustedAddresses.charAt(end))))
				return true;
			from = idx + 1;
		}
		return false;
	}

	private static boolean isAddressSeparator(char c) {
		// Letters, digits and -_.@+ belong to an address; any other character, such as a comma or
		// a space, separates entries.
		return !Character.isLetterOrDigit(c) && "-_.@+".indexOf(c) < 0;
	}

	private void hardDeleteItem(ItemId msgId) {
		try {
			account.makeExchangeService().deleteItem(msgId, DeleteType.HARD_DELETE);
		} catch (Exception e) {
			AppLogger.logError(e);
			// we cannot do anything about it
		}
	}

	private String fetchSenderAddress(ItemId msgId, String senderEmail) {
		try {
			Service service = account.makeExchangeService();
			Message msg = service.getMessage(msgId);
			senderEmail = msg.getFrom().getEmailAddress();
		} catch (Exception e) {
			AppLogger.logError(e);
			// we cannot do anything about it
		}
		return senderEmail;
	}
}
