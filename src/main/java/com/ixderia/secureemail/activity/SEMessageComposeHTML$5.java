/*
 * Handles taps on an attachment entry in the compose screen: the main action opens it, and the
 * icon action removes it.
 */
package com.ixderia.secureemail.activity;

import android.content.Context;

import com.ixderia.secureemail.model.Attachment;
import com.ixderia.secureemail.util.PermissionUtils;
import com.ixderia.secureemail.view.AttachmentView;

import java.util.List;

class SEMessageComposeHTML$5 implements AttachmentView.AttachmentViewListener {
    final /* synthetic */ SEMessageComposeHTML this$0;

    SEMessageComposeHTML$5(SEMessageComposeHTML sEMessageComposeHTML) {
        this.this$0 = sEMessageComposeHTML;
    }

    @Override
    public void onMainAction(AttachmentView view) {
        // The tag is stored on the activity first because openAttachment takes no argument and the
        // permission path returns before opening.
        this.this$0.mAttachment = (Attachment) view.getTag();
        List<String> ungrantedPermission = PermissionUtils.getUngrantedPermissions((Context) this.this$0, new String[]{"android.permission.READ_EXTERNAL_STORAGE"});
        // Opens at once unless the entry is of type File and READ_EXTERNAL_STORAGE is still
        // ungranted. Other attachment types never request the permission.
        if (!view.getAttachmentType().equals(AttachmentView.AttachmentType.File) || ungrantedPermission.isEmpty()) {
            this.this$0.openAttachment();
            return;
        }
        // Records FILE_OPEN as the pending action before asking for permissions, so the activity
        // knows what to resume once they are granted.
        this.this$0.mUserPermissionAction = SEMessageComposeHTML.UserPermissionAction.FILE_OPEN;
        PermissionUtils.requestPermissions(this.this$0, ungrantedPermission);
    }

    @Override
    public void onIconAction(AttachmentView view) {
        // Removing an attachment changes the message, so the draft is marked as needing a save.
        this.this$0.mAttachments.removeView(view);
        this.this$0.mDraftNeedsSaving = true;
    }
}
