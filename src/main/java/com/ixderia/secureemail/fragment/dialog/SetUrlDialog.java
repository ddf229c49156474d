/*
 * Dialog for entering a server link, either in a plain text field or through a spinner whose first
 * entry means autodiscover and whose last entry opens the custom field. getInstance packs the
 * style, the autodiscover flag and the initial link into the arguments and keeps the listener in a
 * field; a listener that is a fragment is also set as the target, so onCreate can recover it.
 * onCreateDialog fills the views from the arguments, and onStart fetches the OK button and enables
 * it only for non-empty text, which a text watcher then keeps current. OK reports the spinner
 * choice and the link text; Cancel or cancelling the dialog reports onDialogCancelled.
 */
package com.ixderia.secureemail.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.util.StringUtils;

public class SetUrlDialog extends DialogFragment implements DialogInterface.OnClickListener,
                                                              TextWatcher,
                                                              OnItemSelectedListener {
    private static final String IS_AUTODISCOVER = "is_autodiscover";
    private static final String SERVER_LINK = "server_link";
    private static final String STYLE_KEY = "style";

    private SetUrlDialogListener mListener;
    private EditText mLinkField;
    private TextView mUrlTextView;
    private Spinner mSpinner;

    private Button mOkButton;

    public interface SetUrlDialogListener {
        void onDialogCancelled();

        void onUrlEntered(boolean autodiscover, String url);
    }

    public enum Style {
        editText,
        spinner,
    }

    AlertDialog mDialog;

    public static SetUrlDialog getInstance(SetUrlDialogListener lisener) {
        return getInstance(lisener, false, null, Style.editText);
    }

    public static SetUrlDialog getInstance(SetUrlDialogListener lisener, boolean isAutodiscover, String serverLink, Style style) {
        SetUrlDialog dialog = new SetUrlDialog();
        Bundle args = new Bundle();
        // Stored as an ordinal and read back with Style.values(), so reordering the enum constants
        // changes which style a saved bundle selects.
        args.putInt(STYLE_KEY, style.ordinal());
        args.putBoolean(IS_AUTODISCOVER, isAutodiscover);
        args.putString(SERVER_LINK, serverLink);
        dialog.setArguments(args);
        // The listener is kept in a field, not in the arguments bundle. A listener fragment is
        // also the target fragment, which a recreated dialog gets back.
        dialog.setListener(lisener);
        if (lisener instanceof Fragment) {
            dialog.setTargetFragment((Fragment) lisener, 0);
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A listener passed to getInstance takes priority; only when the field is null, as in a
        // freshly recreated instance, is the target fragment used.
        if (mListener == null && getTargetFragment() instanceof SetUrlDialogListener) {
            setListener((SetUrlDialogListener) getTargetFragment());
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.ok, this);
        builder.setNegativeButton(R.string.cancel, this);
        LayoutInflater li = getActivity().getLayoutInflater();
        View v = li.inflate(R.layout.dialog_set_url, null);

        mLinkField = (EditText) v.findViewById(R.id.server_link);
        mSpinner = (Spinner) v.findViewById(R.id.server_link_spinner);
        mUrlTextView = (TextView) v.findViewById(R.id.account_url);
        initData();
        // Added after initData so that the initial setText calls do not reach onTextChanged while
        // mOkButton is still null; the button is fetched only in onStart.
        mLinkField.addTextChangedListener(this);

        builder.setView(v);
        builder.setTitle(R.string.account_settings_set_ews_server);
        mDialog = builder.create();
        return mDialog;
    }

    /**
     * Setting data from args into dialog
     */
    private void initData() {
        setData(getArguments().getString(SERVER_LINK));
        Style style = Style.values()[getArguments().getInt(STYLE_KEY)];
        switch (style) {
            case editText:
                mSpinner.setVisibility(View.GONE);
                mUrlTextView.setVisibility(View.GONE);
                break;
            case spinner:
                fillSpinner();
                break;
        }
    }

    private void fillSpinner() {
        mSpinner.setVisibility(View.VISIBLE);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                                                          android.R.layout.simple_spinner_item, getResources()
                .getStringArray(R.array.server_address_entries));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        // With autodiscover, the first entry is selected and the read-only URL text is shown;
        // otherwise the last entry is selected and the editable link field is shown. The selection
        // listener is attached only after this initial choice.
        if (getArguments().getBoolean(IS_AUTODISCOVER)) {
            mSpinner.setSelection(0);
            setCustomServer(false);
        } else {
            mSpinner.setSelection(mSpinner.getCount() - 1);
            setCustomServer(true);
        }
        mSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Passing true shows the editable link field and hides the URL text view; false does the
     * reverse.
     */
    private void setCustomServer(boolean flag) {
        mUrlTextView.setVisibility(flag ? View.GONE : View.VISIBLE);
        mLinkField.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    private void setData(String backup) {
        // A null or empty link clears both views, so after this call both views always hold the
        // same text.
        if (!StringUtils.isNullOrEmpty(backup)) {
            mUrlTextView.setText(backup);
            mLinkField.setText(backup);
        } else {
            mUrlTextView.setText("");
            mLinkField.setText("");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // AlertDialog buttons exist only once the dialog is shown, so this lookup is done in
        // onStart rather than in onCreateDialog.
        mOkButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        mOkButton.setEnabled(!StringUtils.isNullOrEmpty(mLinkField.getText().toString()));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (mListener != null) {
                    // Autodiscover means spinner position 0. In editText style the spinner never
                    // gets an adapter, so no item at position 0 is selected and false is sent. The
                    // link text is passed as typed, without trimming.
                    mListener.onUrlEntered(mSpinner.getSelectedItemPosition() == 0, mLinkField.getText().toString());
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (mListener != null) {
                    mListener.onDialogCancelled();
                }
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling without a button press reports the same cancellation as the Cancel button.
        if (mListener != null) {
            mListener.onDialogCancelled();
        }
        super.onCancel(dialog);
    }

    /**
     * Set the listener to be notified upon completion of the dialog.
     */
    private void setListener(SetUrlDialogListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit, including the setText from onItemSelected, so clearing the field
        // disables OK immediately.
        mOkButton.setEnabled(!StringUtils.isNullOrEmpty(s));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    // Reset the server link and show the custom field only when the last spinner entry is selected
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The reset discards anything typed. With three entries, position 2 calls
        // setCustomServer(true), while positions 0 and 1 show the URL text instead.
        setData(getArguments().getString(SERVER_LINK));
        setCustomServer(position == mSpinner.getCount() - 1);
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // nothing to do
    }
}
