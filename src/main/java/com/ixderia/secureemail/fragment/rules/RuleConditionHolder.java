/*
 * Shows the editor widgets for one rule condition row and turns them back into a JwsCondition. The
 * constructor first fills the row from an existing condition, if one is given. Either setType
 * overload records the chosen condition type, hides every value editor and then shows the one
 * editor that type needs. build() reads that editor back into a new condition, and isValid() asks
 * the same editor whether its input is acceptable. Type spinner positions and secondary spinner
 * positions map to enum ordinals, so list order and enum order must stay the same.
 */
package com.ixderia.secureemail.fragment.rules;

import android.view.View;

import com.ixderia.secureemail.model.rule.DateRange;
import com.ixderia.secureemail.model.rule.JwsCondition;
import com.ixderia.secureemail.model.rule.SentMode;
import com.ixderia.secureemail.model.rule.SizeRange;

import java.util.ArrayList;

public class RuleConditionHolder extends RuleItemHolder {

    /**
     * Current condition type; it is null until initData or a setType overload assigns it, and
     * build and isValid switch on it.
     */
    private JwsCondition.Type mType;

    public RuleConditionHolder(View rootView, RuleItemListener listener, JwsCondition condition) {
        super(rootView, listener);
        // Runs after super so the spinners and editors set up by RuleItemHolder already exist; a
        // null condition leaves the row unfilled.
        initData(condition);
    }

    @Override
    public ArrayList<String> getTypes() {
        // Labels are added in JwsCondition.Type.values() order, so spinner position i stands for
        // values()[i], which setType(int) relies on.
        ArrayList<String> list = new ArrayList<>();
        for (JwsCondition.Type type: JwsCondition.Type.values()) {
            list.add(mRootView.getContext().getString(type.getStringRes()));
        }
        return list;
    }

