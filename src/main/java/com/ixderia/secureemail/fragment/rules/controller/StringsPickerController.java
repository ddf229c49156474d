/*
 * Keeps an editable list of free-text strings. Typed text becomes a row through the add button,
 * clicking a row's text loads it into the input field for editing, and the row's delete button
 * removes it. mEditHolder marks the row under edit, so the next add replaces that row's text
 * instead of adding a row. getStrings reads the rows back in order, and setStrings can preload
 * them.
 */
package com.ixderia.secureemail.fragment.rules.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixderia.secureemail.R;

import java.util.ArrayList;
import java.util.List;

public class StringsPickerController {
    /**
     * Null unless a row was clicked for editing. It is cleared when its text is replaced, when its
     * row is deleted, or by clear.
     */
    StringHolder mEditHolder;
    EditText mStringArrayField;
    LinearLayout mStringArray;
    TextView mStringArrayFieldLabel;
    private View mRootView;

    public StringsPickerController(View rootView) {
        mRootView = rootView;
        mStringArrayField = (EditText) rootView.findViewById(R.id.textField);
        mStringArrayFieldLabel = (TextView) rootView.findViewById(R.id.textFieldLabel);
        rootView.findViewById(R.id.add).setOnClickListener(mStringClickListener);
        mStringArray = (LinearLayout) rootView.findViewById(R.id.added_strings);
    }

    public void setVisibility(int visible) {
        mRootView.setVisibility(visible);
    }

    public void clear() {
        mStringArrayField.setText("");
        mEditHolder = null;
        mStringArray.removeAllViews();
    }

    public ArrayList<String> getStrings() {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < mStringArray.getChildCount(); ++i) {
            StringHolder tag = (StringHolder) mStringArray.getChildAt(i).getTag();
            // Reads the text as shown, so strings given to setStrings keep any spaces, while typed
            // ones are trimmed.
            result.add(tag.getText());
        }

        return result;
    }

    public void setStrings(List<String> items) {
        for (String item : items) {
            // Every item goes through setString, so while a row is under edit the first item
            // replaces that row's text instead of adding a row.
            setString(item);
        }
    }

    // Adds a new entry, or replaces the text of the entry being edited
    final void setString(String item) {
        if (mEditHolder == null) {
            View rootView = LayoutInflater.from(mStringArray.getContext()).inflate(R.layout.rule_editor_item_string, mStringArray, false);
            StringHolder holder = new StringHolder(rootView, item);
            // The holder is tagged on the text, the button and the row, so the shared listener and
            // getStrings can reach it from any of them.
            holder.mTextView.setTag(holder);
            holder.mTextView.setOnClickListener(mStringClickListener);
            holder.mRemoveButton.setTag(holder);
            holder.mRemoveButton.setOnClickListener(mStringClickListener);
            holder.mRootView.setTag(holder);
            mStringArray.addView(rootView);
        } else {
            mEditHolder.setText(item);
            mEditHolder = null;
        }
    }

    public boolean isValid() {
        boolean result = true;
        ArrayList<String> list = getStrings();
        if (list.isEmpty()) {
            mStringArrayField.requestFocus();
            Toast.makeText(mStringArray.getContext(), R.string.select_at_least_one_item, Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;
    }

    public class StringHolder {
        public View mRootView;
        public TextView mTextView;
        public View mRemoveButton;

        public StringHolder(View rootView, String initText) {
            mRootView = rootView;
            mTextView =(TextView) rootView.findViewById(R.id.textField);
            mRemoveButton = rootView.findViewById(R.id.delete);

            setText(initText);
        }

        public String getText() {
            return mTextView.getText().toString();
        }

        public void setText(String text) {
            mTextView.setText(text);
        }
    }

    private View.OnClickListener mStringClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StringHolder holder = (StringHolder) v.getTag();

            switch (v.getId()) {
                case R.id.delete:
                    mStringArray.removeView(holder.mRootView);
                    // Deleting the row under edit clears mEditHolder, so text left in the input
                    // field becomes a new row in the add case below. If a different row is under
                    // edit, that row's text is replaced instead.
                    if (holder == mEditHolder) {
                        mEditHolder = null;
                    }
                    // falls through

                case R.id.add:
                    // Blank text adds nothing and stays in the field; other text is trimmed, so "
                    // abc " adds "abc".
                    if (!mStringArrayField.getText().toString().trim().isEmpty()) {
                        setString(mStringArrayField.getText().toString().trim());
                        mStringArrayField.setText("");
                    }
                    break;

                case R.id.textField:
                    mEditHolder = holder;
                    // Copies the row's text into the input field. The row keeps showing its old
                    // text until the next add replaces it.
                    mStringArrayField.setText(mEditHolder.getText());
                    break;
            }
        }
    };

}
