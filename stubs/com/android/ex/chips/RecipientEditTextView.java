// Stand-in for the recipient field of the com.android.ex.chips library (not served by any registry); recipients stay plain text.
package com.android.ex.chips;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

public class RecipientEditTextView extends MultiAutoCompleteTextView {

    private Tokenizer mTokenizer = new Rfc822Tokenizer();

    public RecipientEditTextView(Context context) {
        super(context);
    }

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecipientEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setTokenizer(Tokenizer tokenizer) {
        mTokenizer = tokenizer;
        super.setTokenizer(tokenizer);
    }

    /**
     * Commits the text typed after the last recipient as a recipient of its own, ending it with
     * the tokenizer's separator.
     */
    public void c() {
        Editable text = getText();
        int end = text.length();
        int start = mTokenizer.findTokenStart(text, end);
        String pending = text.subSequence(start, end).toString().trim();
        if (pending.length() > 0) {
            text.replace(start, end, mTokenizer.terminateToken(pending));
            setSelection(text.length());
        }
    }

    /**
     * Drops empty recipients (separators with nothing between them) and trims the others; the
     * text after the last separator is left for c().
     */
    public void g() {
        Editable text = getText();
        StringBuilder cleaned = new StringBuilder();
        int start = 0;
        while (start < text.length()) {
            int end = mTokenizer.findTokenEnd(text, start);
            String token = text.subSequence(start, end).toString().trim();
            if (end >= text.length()) {
                cleaned.append(token);
            } else if (token.length() > 0) {
                cleaned.append(mTokenizer.terminateToken(token));
            }
            start = end + 1;
        }
        if (!TextUtils.equals(cleaned, text)) {
            text.replace(0, text.length(), cleaned);
            setSelection(text.length());
        }
    }
}
