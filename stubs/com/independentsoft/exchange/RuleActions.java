// Stands in for the Exchange Web Services client library; here backed by a local store (see Store).
package com.independentsoft.exchange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RuleActions implements Serializable {
    private static final long serialVersionUID = 1L;

    final ArrayList<String> assignCategories = new ArrayList<>();
    final ArrayList<Mailbox> forwardToRecipients = new ArrayList<>();
    final ArrayList<Mailbox> redirectToRecipients = new ArrayList<>();
    FolderId moveToFolder;
    FolderId copyToFolder;
    boolean delete;
    boolean permanentDelete;
    boolean markAsRead;

    public RuleActions() {
    }

    public List<String> getAssignCategories() {
        return assignCategories;
    }

    public List<Mailbox> getForwardToRecipients() {
        return forwardToRecipients;
    }

    public List<Mailbox> getRedirectToRecipients() {
        return redirectToRecipients;
    }

    public FolderId getMoveToFolder() {
        return moveToFolder;
    }

    public void setMoveToFolder(FolderId moveToFolder) {
        this.moveToFolder = moveToFolder;
    }

    public FolderId getCopyToFolder() {
        return copyToFolder;
    }

    public void setCopyToFolder(FolderId copyToFolder) {
        this.copyToFolder = copyToFolder;
    }

    public boolean getDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean getPermanentDelete() {
        return permanentDelete;
    }

    public void setPermanentDelete(boolean permanentDelete) {
        this.permanentDelete = permanentDelete;
    }

    public boolean getMarkAsRead() {
        return markAsRead;
    }

    public void setMarkAsRead(boolean markAsRead) {
        this.markAsRead = markAsRead;
    }
}
