/*
 * Opens a file in an outside viewer when a dialog item is clicked: the item index picks the MIME
 * type of a view intent, and when no app handles it the error is logged and a toast is shown.
 */
package com.ixderia.secureemail.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.ixderia.secureemail.R;

import java.io.File;

final class FileOpenListener implements DialogInterface.OnClickListener {
	
	final File file;
	final Context context;
	
	FileOpenListener(File file, Context context) {
		this.file = file;
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
        String type = "*/*";
        // Index 0 to 3 picks text, audio, video or image; any other index keeps the wildcard type.
        switch(which) {
	        case 0: type = "text/plain"; break;
	        case 1: type = "audio/*"; break;
	        case 2: type = "video/*"; break;
	        case 3: type = "image/*"; break;
        }
        
        Intent openIntent = new Intent();
        // Starting an activity from a context that is not an activity needs this flag.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openIntent.setAction(Intent.ACTION_VIEW);
        openIntent.setDataAndType(Uri.fromFile(file), type);
        try {
            context.startActivity(openIntent);
        } catch (ActivityNotFoundException e) {
            AppLogger.logError(e);
            Toast.makeText(context, R.string.no_handler_for_this_type_of_file, Toast.LENGTH_SHORT).show();
        }
	}

}
