package com.ixderia.secureemail.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;

import com.ixderia.secureemail.R;

/**
 * Error display helpers: field errors and error dialogs.
 */
public class DialogUtil {

    /**
     * Shows the error on the field's TextInputLayout when it has one, else on the field itself. A
     * null error clears it.
     */
    public static void setFieldError(EditText field, String error) {
        ViewParent parent = field.getParent();
        while (parent instanceof View && !(parent instanceof TextInputLayout)) {
            parent = parent.getParent();
        }
        if (parent instanceof TextInputLayout) {
            TextInputLayout layout = (TextInputLayout) parent;
            layout.setError(error);
            layout.setErrorEnabled(error != null);
        } else {
            field.setError(error);
        }
    }

    /**
     * An error dialog with an OK button. Without details the resource text is the message; with
     * details it becomes the title. With finishOnClose the activity finishes when the dialog
     * closes.
     */
    public static void showError(final Activity activity, int textRes, String details, final boolean finishOnClose) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (StringUtils.isNullOrEmpty(details)) {
            builder.setMessage(textRes);
        } else {
            builder.setTitle(textRes);
            builder.setMessage(details);
        }
        builder.setPositiveButton(R.string.ok, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (finishOnClose) {
                    activity.finish();
                }
            }
        });
        builder.show();
    }
}
