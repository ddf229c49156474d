/*
 * Wraps Exchange Web Services calls for messages, contacts, folders and photos on a
 * caller-supplied Service. The fetch and sync methods retry across
 * ExchangeConfig.SUPPORTED_VERSIONS and move on only for two version-related errors. Contact
 * writes go to the server first; the contact is then re-fetched and stored locally through
 * ContactStore.updateExchangeContact as SYNCED. Photo helpers move JPEG data between contact
 * attachments and files saved by PhotoSaver, and favorite and conversation subject are written as
 * extended properties named in PropertySets.
 */
package com.ixderia.secureemail.exchange;

import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.ixderia.secureemail.constant.ExchangeConfig;
import com.ixderia.secureemail.database.SystemFolders.MessageState;
import com.ixderia.secureemail.database.sync.ContactStore;
import com.ixderia.secureemail.model.JwsContactInfo;
import com.ixderia.secureemail.model.JwsContactUtil;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.PhotoSaver;
import com.ixderia.secureemail.util.StringUtils;
import com.independentsoft.exchange.Attachment;
import com.independentsoft.exchange.AttachmentInfo;
import com.independentsoft.exchange.ConflictResolution;
import com.independentsoft.exchange.Contact;
import com.independentsoft.exchange.ExtendedProperty;
import com.independentsoft.exchange.FileAttachment;
import com.independentsoft.exchange.Folder;
import com.independentsoft.exchange.GetUserPhotoResponse;
import com.independentsoft.exchange.ItemChange;
import com.independentsoft.exchange.ItemId;
import com.independentsoft.exchange.Message;
import com.independentsoft.exchange.RequestServerVersion;
import com.independentsoft.exchange.Service;
import com.independentsoft.exchange.ServiceException;
import com.independentsoft.exchange.StandardFolder;
import com.independentsoft.exchange.SyncFoldersResponse;
import com.independentsoft.exchange.UserPhotoSizeType;

import java.io.IOException;

public class ExchangeController {
	/**
	 * Gets the message with specified ID.
	 */
	public static Message fetchMessage(Service service, String messageId) throws ServiceException {
		com.independentsoft.exchange.Message msg = null;
		// Tries each supported version in order. The two exact error texts send the loop to the
		// next version, and any other error is rethrown. setRequestServerVersion changes the
		// shared service, which keeps the last version tried. If every version gives one of those
		// two errors, or the list is empty, null is returned.
		for (RequestServerVersion serverVersion : ExchangeConfig.SUPPORTED_VERSIONS) {
			try {
				service.setRequestServerVersion(serverVersion);

				AppLogger.logDebug("MessageController", "Start downloading message");
				// No property set is passed here, unlike fetchContact.
				msg = service.getMessage(messageId);

				break;
			} catch (ServiceException e) {
				AppLogger.writeLog("getMessage", e.getMessage() + " " + serverVersion.name());
				if (e.getMessage().equals("The specified server version is invalid."))
					continue;
				if (e.getMessage().equals("The request failed schema validation."))
					continue;
				throw e; // rethrow it
			}
		}

		return msg;
	}

	public static Contact fetchContact(Service service, ItemId itemId) throws ServiceException {
		com.independentsoft.exchange.Contact msg = null;
		for (RequestServerVersion serverVersion : ExchangeConfig.SUPPORTED_VERSIONS) {
			try {
				service.setRequestServerVersion(serverVersion);
				// contactProperties includes the favorite extended property, so that value comes
				// back with the contact.
				msg = service.getContact(itemId, PropertySets.contactProperties);

				break;
			} catch (ServiceException e) {
				AppLogger.writeLog("getContact", e.getMessage() + " " + serverVersion.name());
				if (e.getMessage().equals("The specified server version is invalid."))
					continue;
				if (e.getMessage().equals("The request failed schema validation."))
					continue;
				throw e; // rethrow it
			}
		}

		return msg;
	}

