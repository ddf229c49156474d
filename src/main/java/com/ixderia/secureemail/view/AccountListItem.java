/*
 * Shows one account row by inflating a layout with an email label, a name label and a selection
 * flag image into itself. Callers then fill the two labels and toggle the selected look of all
 * three children together.
 */
package com.ixderia.secureemail.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixderia.secureemail.R;

public class AccountListItem extends LinearLayout {

    private TextView mEmail;
    private TextView mName;
    private ImageView mFlag;

    public AccountListItem(Context context) {
        super(context);
        init(context);
    }

    public AccountListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AccountListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AccountListItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Every constructor calls this. Inflating with attachToRoot true appends the layout's views as
     * children of this row, so the three fields are only usable after it has run.
     */
    public void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.account_item_view, this, true);
        mEmail = (TextView) findViewById(R.id.account_email);
        mName = (TextView) findViewById(R.id.account_name);
        mFlag = (ImageView) findViewById(R.id.selectionFlag);
    }

    public void setEmail(String email) {
        mEmail.setText(email);
    }

    public void setName(String name) {
        mName.setText(name);
    }

    /**
     * Passes the selected state to the name, email and flag children so each can change its look
     * along with the row.
     */
    @Override
    public void setSelected(boolean selected) {
        mName.setSelected(selected);
        mEmail.setSelected(selected);
        mFlag.setSelected(selected);
    }
}
