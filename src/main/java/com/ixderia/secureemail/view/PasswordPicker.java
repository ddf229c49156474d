/*
 * Compound view holding a password field with a floating hint, above a radio group that chooses
 * between two password kinds. Each constructor runs init, which wires the views. Picking a radio
 * button updates mPasswordType and swaps the hint to that type's string. Callers read the text and
 * the type through getters, and the listener setters go straight to the inner EditText.
 */
package com.ixderia.secureemail.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.util.UiUtils;

public class PasswordPicker extends LinearLayout {
    private Context mContext;

    /**
     * Defaults to KeyWord, which is the hint init shows before any radio selection.
     */
    private PasswordType mPasswordType = PasswordType.KeyWord;
    private EditText mPassword;
    private TextInputLayout mTextInputLayout;

    public PasswordPicker(Context context) {
        super(context);
        init(context);
    }

    public PasswordPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PasswordPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PasswordPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        setOrientation(VERTICAL);

        // attachToRoot is true, so the children are added to this layout and the lookups below
        // search them.
        View view = LayoutInflater.from(context).inflate(R.layout.password_picker, this, true);

        mPassword = (EditText) view.findViewById(R.id.password_textField);
        UiUtils.applyPasswordStyle(mPassword);

        mTextInputLayout = (TextInputLayout) view.findViewById(R.id.password_textHint);
        mTextInputLayout.setHint(mContext.getString(mPasswordType.getStringRes()));

        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_group_password);
        // Any ID other than the two buttons leaves the type unchanged, though the hint is still
        // reset from it.
        radioGroup.setOnCheckedChangeListener((radioGroup1, i) -> {
            switch (i) {
                case R.id.radio_masterpass:
                    mPasswordType = PasswordType.KeyWord;
                    break;
                case R.id.radio_passphrase:
                    mPasswordType = PasswordType.Passphrase;
                    break;
            }
            mTextInputLayout.setHint(mContext.getString(mPasswordType.getStringRes()));
        });
    }

    public Editable getPassword() {
        return mPassword.getText();
    }

    public PasswordType getPasswordType() {
        return mPasswordType;
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        mPassword.setOnEditorActionListener(l);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        mPassword.addTextChangedListener(watcher);
    }

    /**
     * Attaches the listener to the inner field, so focus changes of the container itself are not
     * reported.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        mPassword.setOnFocusChangeListener(listener);
    }

    /**
     * Shows the message under the field through TextInputLayout; null clears it.
     */
    public void showError(CharSequence text) {
        mTextInputLayout.setError(text);
    }

    public enum PasswordType {
        /**
         * Each constant carries the string resource used as the field's hint while it is selected.
         */
        KeyWord(R.string.key_word),
        Passphrase(R.string.passphrase),
        ;

        private final int mStringRes;

        PasswordType(@StringRes int stringRes) {
            mStringRes = stringRes;
        }

        @StringRes
        public int getStringRes() {
            return mStringRes;
        }
    }
}
