/*
 * Builds the security and delivery summary panel for a message. It inflates one layout, wraps each
 * icon and text pair in a TextViewWithFlag, and exposes setters that switch each row's icon, text
 * and visibility from message state. The setters interact: marking the message unencrypted or
 * showing the progress bar hides the signed and verified rows. Only setSigned, setTrust or
 * setSignedAndVerifiedVisible(true) make those rows visible again, so they must be called after
 * those two. A clickable header toggles an ExpandablePanel of extra details, which starts
 * collapsed.
 */
package com.ixderia.secureemail.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AdditionalInfo extends LinearLayout implements View.OnClickListener {
    private ProgressBar mProgressBar;
    private ProgressBar mProgressBarFlag;

    private TextViewWithFlag mEncrypted;
    private TextViewWithFlag mSigned;
    private TextViewWithFlag mVerified;
    private TextViewWithFlag mRetentionPolicy;
    private TextViewWithFlag mDeliveryReceipt;
    private TextViewWithFlag mDeliveryDevice;
    private TextViewWithFlag mReadReceipt;

    private View mFlags;
    private ExpandablePanel mMoreInfo;
    private ImageView mMoreInfoFlag;
    private View mMoreInfoHeader;

    /**
     * Context given at construction; the row helpers format their string resources through it.
     */
    private Context mContext;

    public AdditionalInfo(Context context) {
        super(context);
        init(context);
    }

    public AdditionalInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdditionalInfo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdditionalInfo(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.additional_info, this, true);

        // Each row pairs a flag image with a ResizableTextView, so both always share one icon and
        // one visibility.
        mEncrypted = new TextViewWithFlag((ImageView) view.findViewById(R.id.encrypted_flag), (ResizableTextView) view.findViewById(R.id.encrypted));
        mSigned = new TextViewWithFlag((ImageView) view.findViewById(R.id.signed_flag), (ResizableTextView) view.findViewById(R.id.signed));
        mVerified = new TextViewWithFlag((ImageView) view.findViewById(R.id.verified_flag), (ResizableTextView) view.findViewById(R.id.verified));
        mRetentionPolicy = new TextViewWithFlag((ImageView) view.findViewById(R.id.retention_policy_flag), (ResizableTextView) view.findViewById(R.id.retention_policy));
        mDeliveryReceipt = new TextViewWithFlag((ImageView) view.findViewById(R.id.delivery_receipt_flag), (ResizableTextView) view.findViewById(R.id.delivery_receipt));
        mDeliveryDevice = new TextViewWithFlag((ImageView) view.findViewById(R.id.delivery_device_flag), (ResizableTextView) view.findViewById(R.id.delivery_device));
        mReadReceipt = new TextViewWithFlag((ImageView) view.findViewById(R.id.read_receipt_flag), (ResizableTextView) view.findViewById(R.id.read_receipt));
        mFlags = view.findViewById(R.id.flags);

        mMoreInfo = (ExpandablePanel) view.findViewById(R.id.more_info);
        mMoreInfoFlag = (ImageView) view.findViewById(R.id.more_info_flag);
        mMoreInfoHeader = view.findViewById(R.id.more_options_header);

        mProgressBar = (ProgressBar) view.findViewById(R.id.inspect_progress);
        mProgressBarFlag = (ProgressBar) view.findViewById(R.id.inspect_progress_flag);

        // Only the header is given this listener, so onClick never sees another view id.
        mMoreInfoHeader.setOnClickListener(this);

        // Starts collapsed with the expand icon, so the panel state and the arrow agree before the
        // first click.
        hideInfo();
    }

    /**
     * Only the unencrypted case hides the signed and verified rows; the encrypted case leaves
     * their visibility as it was.
     */
    public void setEncrypted(boolean isEncrypted) {
        if (isEncrypted) {
            mEncrypted.setIconAndText(R.attr.iconEncryptedActive, R.string.message_crypted);
        } else {
            mEncrypted.setIconAndText(R.attr.iconEncryptedInactive, R.string.message_not_crypted);
            setSignedAndVerifiedVisible(false);
        }
    }

    public void setSignedAndVerifiedVisible(boolean visible) {
        int visibilityValue = (!visible ?  GONE : VISIBLE);
        mSigned.setVisibility(visibilityValue);
        mVerified.setVisibility(visibilityValue);
    }

    /**
     * Showing the bar also hides the signed and verified rows, but hiding the bar does not bring
     * them back. A later setSigned, setTrust or setSignedAndVerifiedVisible(true) does that.
     */
    public void setProgressBarVisible(boolean visible) {
        if (visible) {
            setSignedAndVerifiedVisible(false);
        }
        mProgressBar.setVisibility(!visible ? GONE : VISIBLE);
        mProgressBarFlag.setVisibility(!visible ? GONE : VISIBLE);
    }

    /**
     * @param sig owner of key sign message
     */
    public void setSigned(boolean isSigned, String sig) {
        // Makes the row visible in every case, even when an earlier setEncrypted(false) or
        // progress bar hid it.
        mSigned.setVisibility(VISIBLE);
        if (isSigned) {
            // A non-empty signer name gives the ok icon with the name as the format argument. A
            // null or empty name while signed gives the broken-signature icon and the
            // cannot-find-key text.
            if (!StringUtils.isNullOrEmpty(sig)) {
                // Keeps only the text before the first '<', trimmed: "Key Owner <address>" becomes
                // "Key Owner". A leading '<' yields an empty name, which is still shown with the
                // ok icon.
                if (sig.contains("<")) {
                    sig = sig.substring(0, sig.indexOf("<")).trim();
                }
                mSigned.setIconAndText(R.attr.iconSignatureOk, R.string.message_signed, sig);
            } else {
                mSigned.setIconAndText(R.attr.iconSignatureBroken, R.string.message_signed_cannot_find_key);
            }

        } else {
            mSigned.setIconAndText(R.attr.iconSignatureUnsigned, R.string.message_not_signed);
        }
    }

    public void setTrust(boolean isTrusted, byte trustLevel) {
        mVerified.setVisibility(VISIBLE);

        // An untrusted key gets the unknown icon and text, whatever trustLevel holds.
        if (!isTrusted) {
            mVerified.setIconAndText(R.attr.iconKeyUnknown, R.string.message_trust_unknown);
        } else {
            // Maps only the listed levels: 0 to unknown, 30 to not trusted, 60 to marginal, and
            // both 120 and 127 to trusted. Any other value leaves the row's previous icon and text
            // in place.
            switch (trustLevel) {
                case 0:
                    mVerified.setIconAndText(R.attr.iconKeyUnknown, R.string.message_trust_unknown);
                    break;
                case 30:
                    mVerified.setIconAndText(R.attr.iconKeyNotTrusted, R.string.message_not_trusted);
                    break;
                case 60:
                    mVerified.setIconAndText(R.attr.iconKeyMarginal, R.string.message_marginal_trusted);
                    break;
                case 120:
                case 127:
                    mVerified.setIconAndText(R.attr.iconKeyTrusted, R.string.message_trusted);
                    break;
            }
        }
    }

    public void setRetentionDate(long retentionDate) {
        // Zero means there is no retention date and hides the row. Any other value is taken as
        // epoch milliseconds and formatted with the default locale's default date style.
        if (retentionDate != 0) {
            java.text.DateFormat df = SimpleDateFormat.getDateInstance();
            mRetentionPolicy.setVisibility(VISIBLE);
            mRetentionPolicy.setText(R.string.retention_policy, df.format(new Date(retentionDate)));
        } else {
            mRetentionPolicy.setVisibility(GONE);
        }
    }

    public void setReadReceipt(boolean requested, boolean read) {
        // When no receipt was requested, the row is hidden and its icon and text are left
        // untouched. Otherwise read picks the done or the in-progress icon and text.
        if (!requested) {
            mReadReceipt.setVisibility(GONE);
        } else {
            mReadReceipt.setVisibility(VISIBLE);
            if (read) {
                mReadReceipt.setIconAndText(R.attr.iconReadReceiptDone, R.string.read_receipt_read);
            } else {
                mReadReceipt.setIconAndText(R.attr.iconReadReceiptProgress, R.string.read_receipt_not_read);
            }
        }
    }

    public void setDeliveryReceipt(boolean requested, boolean delivered) {
        // Same pattern as the read receipt row: hidden unless requested, and then delivered
        // selects the done or in-progress icon and text.
        if (!requested) {
            mDeliveryReceipt.setVisibility(GONE);
        } else {
            mDeliveryReceipt.setVisibility(VISIBLE);
            if (delivered) {
                mDeliveryReceipt.setIconAndText(R.attr.iconReceiveReceiptDone, R.string.delivery_receipt_delivered);
            } else {
                mDeliveryReceipt.setIconAndText(R.attr.iconReceiveReceiptProgress, R.string.delivery_receipt_not_delivered);
            }
        }
    }

    public void setDeliveryDevice(boolean requested, boolean delivered) {
        // Same pattern for the device delivery row; its not-yet state uses the requested text.
        if (!requested) {
            mDeliveryDevice.setVisibility(GONE);
        } else {
            mDeliveryDevice.setVisibility(VISIBLE);
            if (delivered) {
                mDeliveryDevice.setIconAndText(R.attr.iconDeviceReceiveReceiptDone, R.string.delivery_device_delivered);
            } else {
                mDeliveryDevice.setIconAndText(R.attr.iconDeviceReceiveReceiptProgress, R.string.delivery_device_requested);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id. more_options_header:
                switchView();
                break;
        }
    }

    private void switchView() {
        // The panel's own expanded state decides the direction, so the arrow icon follows the
        // panel rather than a separate flag.
        if (mMoreInfo.isExpanded()) {
            hideInfo();
        } else {
            showInfo();
        }
    }

    private void hideInfo() {
        mMoreInfo.collapse();
        mMoreInfoFlag.setImageDrawable(UiUtils.getThemeDrawable(getContext(), R.attr.iconActionExpand));
    }

    private void showInfo() {
        mMoreInfo.expand();
        mMoreInfoFlag.setImageDrawable(UiUtils.getThemeDrawable(getContext(), R.attr.iconActionCollapse));
    }

    /**
     * Inner, non-static helper that reads the outer view's context for theme drawables and
     * strings, and keeps a flag image and a text view in step.
     */
    private class TextViewWithFlag {
        ImageView mFlag;
        ResizableTextView mView;

        TextViewWithFlag(ImageView flag, ResizableTextView view) {
            mFlag = flag;
            mView = view;
        }

        void setVisibility(int visibility) {
            mView.setVisibility(visibility);
            mFlag.setVisibility(visibility);
        }

        /**
         * Resolves the theme attribute once and uses that one drawable both as the text's left
         * compound drawable and as the flag image. The args fill the format placeholders of the
         * string resource.
         */
        void setIconAndText(int attr, int res, Object... args) {
            Drawable sign = UiUtils.getThemeDrawable(getContext(), attr);
            mView.setCompoundDrawablesWithIntrinsicBounds(sign, null, null, null);
            mView.setText(mContext.getString(res, args));
            mFlag.setImageDrawable(sign);
        }

        /**
         * Changes only the text and leaves both icons as they were; the retention row uses it.
         */
        void setText(int res, Object... args) {
            mView.setText(mContext.getString(res, args));
        }
    }
}
