/*
 * Runs the avatar flow for an activity. showAvatarPicker opens a dialog, and its camera, gallery
 * or remove choice first checks runtime permissions, saving the choice in pendingAction so
 * onRequestPermissionsResult can resume it after a grant. Camera results (request 1) and gallery
 * results (request 2) return through onActivityResult and go to the Crop library as a square of at
 * most 432 pixels. The crop result starts an ExifRotationTask, which hands the file to the
 * listener and calls reset. The controller registers as the activity's result listener on
 * construction and unregisters in reset or after a removal.
 */
package com.ixderia.secureemail.account;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixderia.secureemail.constant.DialogType;
import com.ixderia.secureemail.fragment.dialog.SelectAvatarPickerDialog;
import com.ixderia.secureemail.oldcode.Account;
import com.ixderia.secureemail.oldcode.activity.BaseActivity;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.FileUtil;
import com.ixderia.secureemail.util.PermissionUtils;
import com.ixderia.secureemail.util.PhotoSaver;
import com.ixderia.secureemail.util.StringUtils;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.List;

public class AvatarController implements SelectAvatarPickerDialog.OnAvatarPickerSelectedListener, BaseActivity.OnActivityResultListener, BaseActivity.OnPermissionResultListener {

    /**
     * Crop destination, set in cropImage and read by processCroppedImage once Crop.REQUEST_CROP
     * returns.
     */
    private File croppedFile;
    /**
     * Temporary camera output, which reset deletes.
     */
    private File cameraFile;
    private String email;

    /**
     * Read only to tell the dialog whether an avatar is present.
     */
    private String photoUri;
    private final BaseActivity activity;
    /**
     * Null until a dialog choice is made, and read when the permission result arrives.
     */
    private AvatarAction pendingAction;
    /**
     * Package-private so ExifRotationTask can deliver the final file.
     */
    AvatarListener listener;

    enum AvatarAction {
        MAKE_PHOTO, SELECT_PHOTO_FROM_GALLERY, REMOVE_PHOTO
    }

    public AvatarController(BaseActivity activity, Account account, AvatarListener listener){
        activity.setActivityResultListener(this);
        this.activity = activity;
        this.listener = listener;
        this.photoUri = account.getPhotoUri();
        this.email = account.getEmail();
    }

    public AvatarController(BaseActivity activity, String email, String photoUri, AvatarListener listener){
        activity.setActivityResultListener(this);
        this.activity = activity;
        this.listener = listener;
        this.email = email;
        this.photoUri = photoUri;
    }

    public void showAvatarPicker() {
        DevicePolicyManager mDPM = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        SelectAvatarPickerDialog dialog = new SelectAvatarPickerDialog();
        // getCameraDisabled(null) checks every active device admin, so the camera option is
        // enabled only when no policy disables the camera.
        dialog.setCameraEnabled(!mDPM.getCameraDisabled(null));
        if (!StringUtils.isNullOrEmpty(this.photoUri)) {
            dialog.setAvatarPresent(true);
        } else {
            dialog.setAvatarPresent(false);
        }
        dialog.setListener(this);
        activity.showDialog(dialog, DialogType.CHOOSE_AVATAR_PICKER.name());
    }

    @Override
    public void onSelectFromGallery() {
        pendingAction = AvatarAction.SELECT_PHOTO_FROM_GALLERY;
        // Only the missing permissions are requested, and the permission listener is set only in
        // that case.
        List<String> ungranted = PermissionUtils.getUngrantedPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
        if (!ungranted.isEmpty()) {
            PermissionUtils.requestPermissions(activity, ungranted);
            activity.setPermissionResultListener(this);
        } else {
            pickFromGallery();
        }
    }

    private void pickFromGallery() {
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");

        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(getIntent, "Select Image");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

        // Request code 2 marks gallery results in onActivityResult, while the camera uses 1.
        activity.startActivityForResult(chooserIntent, 2);
    }

    @Override
    public void onMakePhoto() {
        pendingAction = AvatarAction.MAKE_PHOTO;
        List<String> ungranted = PermissionUtils.getUngrantedPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
        if (!ungranted.isEmpty()) {
            PermissionUtils.requestPermissions(activity, ungranted);
            activity.setPermissionResultListener(this);
        } else {
            takePhoto();
        }
    }

    private void takePhoto() {
        cameraFile = FileUtil.getTempFile("photo" + ".jpg");
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image into cameraFile, so onActivityResult crops from that
        // file and does not read the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        activity.startActivityForResult(intent, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Cleared first so the listener handles one result per request. A non-empty denial message
        // means something was refused: a toast is shown and the pending action is dropped.
        activity.setPermissionResultListener(null);
        String s = PermissionUtils.buildDeniedMessage(activity, permissions, grantResults);
        if (StringUtils.isNullOrEmpty(s)) {
            switch (pendingAction) {
                case MAKE_PHOTO:
                    takePhoto();
                    break;
                case SELECT_PHOTO_FROM_GALLERY:
                    pickFromGallery();
                    break;
                case REMOVE_PHOTO:
                    listener.onAvatarRemoved();
                    activity.setActivityResultListener(null);
                    break;
            }
        } else {
            activity.showLongToast(s);
        }
    }

    @Override
    public void removeAvatar() {
        pendingAction = AvatarAction.REMOVE_PHOTO;
        List<String> ungranted = PermissionUtils.getUngrantedPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
        if (!ungranted.isEmpty()) {
            PermissionUtils.requestPermissions(activity, ungranted);
            activity.setPermissionResultListener(this);
        } else {
            listener.onAvatarRemoved();
            activity.setActivityResultListener(null);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed camera, gallery or crop result ends the flow, since reset deletes
        // the camera file and unregisters the listener. Unknown request codes fall through to
        // false so the activity can handle them.
        if (resultCode != Activity.RESULT_OK && (requestCode == 1 || requestCode == 2 || requestCode == Crop.REQUEST_CROP)) {
            reset();
            return true;
        }

        switch (requestCode) {
            case 1:
                cropImage(Uri.fromFile(cameraFile));
                return true;

            case 2:
                cropImage(data.getData());
                return true;

            case Crop.REQUEST_CROP:
                processCroppedImage();
                return true;
        }

        return false;
    }

    public void cropImage(Uri source) {
        try {
            if(StringUtils.isNullOrEmpty(email))
                email = String.valueOf(System.currentTimeMillis());
            // The file name is the email, or the current time in milliseconds when there is none,
            // then an underscore, then the source's last path segment. The timestamp also replaces
            // the empty email field for later calls.
            croppedFile = PhotoSaver.getPhotoFile(activity, email + "_" + source.getLastPathSegment());
            Crop.of(source, Uri.fromFile(croppedFile)).asSquare().withMaxSize(432, 432).start(activity);
        } catch (Exception e) {
            AppLogger.logError(e);
            reset();
        }
    }

    private void processCroppedImage() {
        new ExifRotationTask(this).execute(croppedFile);
    }

    /**
     * Deletes only the camera file and leaves croppedFile for the listener to use.
     */
    final void reset() {
        if (cameraFile != null) {
            FileUtil.deleteRecursively(cameraFile);
            cameraFile = null;
        }
        activity.setActivityResultListener(null);
    }

    public interface AvatarListener {
        void onNewAvatar(File avatar);

        void onAvatarRemoved();
    }
}
