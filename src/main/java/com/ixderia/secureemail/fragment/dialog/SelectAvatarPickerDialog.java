/*
 * Offers avatar actions (pick from the gallery, take a photo, delete) and forwards the tapped one
 * to a listener. The caller sets the listener and the two flags through the setters before showing
 * the fragment. When neither the camera nor an existing avatar applies, the gallery is the only
 * choice, so onCreate calls it directly and dismisses without showing a list. Which items appear
 * depends on the flags, so onClick maps each position back to its action using the same flags.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import com.ixderia.secureemail.R;

import java.util.ArrayList;

public class SelectAvatarPickerDialog extends DialogFragment implements DialogInterface.OnClickListener
{
    /**
     * These three values are held only by this instance and are not saved in arguments, so a
     * fragment recreated by the system starts with null and false.
     */
    private OnAvatarPickerSelectedListener mListener;
    private boolean mCameraEnabled;
    private boolean mAvatarPresent;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With both flags false the list would hold only the gallery item, so that action runs at
        // once.
        if (!mCameraEnabled && !mAvatarPresent)
        {
            if (mListener != null)
            {
                mListener.onSelectFromGallery();
            }
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.select_avatar_title);
        // Items are always added in the order gallery, photo, delete, and onClick relies on this
        // order to decode the position.
        ArrayList<String> items = new ArrayList<String>();
        items.add(getString(R.string.get_from_gallery));
        if (mCameraEnabled)
        {
            items.add(getString(R.string.make_a_photo));
        }
        if (mAvatarPresent)
        {
            items.add(getString(R.string.delete_action));
        }

        String[] itemsArray = items.toArray(new String[items.size()]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getContext(), android.R.layout.simple_list_item_1, itemsArray);

        builder.setAdapter(adapter, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (mListener != null)
        {
            switch (which)
            {
                // Position 0 is always the gallery because it is added first, whatever the flags.
                case 0:
                    mListener.onSelectFromGallery();
                    break;
                case 1:
                    // Position 1 is the photo item only when the camera is enabled; with the
                    // camera off and an avatar present the list is [gallery, delete], so 1 means
                    // delete.
                    if (mCameraEnabled)
                    {
                        mListener.onMakePhoto();
                    }
                    else
                    {
                        mListener.removeAvatar();
                    }
                    break;
                // Position 2 exists only when both flags are true, giving [gallery, photo,
                // delete].
                case 2:
                    mListener.removeAvatar();
                    break;

                default:
                    break;
            }
        }
        // The dialog closes after any tap, even when no listener is set.
        dismiss();
    }

    public void setListener(OnAvatarPickerSelectedListener listener)
    {
        mListener = listener;
    }

    public void setCameraEnabled(boolean enabled)
    {
        mCameraEnabled = enabled;
    }

    public void setAvatarPresent(boolean enabled)
    {
        mAvatarPresent = enabled;
    }

    public interface OnAvatarPickerSelectedListener
    {
        public void onSelectFromGallery();

        public void onMakePhoto();

        public void removeAvatar();
    }

}
