/*
 * Drives a pair of optional From and Up-to bounds, each a checkbox plus a text field, for a value
 * type given as Integer.class or Date.class. Checking a box enables its field and clicks it. For
 * dates the click opens a date picker, whose result is stored and shown in text form, and
 * cancelling with no stored date unchecks the box again. For Integer no dialog opens, and getFrom
 * and getTo parse the field text. Callers read the state through isFromSet, isToSet, the getters
 * and isValid.
 */
package com.ixderia.secureemail.fragment.rules.controller;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import com.ixderia.secureemail.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class FromToPickerController<T> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Compared by identity against Integer.class and Date.class. Any other class gets no field
     * text from setFrom or setTo, and the getters return the stored values.
     */
    private Class<T> tClass;

    CheckBox mFromCheckbox;
    TextView mFrom;
    CheckBox mToCheckbox;
    TextView mTo;

    private View mRootView;

    T mFromVal;
    T mToVal;
    /**
     * Records which field opened the current date dialog, because both fields share the date-set
     * and cancel listeners.
     */
    View mViewClicked;
    /**
     * Formats day, short month name and year in the default locale. The text is only shown and is
     * never parsed back into a date.
     */
    SimpleDateFormat mFormat = new SimpleDateFormat("dd/MMM/yyyy");

    public FromToPickerController(View rootView, Class<T> _tClass) {
        tClass = _tClass;
        mRootView = rootView;

        mFromCheckbox = (CheckBox) rootView.findViewById(R.id.setFrom);
        mFromCheckbox.setOnCheckedChangeListener(this);
        mFrom = (TextView) rootView.findViewById(R.id.fromField);
        mFrom.setOnClickListener(this);
        mFrom.setEnabled(false);

        mToCheckbox = (CheckBox) rootView.findViewById(R.id.setUpTo);
        mToCheckbox.setOnCheckedChangeListener(this);
        mTo = (TextView) rootView.findViewById(R.id.upToField);
        mTo.setOnClickListener(this);
        mTo.setEnabled(false);
    }

    public void setVisibility(int visible) {
        mRootView.setVisibility(visible);
    }

    public void clear() {
        // setChecked(false) goes through onCheckedChanged, which disables each field. The stored
        // values are cleared afterwards.
        mFromCheckbox.setChecked(false);
        mFrom.setText("");
        mToCheckbox.setChecked(false);
        mTo.setText("");
        mToVal = null;
        mFromVal = null;
    }

    public boolean isFromSet() {
        return mFromCheckbox.isChecked();
    }

    public boolean isToSet() {
        return mToCheckbox.isChecked();
    }

    public T getFrom() {
        if (tClass == Integer.class) {
            // Integer.valueOf throws NumberFormatException on empty or non-numeric text, for
            // example right after clear().
            return (T) Integer.valueOf(mFrom.getText().toString());
        }

        return mFromVal;
    }

    public T getTo() {
        if (tClass == Integer.class) {
            return (T) Integer.valueOf(mTo.getText().toString());
        }

        return mToVal;
    }

    public void setFrom(T val) {
        // The listener is detached so checking the box here does not click the field.
        mFromCheckbox.setOnCheckedChangeListener(null);
        mFromCheckbox.setChecked(true);
        mFromCheckbox.setOnCheckedChangeListener(this);
        mFrom.setEnabled(true);
        // For Integer the value is also stored here, but getFrom reads the field text instead.
        mFromVal = val;
        if (tClass == Integer.class) {
            mFrom.setText(String.valueOf(val));
        } else if(tClass == Date.class) {
            mFrom.setText(mFormat.format((Date)val));
        }
    }

    public void setTo(T val) {
        // Same steps as setFrom for the upper bound: the listener is off while the box is checked,
        // so no dialog opens.
        mToCheckbox.setOnCheckedChangeListener(null);
        mToCheckbox.setChecked(true);
        mToCheckbox.setOnCheckedChangeListener(this);
        mTo.setEnabled(true);
        mToVal = val;
        if (tClass == Integer.class) {
            mTo.setText(String.valueOf(val));
        } else if(tClass == Date.class) {
            mTo.setText(mFormat.format((Date)val));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == mFromCheckbox) {
            mFrom.setEnabled(isChecked);
            if (isChecked) {
                // performClick runs onClick for the field, which opens the picker straight away
                // for Date. Unchecking only disables the field and keeps the stored value.
                mFrom.performClick();
            }
        } else if (buttonView == mToCheckbox) {
            mTo.setEnabled(isChecked);
            if (isChecked) {
                mTo.performClick();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (tClass == Date.class) {
            mViewClicked = v;
            Calendar cal = GregorianCalendar.getInstance();

            if (mViewClicked == mFrom) {
                // Opens the picker at the stored date, or at the current date when none is stored.
                cal.setTimeInMillis(mFromVal != null ? ((Date)mFromVal).getTime() : (new Date()).getTime());
            } else if (mViewClicked == mTo) {
                cal.setTimeInMillis(mToVal != null ? ((Date)mToVal).getTime() : (new Date()).getTime());
            }

            // Calendar months are zero-based, which is the form DatePickerDialog takes and hands
            // back.
            DatePickerDialog dialog = new DatePickerDialog(
                    v.getContext(), R.style.SecureEmail_Light_Dialog,
                    mOnDateSetListener,
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE) );

            // Cancelling without a chosen date unchecks the related checkbox
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mViewClicked == mFrom && mFromVal == null) {
                        mFromCheckbox.setChecked(false);
                    } else if (mViewClicked == mTo && mToVal == null) {
                        mToCheckbox.setChecked(false);
                    }
                }
            });

            dialog.show();
        }
    }

    private DatePickerDialog.OnDateSetListener mOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The date is built at midnight in the default time zone, using the zero-based month
            // as it came from the picker.
            Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
            if (mViewClicked == mFrom) {
                mFromVal = (T)cal.getTime();
                mFrom.setText(mFormat.format(cal.getTime()));
            } else if (mViewClicked == mTo) {
                mToVal = (T)cal.getTime();
                mTo.setText(mFormat.format(cal.getTime()));
            }
        }
    };

    public boolean isValid() {
        boolean result = true;
        // Checks the shown text, not the stored value. Only the first failing field gets an error,
        // so a blank From hides a blank Up-to until the next call.
        if (mFromCheckbox.isChecked() && mFrom.getText().toString().isEmpty()) {
            mFrom.setError(mFrom.getContext().getString(R.string.error_shouldnt_be_blank, ""));
            result = false;
        } else if (mToCheckbox.isChecked() && mTo.getText().toString().isEmpty()) {
            mTo.setError(mTo.getContext().getString(R.string.error_shouldnt_be_blank, ""));
            result = false;
        }

        return result;
    }
}
