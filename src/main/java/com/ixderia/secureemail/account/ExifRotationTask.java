/*
 * Runs on a background thread to undo an EXIF rotation in the cropped avatar, then on the main
 * thread hands the file to the controller's listener and resets the controller. fixOrientation
 * reads the orientation tag and rewrites the file upright through rotateImage for 90, 180 or 270
 * degrees. Any other value, or an IOException, leaves the file as is. The listener receives the
 * same path whether or not the file was rewritten.
 */
package com.ixderia.secureemail.account;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class ExifRotationTask extends AsyncTask {
    final AvatarController controller;

    ExifRotationTask(AvatarController controller) {
        this.controller = controller;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fixOrientation((File) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((File) result);
    }

    protected File fixOrientation(File... params) {
        try {
            String filePath = params[0].getPath();

            ExifInterface exifInterface = new ExifInterface(filePath);
            // The default of 0 makes a missing tag fall through the switch unchanged, and flipped
            // orientations are also left alone.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            switch (orientation){
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotateImage(params[0], 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotateImage(params[0], 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateImage(params[0], 270);
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return params[0];
    }

    protected void deliverResult(File file) {
        controller.listener.onNewAvatar(file);
        controller.reset();
    }

    private void rotateImage(File src, int degree) {
        Bitmap bmp = BitmapFactory.decodeFile(src.getPath());
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Rotating the whole bitmap swaps width and height for 90 and 270 degrees, and filter true
        // smooths the resampled pixels.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        File tmp = new File(src.getPath() + ".tmp");
        try {
            // Written as JPEG at quality 90 to a temporary file that then replaces the original.
            // The compressed output carries no EXIF orientation, so the image is not turned
            // again when shown.
            FileOutputStream fos = new FileOutputStream(tmp);
            boolean written = rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
            rotatedBitmap.recycle();
            if (!written || !tmp.renameTo(src)) {
                throw new IOException("Could not replace " + src.getPath());
            }
        } catch (IOException e) {
            tmp.delete();
            e.printStackTrace();
        }
    }
}
