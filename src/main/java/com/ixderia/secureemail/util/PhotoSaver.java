/*
 * Stores a sender's photo as a JPEG in the app's private files directory and returns its file URI
 * string. saveBitmap decodes the bytes, gets an empty file from getPhotoFile, then compresses the
 * bitmap into it at quality 90.
 */
package com.ixderia.secureemail.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoSaver {
	
	public static String saveBitmap(final Context context, byte[] resourceData, String senderAddress) {
		
		String savedPhotoUri = null;
		
		try {
			Bitmap bitmap = BitmapFactory.decodeByteArray(resourceData, 0, resourceData.length);
			// Bytes that BitmapFactory cannot decode give null and no file is made.
			if (bitmap == null) return null;
			File savedPhotoFile = getPhotoFile(context, senderAddress);
			BufferedOutputStream out;
			out = new BufferedOutputStream(new FileOutputStream(savedPhotoFile));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			savedPhotoUri = savedPhotoFile.toURI().toString();	
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return savedPhotoUri;
	}
	
	public static File getPhotoFile(Context context, String senderAddress) throws IOException {
		File storageDirectory = new File(context.getFilesDir(), "photocontacts");
		storageDirectory.mkdirs();
		File fileToResolve = new File(storageDirectory, FileUtil.sanitizeFileName(senderAddress));
		// An existing photo for the same sender is deleted so the new one replaces it.
		if(fileToResolve.exists())
			fileToResolve.delete();
		fileToResolve.createNewFile();
		return fileToResolve;
	}

}
