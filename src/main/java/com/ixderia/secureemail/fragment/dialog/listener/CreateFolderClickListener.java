/*
 * Callback that receives the folder name entered when creating a folder.
 */
package com.ixderia.secureemail.fragment.dialog.listener;

public interface CreateFolderClickListener {
    void onAddFolder(String folderName);
}
