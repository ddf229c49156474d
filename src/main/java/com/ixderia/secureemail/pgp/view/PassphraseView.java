/*
 * A compound layout that inflates a passphrase pair and a master-password pair of fields, masks
 * all four, and validates whichever groups are visible. Callers toggle the passphrase group with
 * setPassphraseVisible, call validate, and only then read getPassphrase and getKeyWord. The first
 * passphrase field is also checked when it loses focus, through PassphraseFocusListener.
 */
package com.ixderia.secureemail.pgp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.util.DialogUtil;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;

public class PassphraseView extends LinearLayout {
    /**
     * Each group's visibility decides whether validate checks its fields.
     */
    private View passphraseGroup;
    private View keyWordGroup;
    /**
     * Package-visible, as is context, because PassphraseFocusListener reads both.
     */
    EditText passphraseField;
    private EditText passphraseAgainField;

    private EditText keyWordField;
    private EditText keyWordAgainField;

    Context context;

    public PassphraseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PassphraseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PassphraseView(Context context) {
        super(context);
        init(context);
    }

    /**
     * All three constructors end here. The layout is inflated into this view before binding
     * because bindViews finds the children by id.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.pgp_passphrase_view, this);
        }
        bindViews(context);

    }

    private void bindViews(Context context) {
        this.context = context;
        passphraseGroup = this.findViewById(R.id.passphrases);
        keyWordGroup = this.findViewById(R.id.keywords);

        passphraseField = (EditText) this.findViewById(R.id.passphrase_passphrase);
        UiUtils.applyPasswordStyle(passphraseField);
        passphraseAgainField = (EditText) this.findViewById(R.id.passphrase_passphrase_again);
        UiUtils.applyPasswordStyle(passphraseAgainField);

        keyWordField = (EditText) this.findViewById(R.id.passphrase_masterpassword);
        UiUtils.applyPasswordStyle(keyWordField);
        keyWordAgainField = (EditText) this.findViewById(R.id.passphrase_masterpassword_again);
        UiUtils.applyPasswordStyle(keyWordAgainField);

        // Only the first passphrase field gets the focus check; the confirmation and keyword
        // fields are checked only in validate.
        passphraseField.setOnFocusChangeListener(new PassphraseFocusListener(this));
    }


    /**
     * Checks run in this order: passphrase length 8 to 32, passphrase match, keyword not empty,
     * keyword match. The first failure sets an error on the offending field and returns false. A
     * group that is not VISIBLE is skipped, so with both groups hidden this returns true.
     */
    public boolean validate() {
        if (passphraseGroup.getVisibility() == View.VISIBLE) {
            // validate passphrase
            String passPhrase = passphraseField.getText().toString();
            String passAgainPhrase = passphraseAgainField.getText().toString();
            if (passPhrase.length() < 8 || passPhrase.length() > 32) {
                DialogUtil.setFieldError(passphraseField, context.getString(R.string.pass_phrase_length_limit));
                return false;
            }
            if (!passPhrase.equals(passAgainPhrase)) {
                DialogUtil.setFieldError(passphraseAgainField, context.getString(R.string.pass_phrases_do_not_match));
                return false;
            }
        }

        if (keyWordGroup.getVisibility() == View.VISIBLE) {
            // validate Master Password
            String keyWord = keyWordField.getText().toString();
            String confirmKeyWord = keyWordAgainField.getText().toString();

            // The keyword is rejected only when empty; unlike the passphrase, it has no length
            // bounds.
            if (StringUtils.isNullOrEmpty(keyWord)) {
                DialogUtil.setFieldError(keyWordField, context.getString(R.string.key_word_length_limit));
                return false;
            }
            if (!keyWord.equals(confirmKeyWord)) {
                DialogUtil.setFieldError(keyWordAgainField, context.getString(R.string.key_word_do_not_match));
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the current text without checking it, so call validate first.
     */
    public String getPassphrase() {
        return passphraseField.getText().toString();
    }

    public String getKeyWord() {
        return keyWordField.getText().toString();
    }

    /**
     * Only the passphrase group can be toggled from outside; the keyword group keeps its layout
     * visibility.
     */
    public void setPassphraseVisible(boolean visible) {
        passphraseGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
