/*
 * Displays one attachment row with a type icon, a name, an info text and an action button that
 * becomes a progress bar while downloading. The type is either derived from the file name or set
 * directly. Each type and state enum value carries the theme attribute of its icon. Clicks on the
 * open area and on the action button go to an AttachmentViewListener, which receives this view and
 * can read its type and state back.
 */
package com.ixderia.secureemail.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.util.UiUtils;

public class AttachmentView extends LinearLayout implements View.OnClickListener {
    private ImageView mIcon;
    private TextView mName;
    private TextView mInfo;
    private ImageButton mAttachmentAction;
    private View mProgressBar;

    private Context mContext;
    /**
     * Optional; while it is null, clicks on the row do nothing.
     */
    private AttachmentViewListener mListener;
    private AttachmentType mAttachmentType;
    private AttachmentState mAttachmentState;

    public AttachmentView(Context context) {
        // Delegates with null attributes, so init still runs exactly once.
        this(context, null);
    }

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AttachmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AttachmentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.attachment_view_inner, this, true);

        mIcon = (ImageView) view.findViewById(R.id.attachment_icon);
        mName = (TextView) view.findViewById(R.id.attachment_name);
        mInfo = (TextView) view.findViewById(R.id.attachment_info);

        view.findViewById(R.id.attachment_open).setOnClickListener(this);

        mAttachmentAction = (ImageButton) view.findViewById(R.id.attachment_action);
        mAttachmentAction.setOnClickListener(this);
        mProgressBar = view.findViewById(R.id.state_progressBar);
    }

    public void setAttachmentListener(AttachmentViewListener listener) {
        mListener = listener;
    }

    public void setAttachmentType(String fileName) {
        // Checks run in order and are case-sensitive. The split-PGP pattern must be tested before
        // the plain .pgp suffix, because a name like "PGPexch.htm.pgp" also ends in .pgp and would
        // otherwise become Encrypted. matches needs the whole name to fit, so the name must end in
        // .pgp and contain "PGPexch" followed later by ".htm". A name like "file.PGP" falls
        // through to File, and a null name throws NullPointerException.
        if (fileName.matches(".*?PGPexch.*?\\.htm.*?\\.pgp")) {
            setAttachmentType(AttachmentType.PartitionPgp);
        } else if (fileName.endsWith(".vcf") || fileName.endsWith(".vcard")){
            setAttachmentType(AttachmentType.Contact);
        } else if (fileName.endsWith(".asc")) {
            setAttachmentType(AttachmentType.Key);
        } else if (fileName.endsWith(".gpg") || fileName.endsWith(".pgp")) {
            setAttachmentType(AttachmentType.Encrypted);
        } else {
            setAttachmentType(AttachmentType.File);
        }
    }

    public void setAttachmentType(AttachmentType type) {
        mAttachmentType = type;
        // Stores the type and swaps the icon at once, resolved from the current theme.
        mIcon.setImageDrawable(UiUtils.getThemeDrawable(mContext, type.getIconAttr()));
    }

    public AttachmentType getAttachmentType() {
        return mAttachmentType;
    }

    public void setAction(AttachmentState action) {
        // The state is stored before the switch, so getAttachmentState reports Downloading too,
        // even though that state has no icon.
        mAttachmentState = action;
        
        switch (action) {
            // Downloading shows only the progress bar; its -1 icon attribute is never read because
            // the button is hidden.
            case Downloading:
                mProgressBar.setVisibility(VISIBLE);
                mAttachmentAction.setVisibility(GONE);
                break;
            // Every other state shows the button with that state's icon; for example, moving from
            // Downloading to Downloaded swaps the progress bar back to the downloaded icon.
            default:
                mProgressBar.setVisibility(GONE);
                mAttachmentAction.setVisibility(VISIBLE);
                mAttachmentAction.setImageDrawable(UiUtils.getThemeDrawable(mContext, action.getIconAttr()));
                break;
        }
    }

    public AttachmentState getAttachmentState() {
        return mAttachmentState;
    }

    public void setName(CharSequence name) {
        mName.setText(name);
    }

    public void setInfo(CharSequence info) {
        mInfo.setText(info);
    }

    @Override
    public void onClick(View v) {
        if (mListener == null) {
            return;
        }

        // The open area triggers the main action and the action button triggers the icon action.
        // The listener decides what each means for the current state.
        switch (v.getId()) {
            case R.id.attachment_open:
                mListener.onMainAction(this);
                break;

            case R.id.attachment_action:
                mListener.onIconAction(this);
                break;
        }
    }

    public enum AttachmentType {
        File(R.attr.iconAttachmentFile),
        Key(R.attr.iconAttachmentKey),
        Contact(R.attr.iconAttachmentContact),
        PartitionPgp(R.attr.iconAttachmentPartitionPGP),
        Encrypted(R.attr.iconAttachmentEncrypted),
        ;

        private int mIconAttr;

        AttachmentType(int attr) {
            mIconAttr = attr;
        }

        public int getIconAttr() {
            return mIconAttr;
        }
    }

    public enum AttachmentState {
        Download(R.attr.iconAttachmentDownload),
        /**
         * Has no icon attribute; setAction never looks one up for this state.
         */
        Downloading(-1),
        Downloaded(R.attr.iconAttachmentDownloaded),
        Remove(R.attr.iconAttachmentRemove),
        ;

        private int mIconAttr;

        AttachmentState(int attr) {
            mIconAttr = attr;
        }

        public int getIconAttr() {
            return mIconAttr;
        }
    }

    public interface AttachmentViewListener {
        void onMainAction(AttachmentView view);
        void onIconAction(AttachmentView view);
    }
}