	public static Folder fetchFolder(Service service, StandardFolder standardFolderType) throws ServiceException {
		Folder folder = null;
		for (RequestServerVersion serverVersion : ExchangeConfig.SUPPORTED_VERSIONS) {
			try {
				service.setRequestServerVersion(serverVersion);
				folder = service.getFolder(standardFolderType);

				break;
			} catch (ServiceException e) {
				AppLogger.writeLog("getFolder", e.getMessage() + " " + serverVersion.name());
				if (e.getMessage().equals("The specified server version is invalid."))
					continue;
				if (e.getMessage().equals("The request failed schema validation."))
					continue;
				throw e; // rethrow it
			}
		}

		return folder;
	}

	public static SyncFoldersResponse syncFolders(Service service, StandardFolder root, String syncState)
		throws ServiceException {
		SyncFoldersResponse resp = null;
		for (RequestServerVersion serverVersion : ExchangeConfig.SUPPORTED_VERSIONS) {
			try {
				service.setRequestServerVersion(serverVersion);
				// A null syncState asks for a full folder hierarchy sync from root; otherwise only
				// the changes since that state are returned.
				resp = syncState == null
					? service.syncFolders(root)
					: service.syncFolders(root, syncState);
				AppLogger.logDebug("syncFolders", "Server version " + serverVersion.name());
				break;
			} catch (ServiceException e) {
				AppLogger.writeLog("syncFolders", e.getMessage() + " " + serverVersion.name());
				if (e.getMessage().equals("The specified server version is invalid."))
					continue;
				if (e.getMessage().equals("The request failed schema validation."))
					continue;
				throw e; // rethrow it
			}
		}

		return resp;
	}

	public static String fetchUserPhoto(Service service, String email, String photoName,
										UserPhotoSizeType photoSize) {
		// Any exception, including a photo that is not found, is logged at debug level and gives
		// null. Null is also returned when the response has no bytes or the saver returns an empty
		// path. This call does not use the version retry loop.
		try {
			GetUserPhotoResponse resp = service.getUserPhoto(email, photoSize);
			if (resp != null && resp.getPictureData() != null && resp.getPictureData().length > 0) {
				String path = PhotoSaver.saveBitmap(SecureEmailApplication.getInstance(),
					resp.getPictureData(), photoName);
				if (!StringUtils.isNullOrEmpty(path)) {
					return path;
				}
			}
		} catch (Exception e) {
			AppLogger.logDebug("ContactsQueryHelper", "Photo not found for " + email);
			return null;
		}

		return null;
	}

	public static String downloadContactPhoto(Service service, Contact contact, String contactName)
		throws ServiceException {
		String photoUri = null;

		// Takes the first attachment whose content type is exactly "image/jpeg" and that comes
		// back as a FileAttachment, saves it under contactName and returns that URI; with no such
		// attachment, it returns null.
		for (AttachmentInfo info : contact.getAttachments()) {
			if (!"image/jpeg".equals(info.getContentType()))
				continue;

			Attachment a = service.getAttachment(info);
			if (a instanceof FileAttachment) {
				FileAttachment fileAttachment = (FileAttachment) a;
				String uri = PhotoSaver.saveBitmap(SecureEmailApplication.getInstance(),
					fileAttachment.getContent(), contactName);

				photoUri = uri;
				break;
			}
		}

		return photoUri;
	}

	public static void replaceContactPhoto(Service service, Contact contact, String photoUri)
		throws ServiceException, IOException {
		// Every JPEG attachment is deleted before the upload, so an empty photoUri removes the
		// photo without adding a new one.
		for (AttachmentInfo info : contact.getAttachments()) {
			if (!"image/jpeg".equals(info.getContentType()))
				continue;

			service.deleteAttachment(info);
		}

		uploadContactPhoto(service, contact.getItemId().getId(), photoUri);
	}

