/*
 * Helps with files attached to messages. openFile launches a viewer for a local path, and asks the
 * user for a broad type when no concrete MIME type is known. createAttachment turns a picked Uri
 * into a NEW Attachment. It takes name and size from the file system first, then from the content
 * provider, then from the Uri itself.
 */
package com.ixderia.secureemail.util;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.database.SystemFolders;
import com.ixderia.secureemail.model.Attachment;

import java.io.File;

public class AttachmentUtils {

    public static void openFile(Context context, String path, String mimetype) {
        File file = new File(path);

        // An empty type is guessed from the file name's extension before deciding whether the user
        // must choose.
        if (StringUtils.isNullOrEmpty(mimetype)) {
            mimetype = MimeTypes.getMimeType(file.getName());
        }

        // A missing or wildcard type cannot select a viewer, so the user picks text, audio, video
        // or image, and FileOpenListener receives that choice along with the file.
        if (StringUtils.isNullOrEmpty(mimetype) || StringUtils.areEqual(mimetype, "*/*")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.dialog_select_type);
            builder.setItems(new CharSequence[]
                    {context.getString(R.string.dialog_type_text), context.getString(R.string.dialog_type_audio),
                     context.getString(R.string.dialog_type_video), context.getString(R.string.dialog_type_image)
                    }, new FileOpenListener(file, context));
            builder.show();
            return;
        }

        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setAction(Intent.ACTION_VIEW);

            Uri path1 = Uri.fromFile(file);
            intent.setDataAndType(path1, mimetype);
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            AppLogger.logError(e);
            Toast.makeText(context, R.string.no_handler_for_this_type_of_file, Toast.LENGTH_SHORT).show();
        }

    }


    public static Attachment createAttachment(Context context, Uri uri, String mimeType) {
        String fileName = null;
        // Stays -1 when neither the file nor the provider reports a size.
        long fileSize = -1;

        String filePath;
        ContentResolver contentResolver = context.getContentResolver();

        // A readable file path gives the exact length and name; otherwise the content provider's
        // metadata is queried.
        filePath = resolveFilePath(context, uri);
        if (!StringUtils.isNullOrEmpty(filePath)) {
            File file = new File(filePath);
            fileSize = file.length();
            fileName = file.getName();
        }
        else {
            // Column order here fixes the cursor indexes: 0 is the display name and 1 is the size.
            String[] projection = { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE };
            Cursor cursor = contentResolver.query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    fileName = cursor.getString(0);
                    fileSize = cursor.getLong(1);
                }
                cursor.close();
            }
        }


        if (StringUtils.isNullOrEmpty(fileName)) {
            fileName = uri.getLastPathSegment();
        }

        if (mimeType == null || mimeType.indexOf('*') != -1) {
            mimeType = contentResolver.getType(uri);
        }
        if (mimeType == null) {
            mimeType = MimeTypes.getMimeType(fileName);
        }

        Attachment attachment = new Attachment();
        attachment.uri = uri;
        attachment.contentType = mimeType;
        attachment.name = fileName;
        attachment.size = fileSize;
        attachment.state = SystemFolders.MessageState.NEW.name();

        return attachment;
    }

    private static String resolveFilePath(Context context, Uri uri) {
        String schemePrefix = "file://";
        if (uri.toString().startsWith(schemePrefix)) {
            return uri.getPath();
        }
        else {
            return FilePathUtils.getFilePath(context, uri);
        }
    }

}
