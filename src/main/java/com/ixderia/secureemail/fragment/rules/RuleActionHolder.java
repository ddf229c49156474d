/*
 * Edits one rule action: a type spinner plus whichever value editor, inherited from
 * RuleItemHolder, that type needs. For an existing action, the constructor selects its type and
 * loads its value, and setType switches the visible editor when the spinner position changes.
 * build turns the selection and editor contents back into a JwsAction, and isValid checks the
 * editor for the chosen type. For folder actions, the listener's folder map supplies names: its
 * keys are shown in the spinner and its values are stored in the action.
 */
package com.ixderia.secureemail.fragment.rules;

import android.support.v4.util.Pair;
import android.view.View;
import android.widget.ArrayAdapter;

import com.ixderia.secureemail.model.JwsCategory;
import com.ixderia.secureemail.model.rule.JwsAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RuleActionHolder extends RuleItemHolder {
    private JwsAction.Type mType;

    public RuleActionHolder(View rootView, RuleItemListener listener, JwsAction action) {
        super(rootView, listener);
        mDatePicker.setVisibility(View.GONE);
        mSizePicker.setVisibility(View.GONE);
        initData(action);

    }

    private void initData(JwsAction action) {
        if (action != null) {
            // Spinner positions follow JwsAction.Type.values() order, the same order in which
            // getTypes builds its labels, so the ordinal is the spinner position.
            int pos = action.getType().ordinal();
            mTypeSpinner.setSelection(pos);
            // setType must run before the value is loaded, because for folder types it fills the
            // secondary adapter that the lookup below selects from.
            setType(pos);;
            switch (mType){
                case AssignCategories:
                    // These types expect an ArrayList of strings as the value; any other value
                    // type fails this cast.
                    mCategoriesArrayEditor.setStrings((ArrayList<String>) action.getValue());
                    break;
                case ForwardToRecipients:
                case RedirectToRecipients:
                    mContactsArrayEditor.setStrings((ArrayList<String>) action.getValue());
                    break;
                case MoveToFolder:
                case CopyToFolder:
                    // Reverse lookup: the action holds a folder map value, so the entry whose
                    // value matches gives the displayed key to select. If none matches, the
                    // spinner keeps its current selection.
                    for (Map.Entry<String, String> stringStringEntry : mListener.getFolderList().entrySet()) {
                        if (stringStringEntry.getValue().equals(action.getValue().toString())){
                            mSecondarySpinner.setSelection(((ArrayAdapter)mSecondarySpinnerAdapter).getPosition(stringStringEntry.getKey()));
                            break;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void setType(int position) {
        JwsAction.Type type = JwsAction.Type.values()[position];
        // Reselecting the current type does nothing, which keeps the editor contents intact; mType
        // starts null, so the first call always applies.
        if (mType != type){
            mType = type;
            // Every editor is hidden first, so only the one for the new type ends up visible;
            // types without a case below show none.
            mSecondarySpinner.setVisibility(View.GONE);
            mStringArrayEditor.setVisibility(View.GONE);
            mContactsArrayEditor.setVisibility(View.GONE);
            mCategoriesArrayEditor.setVisibility(View.GONE);
            switch (mType){
                case AssignCategories:
                    mCategoriesArrayEditor.setVisibility(View.VISIBLE);
                    break;
                case ForwardToRecipients:
                case RedirectToRecipients:
                    mContactsArrayEditor.setVisibility(View.VISIBLE);
                    break;
                case MoveToFolder:
                case CopyToFolder:
                    mSecondarySpinner.setVisibility(View.VISIBLE);
                    HashMap<String, String> names = mListener.getFolderList();
                    mSecondarySpinnerAdapter.clear();
                    mSecondarySpinnerAdapter.addAll(names.keySet());
                    break;
            }
        }
    }

    @Override
    public ArrayList<String> getTypes() {
        ArrayList<String> typeStrings = new ArrayList<>();
        for (JwsAction.Type type : JwsAction.Type.values()){
            typeStrings.add(mRootView.getContext().getString(type.getStringRes()));
        }
        return typeStrings;
    }

    public JwsAction build(){
        JwsAction action = new JwsAction(mType);
        Object value;
        switch (mType){
            case ForwardToRecipients:
            case RedirectToRecipients:
                value = mContactsArrayEditor.getStrings();
                break;
            case AssignCategories:
                value = mCategoriesArrayEditor.getStrings();
                break;
            case MoveToFolder:
            case CopyToFolder:
                // Maps the selected folder name back to the value stored in the folder map.
                value = mListener.getFolderList().get(mSecondarySpinner.getSelectedItem().toString());
                break;
            case Delete:
            case PermanentDelete:
            case MarkAsRead:
                // These actions carry only a true flag as their value; types not listed produce an
                // action with no value set.
                value = true;
                break;
            default:
                return action;
        }
        action.setValue((Serializable) value);
        return action;
    }

    public void notifyCategoriesUpdated(ArrayList<JwsCategory> categories) {
        mCategoriesArrayEditor.notifyCategoriesUpdated(categories);
    }

    public void notifyContactsUpdated(HashMap<String, Pair<String, String>> contacts) {
        mContactsArrayEditor.notifyContactsUpdated(contacts);
    }

    @Override
    public boolean isValid() {
        boolean result;
        // Any type without a case here throws IllegalStateException.
        switch (mType){
            case MoveToFolder:
            case CopyToFolder:
            case Delete:
            case PermanentDelete:
            case MarkAsRead:
                result = true;
                break;
            case AssignCategories:
                result = mCategoriesArrayEditor.isValid();
                break;
            case ForwardToRecipients:
            case RedirectToRecipients:
                result = mContactsArrayEditor.isValid();
                break;
            default:
                throw new IllegalStateException("Unknown type is set " + mType);
        }
        return result;
    }
}