	public static void uploadContactPhoto(Service service, String itemId, String photoUri)
		throws ServiceException, IOException {
		if (!StringUtils.isNullOrEmpty(photoUri)) {
			// The local file path comes from the URI's path part. The attachment is named after
			// the item id and flagged as the contact photo.
			FileAttachment a = new FileAttachment(Uri.parse(photoUri).getPath(), itemId + ".jpg", "image/jpeg");
			a.setContactPhoto(true);
			service.createAttachment(a, itemId);
		}
	}

	public static void createContact(Service service, Account account, JwsContactInfo contactInfo)
		throws ServiceException, IOException, RemoteException, OperationApplicationException {
		Contact contact = contactInfo.buildEwsContact();

		ItemId itemId = service.createItem(contact);

		if (!StringUtils.isNullOrEmpty(contactInfo.photoUri)) {
			uploadContactPhoto(service, itemId.getId(), contactInfo.photoUri);
		}

		// The contact is re-fetched after the photo upload so the stored copy carries
		// server-assigned fields and the new attachment. It is saved under the local sync id from
		// contactInfo.
		contact = fetchContact(service, itemId);

		ContactStore.updateExchangeContact(service, account, contactInfo.getSyncId(), contact,
			MessageState.SYNCED);
	}

	/**
	 * Save new values of existing Contact (with synchronization id in <code>oldInfo</code>) to database and to exchange server.
	 */
	public static void updateContact(Service service, Account account, JwsContactInfo oldInfo, JwsContactInfo newInfo)
		throws ServiceException, IOException, RemoteException, OperationApplicationException {
		ItemId itemId = new ItemId(oldInfo.getSyncId());
		ItemChange itemChange = JwsContactUtil.getItemChange(oldInfo, newInfo);
		// The server update is sent only when the diff has something to delete, set or append. The
		// returned id then replaces the one built from the sync id, and the later fetches use it.
		if (itemChange.getPropertiesToDelete().size() > 0
			|| itemChange.getPropertiesToSet().size() > 0
			|| itemChange.getPropertiesToAppend().size() > 0) {
			itemId = service.updateItem(itemChange, ConflictResolution.ALWAYS_OVERWRITE);
		}
		// On a photo change, the old local file is deleted first and then the server photo is
		// replaced; an empty new photoUri leaves the contact with no photo.
		if (!StringUtils.areEqual(newInfo.photoUri, oldInfo.photoUri)) {
			if (!StringUtils.isNullOrEmpty(oldInfo.photoUri)) {
				FileUtil.deleteUriFile(oldInfo.photoUri);
			}
			Contact contact = ExchangeController.fetchContact(service, itemId);
			ExchangeController.replaceContactPhoto(service, contact, newInfo.photoUri);
		}

		// update database
		Contact updatedContact = ExchangeController.fetchContact(service, itemId);
		// The row is keyed by oldInfo's sync id, the same key the update started from.
		ContactStore.updateExchangeContact(service, account, oldInfo.getSyncId(), updatedContact,
			MessageState.SYNCED);
	}

	public static void setFavorite(Service service, JwsContactInfo contactInfo, boolean isFavorite)
		throws ServiceException {
		ItemId itemId = new ItemId(contactInfo.getSyncId());

		// The favorite flag is stored as the string "true" or "false" and overwrites the server
		// value on conflict.
		ExtendedProperty prop = new ExtendedProperty(PropertySets.FavoriteProperty.favoriteName,
			String.valueOf(isFavorite));
		ItemChange change = new ItemChange(itemId, prop);

		service.updateItem(change, ConflictResolution.ALWAYS_OVERWRITE);
	}

	public static ItemId setConversationSubject(Service service, ItemId itemId, String subject)
		throws ServiceException {
		// Stores subject in the same conversationidsubject property that messageProperties
		// requests, overwrites on conflict, and returns the id that updateItem reports.
		ExtendedProperty property = new ExtendedProperty(PropertySets.ConversationSubjectProperty.conversationSubjectName,
			subject);
		ItemChange itemChange = new ItemChange(itemId, property);
		return service.updateItem(itemChange, ConflictResolution.ALWAYS_OVERWRITE);
	}
}