    @Override
    public void setType(int position) {
        // Maps a spinner position back to its enum constant; for example position 0 becomes
        // values()[0].
        JwsCondition.Type type = JwsCondition.Type.values()[position];
        // Re-selecting the current type does nothing, so the editors' contents and the secondary
        // spinner's entries stay as they are.
        if (mType != type) {
            mType = type;
            // Hides every value editor first, so only the one chosen below stays visible; types
            // with no case, such as HasAttachments and IsReadReceipt, end with none visible.
            mSecondarySpinner.setVisibility(View.GONE);
            mStringArrayEditor.setVisibility(View.GONE);
            mContactsArrayEditor.setVisibility(View.GONE);
            mDatePicker.setVisibility(View.GONE);
            mSizePicker.setVisibility(View.GONE);
            mCategoriesArrayEditor.setVisibility(View.GONE);
            switch (mType) {
                case ContainsBodyStrings:
                case ContainsHeaderStrings:
                case ContainsRecipientStrings:
                case ContainsSenderStrings:
                case ContainsSubjectOrBodyStrings:
                case ContainsSubjectStrings:
                    mStringArrayEditor.setVisibility(View.VISIBLE);
                    break;
                case SentMode:
                    mSecondarySpinner.setVisibility(View.VISIBLE);
                    ArrayList<String> list = new ArrayList<>();
                    for(SentMode mode: SentMode.values()) {
                        list.add(mSecondarySpinner.getContext().getString(mode.getStringRes()));
                    }
                    // Clears the adapter before refilling it so that repeated switches to SentMode
                    // do not duplicate the mode labels.
                    mSecondarySpinnerAdapter.clear();
                    mSecondarySpinnerAdapter.addAll(list);
                    break;
                case Categories:
                    mCategoriesArrayEditor.setVisibility(View.VISIBLE);
                    break;
                case FromAddresses:
                case SentToAddresses:
                    mContactsArrayEditor.setVisibility(View.VISIBLE);
                    break;
                case WithinDateRange:
                    mDatePicker.setVisibility(View.VISIBLE);
                    break;
                case WithinSizeRange:
                    mSizePicker.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * The stored value's runtime class must match its type: ArrayList<String> for the string,
     * category and address types, SentMode, DateRange or SizeRange; anything else throws
     * ClassCastException at the cast.
     */
    private void initData(JwsCondition condition) {
        if (condition != null) {
            // Ordinal as spinner position works because getTypes lists the labels in enum order.
            mTypeSpinner.setSelection(condition.getType().ordinal());
            // Must run before the values are copied in, because it makes the right editor visible
            // and loads the SentMode labels into the secondary spinner that is selected below.
            setType(condition.getType());
            switch (condition.getType()) {
                case ContainsBodyStrings:
                case ContainsHeaderStrings:
                case ContainsRecipientStrings:
                case ContainsSenderStrings:
                case ContainsSubjectOrBodyStrings:
                case ContainsSubjectStrings:
                    mStringArrayEditor.setStrings((ArrayList<String>) condition.getValue());
                    break;
                case SentMode:
                    // The selection position is the SentMode ordinal, matching the label order
                    // loaded by setType.
                    mSecondarySpinner.setSelection(((SentMode)condition.getValue()).ordinal());
                    break;
                case Categories:
                    mCategoriesArrayEditor.setStrings((ArrayList<String>) condition.getValue());
                    break;
                case FromAddresses:
                case SentToAddresses:
                    mContactsArrayEditor.setStrings((ArrayList<String>) condition.getValue());
                    break;
                case WithinDateRange:
                    DateRange range = (DateRange) condition.getValue();
                    mDatePicker.setFrom(range.getStartDate());
                    mDatePicker.setTo(range.getEndDate());
                    break;
                case WithinSizeRange:
                    SizeRange sizeRange = (SizeRange) condition.getValue();
                    mSizePicker.setFrom(sizeRange.getMinimumSize());
                    mSizePicker.setTo(sizeRange.getMaximumSize());
                    break;
            }
        }
    }

    /**
     * Does the same work as setType(int) but takes the enum directly; initData uses it.
     */
    public void setType(JwsCondition.Type type) {
        if (mType != type) {
            mType = type;
            mSecondarySpinner.setVisibility(View.GONE);
            mStringArrayEditor.setVisibility(View.GONE);
            mContactsArrayEditor.setVisibility(View.GONE);
            mDatePicker.setVisibility(View.GONE);
            mSizePicker.setVisibility(View.GONE);
            mCategoriesArrayEditor.setVisibility(View.GONE);
            switch (mType) {
                case ContainsBodyStrings:
                case ContainsHeaderStrings:
                case ContainsRecipientStrings:
                case ContainsSenderStrings:
                case ContainsSubjectOrBodyStrings:
                case ContainsSubjectStrings:
                    mStringArrayEditor.setVisibility(View.VISIBLE);
                    break;
                case SentMode:
                    mSecondarySpinner.setVisibility(View.VISIBLE);
                    ArrayList<String> list = new ArrayList<>();
                    for (SentMode mode: SentMode.values()) {
                        list.add(mSecondarySpinner.getContext().getString(mode.getStringRes()));
                    }
                    mSecondarySpinnerAdapter.clear();
                    mSecondarySpinnerAdapter.addAll(list);
                    break;
                case Categories:
                    mCategoriesArrayEditor.setVisibility(View.VISIBLE);
                    break;
                case FromAddresses:
                case SentToAddresses:
                    mContactsArrayEditor.setVisibility(View.VISIBLE);
                    break;
                case WithinDateRange:
                    mDatePicker.setVisibility(View.VISIBLE);
                    break;
                case WithinSizeRange:
                    mSizePicker.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Builds a new condition on every call and does not check validity itself; callers use isValid
     * first.
     */
    public JwsCondition build() {
        JwsCondition condition = new JwsCondition(mType);
        switch (mType) {
            case ContainsBodyStrings:
            case ContainsHeaderStrings:
            case ContainsRecipientStrings:
            case ContainsSenderStrings:
            case ContainsSubjectOrBodyStrings:
            case ContainsSubjectStrings:
                condition.setValue(mStringArrayEditor.getStrings());
                break;
            case SentMode:
                condition.setValue(SentMode.values()[mSecondarySpinner.getSelectedItemPosition()]);
                break;
            case Categories:
                condition.setValue(mCategoriesArrayEditor.getStrings());
                break;
            case FromAddresses:
            case SentToAddresses:
                condition.setValue(mContactsArrayEditor.getStrings());
                break;
            case HasAttachments:
            case IsReadReceipt:
                // These types carry no editor input, so the value is a plain true flag.
                condition.setValue(true);
                break;
            case WithinDateRange:
                // A date bound that was not set becomes null in the DateRange.
                condition.setValue(new DateRange(mDatePicker.isFromSet()? mDatePicker.getFrom(): null,
                        mDatePicker.isToSet()? mDatePicker.getTo(): null));
                break;
            case WithinSizeRange:
                // Bounds that are not set are passed as Integer.MIN_VALUE
                condition.setValue(new SizeRange(mSizePicker.isFromSet()? mSizePicker.getFrom().intValue(): Integer.MIN_VALUE,
                        mSizePicker.isToSet()? mSizePicker.getTo().intValue(): Integer.MIN_VALUE));
                break;
        }
        return condition;
    }

    public void notifyCategoriesUpdated() {
        mCategoriesArrayEditor.notifyCategoriesUpdated(mListener.getCategories());
    }

    public void notifyContactsUpdated() {
        mContactsArrayEditor.notifyContactsUpdated(mListener.getContacts());
    }

    @Override
    public boolean isValid() {
        // SentMode, HasAttachments and IsReadReceipt are always valid because a spinner choice or
        // a flag cannot be incomplete.
        boolean isValid = false;
        switch (mType) {
            case ContainsBodyStrings:
            case ContainsHeaderStrings:
            case ContainsRecipientStrings:
            case ContainsSenderStrings:
            case ContainsSubjectOrBodyStrings:
            case ContainsSubjectStrings:
                isValid = mStringArrayEditor.isValid();
                break;
            case SentMode:
            case HasAttachments:
            case IsReadReceipt:
                isValid = true;
                break;
            case Categories:
                isValid = mCategoriesArrayEditor.isValid();
                break;
            case FromAddresses:
            case SentToAddresses:
                isValid = mContactsArrayEditor.isValid();
                break;
            case WithinDateRange:
                isValid = mDatePicker.isValid();
                break;
            case WithinSizeRange:
                isValid = mSizePicker.isValid();
                break;
            default:
                // Only reached if a Type constant has no case here.
                throw new IllegalStateException("Unknown type is set " + mType);
        }
        return isValid;
    }
}
