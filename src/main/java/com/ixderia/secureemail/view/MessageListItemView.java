/*
 * Renders one row of a message list, which can be a plain folder entry, a chat entry, a thread
 * entry or a thread summary with a hidden-message count. A caller feeds data through the setters
 * and then calls accept(), which restyles text, icons and background from the read, cached and
 * direction state. Clicks, long clicks and checkbox toggles go to one MessageListItemListener.
 * Call order matters: setViewType must run before setSelected or accept, because the background
 * reads mViewType. setThreadMessagesCount must also run before
 * setViewType(ThreadChatCountMessage).
 */
package com.ixderia.secureemail.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.util.StringUtils;
import com.ixderia.secureemail.util.UiUtils;
import com.ixderia.secureemail.view.flags.DeviceReceiveReceipt;
import com.ixderia.secureemail.view.flags.Direction;
import com.ixderia.secureemail.view.flags.ReadReceipt;
import com.ixderia.secureemail.view.flags.ReceiveReceipt;

public class MessageListItemView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    private Context mContext;

    /**
     * Filled in once by init, except mThreadMessagesCountView, which is looked up only when a
     * thread count row first needs it.
     */
    private TextView mSubject, mPreview, mMessageCount, mDate, mFrom, mThreadMessagesCountView;
    private ImageView mLock, mAttachment, mReadReceiptFlagView, mReceiveReceiptFlagView, mDeviceReceiveReceiptFlagView, mInboxOutboxFlag;
    private LetterCheckBox mLetter;
    private CategoriesRingView mCategories;
    private ProgressBar mProgress;
    private View mMainView, mClickablePart, mThreadCountView, mBottomBorder;

    /**
     * The total number of messages in the thread. The thread count badge shows this value minus
     * two.
     */
    private int mThreadMessagesCount;

    public MessageDetailsView messageDetailsView;

    private ViewType mViewType;
    /**
     * When mIsCached is set, accept shows the incoming-inbox icon whatever mDirection holds.
     */
    private boolean mSelected, mIsCached;
    private boolean mIsRead = false;
    private Direction mDirection = Direction.NONE;


    /**
     * Picks the layout variant. Only the two thread types swap the count view and bottom border,
     * and they also get a plain screen background instead of the selected, read or unread one.
     */
    public enum ViewType {
        SingleFolderMessage, ChatMessage, ThreadChatMessage, ThreadChatCountMessage
    }

    private MessageListItemListener mMessageListItemListener;

    /**
     * Registers this row as click handler of the details view's main field, so tapping it acts
     * like tapping the row. It then appends the view to the message_details container.
     */
    public void setMessageDetailsView(MessageDetailsView messageDetailsView) {
        this.messageDetailsView = messageDetailsView;
        this.messageDetailsView.getMainField().setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.message_details)).addView(messageDetailsView);
    }

    public ProgressBar getProgress() {
        return mProgress;
    }

    public MessageListItemView(Context context) {
        super(context);
        init(context);
    }

    /**
     * LinearLayout has the four-argument constructor only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MessageListItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }


    public MessageListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    public MessageListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Only toggles of the letter checkbox are forwarded. With no listener set, the toggle is
     * ignored.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mMessageListItemListener != null) {
            if (buttonView == mLetter) {
                mMessageListItemListener.onMessageCheckedChangeListener(this, isChecked);
            }
        }
    }

    /**
     * The clickable part and the details main field both report onMessageClick. The thread count
     * view only reaches here after prepareThreadCountMessage attached this listener.
     */
    @Override
    public void onClick(View view) {
        if (mMessageListItemListener != null) {
            if (mClickablePart == view) {
                mMessageListItemListener.onMessageClick(this);
            } else if (mThreadCountView == view) {
                mMessageListItemListener.onThreadCountMessageClick();
            } else if (messageDetailsView != null && messageDetailsView.getMainField() == view) {
                mMessageListItemListener.onMessageClick(this);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returns false when no listener is set, so the long click is not consumed.
        return mMessageListItemListener != null && mMessageListItemListener.onMessageLongClick(this);
    }

    /**
     * Inflating with attachToRoot true makes this LinearLayout the parent of the layout, so every
     * findViewById below searches its children. Long and short clicks are wired only on the
     * clickable part.
     */
    public void init(Context context) {
        mContext = context;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.message_list_item_view, this, true);

        mSubject = (TextView) findViewById(R.id.subject);
        mPreview = (TextView) findViewById(R.id.preview);
        mDate = (TextView) findViewById(R.id.date);
        mFrom = (TextView) findViewById(R.id.from);
        mMainView = findViewById(R.id.main_view);
        mLock = (ImageView) findViewById(R.id.crypt_flag);
        mAttachment = (ImageView) findViewById(R.id.attachment);
        mThreadCountView = findViewById(R.id.thread_count_view);
        mCategories = (CategoriesRingView) findViewById(R.id.categories);
        mInboxOutboxFlag = (ImageView) findViewById(R.id.flag_inbox_outbox);
        mLetter = (LetterCheckBox) findViewById(R.id.char_view);
        mLetter.setOnCheckedChangeListener(this);
        mProgress = (ProgressBar) findViewById(R.id.progressBar);
        mReadReceiptFlagView = (ImageView) findViewById(R.id.read_receipt_flag);
        mReceiveReceiptFlagView = (ImageView) findViewById(R.id.receive_receipt_flag);
        mDeviceReceiveReceiptFlagView = (ImageView) findViewById(R.id.device_receive_receipt_flag);
        mMessageCount = (TextView) findViewById(R.id.letters_count);
        mClickablePart = findViewById(R.id.clickable_part);
        mClickablePart.setOnLongClickListener(this);
        mClickablePart.setOnClickListener(this);
        mBottomBorder = findViewById(R.id.bottom_border);

    }

    public void setMessageListItemListener(MessageListItemListener messageListItemListener) {
        mMessageListItemListener = messageListItemListener;
    }

    public boolean isRead() {
        return mIsRead;
    }

    public void setRead(boolean read) {
        mIsRead = read;
    }

    public void setIsCached(boolean isCached) {
        mIsCached = isCached;
    }

    public Direction getDirection() {
        return mDirection;
    }

    public void setDirection(Direction direction) {
        mDirection = direction;
    }

    /**
     * Chat and thread-chat rows show the inbox/outbox flag and other types hide it. accept() sets
     * that flag's visibility again, so whichever of the two runs last decides it.
     */
    public void setViewType(ViewType viewType) {
        mViewType = viewType;
        boolean showFlag = false;
        switch (viewType) {
            case ThreadChatMessage:
                showFlag = true;
                mThreadCountView.setVisibility(GONE);
                mBottomBorder.setVisibility(VISIBLE);
                break;
            case ChatMessage: {
                showFlag = true;
                break;
            }
            case SingleFolderMessage:
                break;
            case ThreadChatCountMessage:
                mThreadCountView.setVisibility(VISIBLE);
                mBottomBorder.setVisibility(GONE);
                prepareThreadCountMessage();
                break;

        }
        mInboxOutboxFlag.setVisibility(showFlag ? VISIBLE : GONE);
    }

    /**
     * With a count of 5, the badge reads 3. At 2 or below nothing changes: the text stays as it
     * was and no click listener is attached.
     */
    private void prepareThreadCountMessage() {
        if (mThreadMessagesCount > 2) {
            if (mThreadMessagesCountView == null) {
                mThreadMessagesCountView = (TextView) findViewById(R.id.messages_count);
            }
            mThreadCountView.setOnClickListener(this);
            int count = mThreadMessagesCount - 2;
            mThreadMessagesCountView.setText(String.valueOf(count));
        }
    }

    public View getMainView() {
        return mMainView;
    }

    /**
     * 0, 1 and negative counts hide the counter. For example, 3 shows "3".
     */
    public void setMessageCount(int count) {
        if (count > 1) {
            mMessageCount.setText(String.valueOf(count));
            mMessageCount.setVisibility(VISIBLE);
        } else {
            mMessageCount.setVisibility(GONE);
        }
    }

    /**
     * NONE and OFF both hide the icon. Any other value loads the theme drawable named by its mIcon
     * through the shared helper cache.
     */
    public void setReadReceipt(ReadReceipt receipt) {
        if (receipt == ReadReceipt.NONE || receipt == ReadReceipt.OFF) {
            mReadReceiptFlagView.setVisibility(GONE);
        } else {
            mReadReceiptFlagView.setVisibility(VISIBLE);
            Drawable drawable = MessageListItemViewHelper.getInstance(mContext).getDrawable(receipt.mIcon);
            mReadReceiptFlagView.setImageDrawable(drawable);
        }
    }

    /**
     * Same rule as setReadReceipt: NONE or OFF hides the flag, and any other value shows its mIcon
     * drawable.
     */
    public void setDeviceReceiveReceipt(DeviceReceiveReceipt receipt) {
        if (receipt == DeviceReceiveReceipt.NONE || receipt == DeviceReceiveReceipt.OFF) {
            mDeviceReceiveReceiptFlagView.setVisibility(GONE);
        } else {
            mDeviceReceiveReceiptFlagView.setVisibility(VISIBLE);
            Drawable drawable = MessageListItemViewHelper.getInstance(mContext).getDrawable(receipt.mIcon);
            mDeviceReceiveReceiptFlagView.setImageDrawable(drawable);
        }
    }

    /**
     * Same rule as the other receipt setters, applied to the receive receipt flag.
     */
    public void setReceiveReceipt(ReceiveReceipt receiveReceipt) {
        if (receiveReceipt == ReceiveReceipt.NONE || receiveReceipt == ReceiveReceipt.OFF) {
            mReceiveReceiptFlagView.setVisibility(GONE);
        } else {
            mReceiveReceiptFlagView.setVisibility(VISIBLE);
            Drawable drawable = MessageListItemViewHelper.getInstance(mContext).getDrawable(receiveReceipt.mIcon);
            mReceiveReceiptFlagView.setImageDrawable(drawable);
        }
    }

    public void setHasAttachments(boolean hasAttachments) {
        mAttachment.setVisibility(hasAttachments ? VISIBLE : GONE);
    }

    public void setEncrypted(boolean encrypted) {
        mLock.setVisibility(encrypted ? VISIBLE : GONE);
    }

    public void setDate(String date) {
        mDate.setText(date);
    }

    /**
     * While the row is checked, the letter view shows its checked state, so the letter, photo and
     * sender text are all left unchanged. A null or empty photoUri clears the image.
     */
    public void setFrom(String from, String photoUri) {
        if (!mLetter.isChecked()) {
            mLetter.setLetter(from);
            mLetter.setImageURI(StringUtils.isNullOrEmpty(photoUri) ? null : Uri.parse(photoUri));
            mFrom.setText(from);
        }
    }

    /**
     * Resolves a string resource id and then follows the same checked-state rule.
     */
    public void setFrom(int from, String photoUri) {
        setFrom(mContext.getString(from), photoUri);
    }

    public void setSubject(String subject) {
        mSubject.setText(subject);
    }

    public void setPreview(String preview) {
        mPreview.setText(preview);
    }

    /**
     * Takes a string resource id, which TextView resolves itself.
     */
    public void setPreview(int preview) {
        mPreview.setText(preview);
    }

    /**
     * Overrides View.setSelected to drive the letter checkbox and the row background instead.
     */
    @Override
    public void setSelected(boolean selected) {
        mLetter.setChecked(selected);
        mSelected = selected;
        updateBackground();
    }

    /**
     * For non-thread types, selection wins over read state: selected, then read, then unread
     * background. Thread types always use screenBackground.
     */
    private void updateBackground() {
        setBackgroundDrawable(
                !(mViewType.equals(ViewType.ThreadChatCountMessage) || mViewType.equals(ViewType.ThreadChatMessage))
                        ? UiUtils
                        .getThemeDrawable(
                                mContext,
                                mSelected ? R.attr.selectedItemBackground : isRead() ? R.attr.readItemBackground : R.attr.unreadItemBackground)
                        : UiUtils.getThemeDrawable(mContext, R.attr.screenBackground)
        );
    }

    public void setCategories(int[] colors) {
        mCategories.setColors(colors);
    }

    /**
     * Read rows get regular, light-gray text and inactive icons. Unread rows get bold, dark-gray
     * text, a blue date and active icons. Color.BLACK is the fallback when a theme color is
     * missing.
     */
    public void accept() {
        updateBackground();
        mSubject.setTypeface(isRead() ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        mSubject.setTextColor(UiUtils.getThemeColor(mContext, isRead() ? R.attr.textColorLightGray : R.attr.textColorDarkGray, Color.BLACK));
        mFrom.setTypeface(isRead() ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        mFrom.setTextColor(UiUtils.getThemeColor(mContext, isRead() ? R.attr.textColorLightGray : R.attr.textColorDarkGray, Color.BLACK));

        // The flag hides only when the row is not cached and has no direction. That also ensures
        // mDirection is non-null before its mActive or mInactive field is read below.
        if (!mIsCached && (mDirection == Direction.NONE || mDirection == null)) {
            mInboxOutboxFlag.setVisibility(GONE);
        } else {
            mInboxOutboxFlag.setVisibility(VISIBLE);
            Drawable drawable = mIsCached
                    ? MessageListItemViewHelper.getInstance(mContext).getDrawable(isRead() ? R.attr.iconInboxIncomingGrey : R.attr.iconInboxIncomingBlue)
                    : MessageListItemViewHelper.getInstance(mContext).getDrawable(isRead() ? mDirection.mInactive : mDirection.mActive);
            mInboxOutboxFlag.setImageDrawable(drawable);
        }


        mLock.setImageDrawable(MessageListItemViewHelper.getInstance(mContext).getDrawable(isRead() ?
                R.attr.iconEncryptedInactive
                : R.attr.iconEncryptedActive));
        mAttachment.setImageDrawable(MessageListItemViewHelper.getInstance(mContext).getDrawable(isRead()
                ? R.attr.iconAttachmentsInactive
                : R.attr.iconAttachmentsActive));

        mDate.setTextColor(UiUtils.getThemeColor(mContext, isRead() ? R.attr.textColorLightGray : R.attr.textColorBlue, Color.BLACK));
    }

    /**
     * Read by prepareThreadCountMessage, so it must be set before
     * setViewType(ThreadChatCountMessage).
     */
    public void setThreadMessagesCount(int count) {
        mThreadMessagesCount = count;
    }

    /**
     * Receives every user interaction from the row. onMessageLongClick's return value decides
     * whether the long click is consumed.
     */
    public interface MessageListItemListener {
        boolean onMessageLongClick(MessageListItemView view);

        void onMessageClick(MessageListItemView view);

        void onMessageCheckedChangeListener(MessageListItemView view, boolean isChecked);

        void onThreadCountMessageClick();
    }


}
