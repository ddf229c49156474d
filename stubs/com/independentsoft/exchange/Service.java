// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * Client of one mailbox, named by EWS URL and user. Every request works on the shared store; the
 * mailbox is made at the first request with that password, a later other password is
 * "Unauthorized".
 */
public class Service {
    private final String url;
    private final String username;
    private final String password;
    /**
     * These four settings are kept but never read, because no HTTP request is made: server
     * version, gzip and the timeouts change nothing here, unlike the library, which applies them
     * to its calls to the server at the URL.
     */
    private RequestServerVersion requestServerVersion;
    private boolean acceptGzipEncoding;
    private int connectTimeout;
    private int readTimeout;

    private interface Request<T> {
        T run(Box box) throws ServiceException;
    }

    public Service(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    /** Runs a request on the mailbox; a changing request saves it, or drops a half-made change. */
    private <T> T call(boolean change, Request<T> request) throws ServiceException {
        // Each request is served from local files under one JVM-wide lock instead of going to a
        // server, so requests from all Service objects in this process run one at a time.
        synchronized (Store.LOCK) {
            Box box = Store.open(url, username, password);
            try {
                T result = request.run(box);
                if (change) {
                    Store.save(box);
                }
                return result;
            } catch (ServiceException | RuntimeException e) {
                if (change) {
                    Store.discard(box);
                }
                throw e;
            }
        }
    }

    public void setRequestServerVersion(RequestServerVersion requestServerVersion) {
        this.requestServerVersion = requestServerVersion;
    }

    public void setAcceptGzipEncoding(boolean acceptGzipEncoding) {
        this.acceptGzipEncoding = acceptGzipEncoding;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    // Folders

    public Folder getFolder(final StandardFolder standardFolder) throws ServiceException {
        return call(false, box -> Store.copy(box.folder(box.role(standardFolder)).folder));
    }

    public Folder getFolder(final String folderId) throws ServiceException {
        return call(false, box -> Store.copy(box.folder(folderId).folder));
    }

    public FolderId createFolder(final Folder folder, final StandardFolder parent) throws ServiceException {
        return call(true, box -> box.createFolder(folder, parent));
    }

    public Response deleteFolder(final FolderId folderId) throws ServiceException {
        return call(true, box -> {
            box.deleteFolder(folderId.id);
            return new Response();
        });
    }

    public SyncFoldersResponse syncFolders(StandardFolder root) throws ServiceException {
        return syncFolders(root, null);
    }

    public SyncFoldersResponse syncFolders(final StandardFolder root, final String syncState) throws ServiceException {
        return call(false, box -> box.syncFolders(root, syncState));
    }

    // Items

    public ItemId createItem(Message message) throws ServiceException {
        return createItem(message, StandardFolder.DRAFTS);
    }

    public ItemId createItem(final Message message, final StandardFolder folder) throws ServiceException {
        return call(true, box -> box.createMessage(message, box.role(folder)));
    }

    public ItemId createItem(final Message message, final FolderId folderId) throws ServiceException {
        return call(true, box -> box.createMessage(message, folderId.id));
    }

    public ItemId createItem(final Contact contact) throws ServiceException {
        return call(true, box -> box.createContact(contact));
    }

    public Item getItem(final String itemId) throws ServiceException {
        return call(false, box -> box.out(box.rec(itemId)));
    }

    public Message getMessage(ItemId itemId) throws ServiceException {
        return getMessage(itemId.id);
    }

    public Message getMessage(String itemId) throws ServiceException {
        Item item = getItem(itemId);
        if (!(item instanceof Message)) {
            throw Box.notFound();
        }
        return (Message) item;
    }

    public Contact getContact(ItemId itemId) throws ServiceException {
        Item item = getItem(itemId.id);
        if (!(item instanceof Contact)) {
            throw Box.notFound();
        }
        return (Contact) item;
    }

    public Contact getContact(ItemId itemId, List<PropertyPath> properties) throws ServiceException {
        // The property list is ignored and every stored property comes back, unlike the library,
        // which asks the server only for the listed properties.
        return getContact(itemId);
    }

    public FindItemResponse findItem(FolderId folderId) throws ServiceException {
        return findItem(folderId, null, null);
    }

    public FindItemResponse findItem(final FolderId folderId, List<PropertyPath> properties,
                                     final IsGreaterThan restriction) throws ServiceException {
        // The properties list is not passed on, so found items carry all their stored values
        // whatever paths are asked for.
        return call(false, box -> box.find(folderId.id, restriction));
    }

    public SyncItemsResponse syncItems(final FolderId folderId, ItemShape shape, final String syncState,
                                       int maxChanges) throws ServiceException {
        // The shape and maxChanges arguments are not passed on, so maxChanges does not limit this
        // response, while EWS returns at most that many changes per call.
        return call(false, box -> box.syncItems(folderId.id, syncState, null));
    }

    /** Items in ignore (ItemIds or Items) are not reported as created. */
    public SyncItemsResponse syncItems(final FolderId folderId, final String syncState, final List<?> ignore)
            throws ServiceException {
        return call(false, box -> box.syncItems(folderId.id, syncState, ignore));
    }

    public ItemId updateItem(ItemChange change) throws ServiceException {
        return updateItem(change, ConflictResolution.ALWAYS_OVERWRITE);
    }

    public ItemId updateItem(final ItemChange change, ConflictResolution conflictResolution) throws ServiceException {
        // The conflictResolution argument is not passed on to the update.
        return call(true, box -> box.update(change.itemId, change.propertiesToSet, change.propertiesToAppend,
                change.propertiesToDelete));
    }

    public ItemId updateItem(ItemId itemId, Property property) throws ServiceException {
        return updateItem(itemId, Collections.singletonList(property));
    }

    /** Several properties with the same list path (e.g. recipients) give all their values. */
    public ItemId updateItem(final ItemId itemId, final List<Property> properties) throws ServiceException {
        return call(true, box -> box.update(itemId, properties, Collections.<Property>emptyList(),
                Collections.<PropertyPath>emptyList()));
    }

    /** Applies every change whose item exists, then reports a missing one. */
    public void updateItem(final List<ItemChange> changes, ConflictResolution conflictResolution)
            throws ServiceException {
        call(true, box -> {
            ServiceException missing = null;
            for (ItemChange change : changes) {
                try {
                    box.update(change.itemId, change.propertiesToSet, change.propertiesToAppend,
                            change.propertiesToDelete);
                } catch (ServiceException e) {
                    missing = e;
                }
            }
            return finish(box, missing);
        });
    }

    private static Void finish(Box box, ServiceException failure) throws ServiceException {
        if (failure != null) {
            Store.save(box);
            throw failure;
        }
        return null;
    }

    public ItemInfoResponse moveItem(final ItemId itemId, final FolderId folderId) throws ServiceException {
        return call(true, box -> {
            Box.Rec rec = box.move(box.rec(itemId.id), folderId.id);
            return new ItemInfoResponse(Collections.singletonList(box.out(rec)), ResponseClass.SUCCESS);
        });
    }

    public void deleteItem(ItemId itemId) throws ServiceException {
        deleteItem(itemId, DeleteType.HARD_DELETE);
    }

    public void deleteItem(ItemId itemId, DeleteType deleteType) throws ServiceException {
        deleteItem(Collections.singletonList(itemId), deleteType);
    }

    public void deleteItem(List<ItemId> itemIds) throws ServiceException {
        deleteItem(itemIds, DeleteType.HARD_DELETE);
    }

    /** Deletes every item that exists, then reports a missing one. */
    public void deleteItem(final List<ItemId> itemIds, final DeleteType deleteType) throws ServiceException {
        call(true, box -> {
            ServiceException missing = null;
            for (ItemId itemId : itemIds) {
                try {
                    box.delete(itemId.id, deleteType);
                } catch (ServiceException e) {
                    missing = e;
                }
            }
            return finish(box, missing);
        });
    }

    /** Moves a saved message to Sent Items and delivers it to the recipients' mailboxes of this store. */
    public ItemInfoResponse send(final ItemId itemId) throws ServiceException {
        return call(true, box -> box.send(itemId));
    }

    // Attachments

    public CreateAttachmentResponse createAttachment(FileAttachment attachment, ItemId parentId)
            throws ServiceException {
        return createAttachment(attachment, parentId.id);
    }

    public CreateAttachmentResponse createAttachment(final FileAttachment attachment, final String parentId)
            throws ServiceException {
        return call(true, box -> box.attach(attachment, parentId));
    }

    public Attachment getAttachment(AttachmentInfo info) throws ServiceException {
        return getAttachment(info.id);
    }

    public Attachment getAttachment(final String attachmentId) throws ServiceException {
        return call(false, box -> box.getAttachment(attachmentId));
    }

    public void deleteAttachment(final AttachmentInfo info) throws ServiceException {
        call(true, box -> {
            box.deleteAttachment(info.id);
            return null;
        });
    }

    // Categories, rules, photos

    public CategoryList getCategoryList() throws ServiceException {
        return call(false, box -> box.categoryList());
    }

    public void updateCategoryList(final CategoryList list) throws ServiceException {
        call(true, box -> {
            box.updateCategories(list);
            return null;
        });
    }

    public GetRulesResponse getRules() throws ServiceException {
        return call(false, box -> box.rules());
    }

    public Response createRule(final Rule rule) throws ServiceException {
        return call(true, box -> {
            box.createRule(rule);
            return new Response();
        });
    }

    public Response updateRule(final List<Rule> rules) throws ServiceException {
        return call(true, box -> {
            box.updateRules(rules);
            return new Response();
        });
    }

    public Response deleteRule(final List<String> ruleIds) throws ServiceException {
        return call(true, box -> {
            box.deleteRules(ruleIds);
            return new Response();
        });
    }

    /** Picture of the store's mailbox with that address; no picture gives null data. */
    public GetUserPhotoResponse getUserPhoto(final String email, UserPhotoSizeType size) throws ServiceException {
        // The size argument is ignored; the stored picture file comes back byte for byte, whatever
        // size is asked for.
        return call(false, box -> new GetUserPhotoResponse(Store.userPhoto(box, email)));
    }

    // Streaming notifications

    public Subscription subscribe(final Subscription subscription) throws ServiceException {
        return call(false, box -> {
            Subscription result = new Subscription();
            result.subscriptionId = Store.subscribe(box, subscription);
            return result;
        });
    }

    public InputStream getStreamingEvents(final String subscriptionId, final int timeoutMinutes)
            throws ServiceException {
        return call(false, box -> Store.events(box, subscriptionId, timeoutMinutes));
    }
}
