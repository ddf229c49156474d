/*
 * Collects the details of a message being replied to or forwarded through chained setters and
 * renders them as a quoted header block. The block comes either as HTML with "<br>" breaks and
 * HTML-encoded text fields, or as plain text with newlines. The four public header methods
 * delegate to buildHtmlHeader or buildPlainHeader, which emit the same lines in the same order:
 * start line, optional timestamp line, sender, received and sent times, To, Cc, subject, and the
 * closing line for the header type. Every string comes from resources through the held Context, so
 * the builder needs its Context at build time.
 */
package com.ixderia.secureemail.util;

import android.content.Context;
import android.text.TextUtils;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.model.JwsBody.HeaderType;
import com.ixderia.secureemail.model.JwsRecipientInfo;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class MessageHeaderBuilder implements Serializable
{
    /**
     * Source of the sender line; null omits that line.
     */
    private JwsRecipientInfo from;
    /**
     * Recipient maps; a null or empty map omits its To or Cc line, otherwise the entries are
     * joined with RecipientUtils using DOT_COMMA.
     */
    private HashMap<String, JwsRecipientInfo> to;
    private HashMap<String, JwsRecipientInfo> cc;
    /**
     * Epoch milliseconds; the default 0, or any negative value, omits the received or sent line.
     */
    private long receivedTime = 0;
    private long sentTime = 0;
    /**
     * Null or NONE makes both builders return an empty string; REPLY and FORWARD choose the
     * opening and closing resources.
     */
    private HeaderType headerType;
    /**
     * When true, a line holding the build-time date, or a placeholder, is added; this is the
     * current time, not sentTime or receivedTime.
     */
    private boolean addTimestamp;
    private String subject;
    /**
     * Replaces the sender with a notice only when headerType is FORWARD.
     */
    private boolean hideSenderOnForward;

    /**
     * Transient, so it is not serialized: a deserialized builder holds null here and has no setter
     * to restore it, while both builders read it for every string.
     */
    private transient Context context;

    public MessageHeaderBuilder(Context context)
    {
        this.context = context;
    }

    public Context getContext()
    {
        return context;
    }

    public MessageHeaderBuilder setFrom(JwsRecipientInfo from)
    {
        this.from = from;

        return this;
    }

    public MessageHeaderBuilder setTo(HashMap<String, JwsRecipientInfo> to)
    {
        this.to = to;

        return this;
    }

    public MessageHeaderBuilder setCc(HashMap<String, JwsRecipientInfo> cc)
    {
        this.cc = cc;

        return this;
    }

    public MessageHeaderBuilder setHideSenderOnForward(boolean hide)
    {
        this.hideSenderOnForward = hide;

        return this;
    }

    public MessageHeaderBuilder setReceivedTime(long receivedTime)
    {
        this.receivedTime = receivedTime;

        return this;
    }

    public long getReceivedTime()
    {
        return receivedTime;
    }

    public MessageHeaderBuilder setSentTime(long sentTime)
    {
        this.sentTime = sentTime;

        return this;
    }

    public MessageHeaderBuilder setSubject(String subject)
    {
        this.subject = subject;

        return this;
    }

    public MessageHeaderBuilder setHeaderType(HeaderType headerType)
    {
        this.headerType = headerType;

        return this;
    }

    public HeaderType getHeaderType() { return headerType; }

    public MessageHeaderBuilder setAddTimestamp(boolean addTimestamp)
    {
        this.addTimestamp = addTimestamp;

        return this;
    }

    /**
     * The placeholder variants differ from htmlHeader and plainHeader only in the timestamp line,
     * which uses the placeholder resource instead of the current date, and only when addTimestamp
     * is set.
     */
    public String htmlHeaderWithPlaceholder()
    {
        return buildHtmlHeader(true);
    }

    public String plainHeaderWithPlaceholder()
    {
        return buildPlainHeader(true);
    }

    public String htmlHeader()
    {
        return buildHtmlHeader(false);
    }

    public String plainHeader()
    {
        return buildPlainHeader(false);
    }

    /**
     * Builds the header by string concatenation. from, To, Cc and subject go through
     * TextUtils.htmlEncode, while resource strings and formatted dates are inserted as they are.
     * Example: a REPLY with addTimestamp, a sender and a subject yields the start line, the
     * replied line with the timestamp and a blank line, the From line, the subject line, and the
     * replied end string.
     */
    private String buildHtmlHeader(final boolean withPlaceholders)
    {
        String header = "";
        if(headerType == null || headerType == HeaderType.NONE)
            return header;

        int replyStringRes = 0;
        int replyEndStringRes = 0;
        // Only REPLY and FORWARD reach the body; any other constant throws
        // IllegalArgumentException instead of producing a header with no resources.
        switch (headerType)
        {
            case REPLY:
                replyStringRes = R.string.message_header_replied;
                replyEndStringRes = R.string.message_header_replied_end;
                break;
                
             case FORWARD:
                 replyStringRes = R.string.message_header_forwarded;
                 replyEndStringRes = R.string.message_header_forwarded_end;
                 break;
            default:
                throw new IllegalArgumentException("Unknown header type: " + headerType.name());
        }

        //add header
        header += context.getString(R.string.message_header_start) + "<br>";
        if(addTimestamp)
        {
            String timestamp;
            if (withPlaceholders)
            {
                timestamp = context.getString(R.string.message_header_timestamp_placeholder);
            }
            else
            {
                // The format resource receives a Date formatted at build time, so building twice
                // can give different text.
                timestamp = context.getString(R.string.message_header_timestamp_format, new Date());
            }
            // The replied or forwarded resource takes the timestamp as its argument and is
            // followed by an empty line.
            header += context.getString(replyStringRes, timestamp) + "<br><br>";
        }
        if(from != null)
        {
            if (hideSenderOnForward && headerType == HeaderType.FORWARD) {
                //hide sender mail address if enabled in account settings and action is FORWARD
                header += context.getString(R.string.sender_hidden_by_security_settings) + "<br>";
            } else {
                header += context.getString(R.string.message_header_from, TextUtils.htmlEncode(from.toString())) + "<br>";
            }
        }
        // Received and sent times both go through the same timestamp resource and are shown only
        // when positive.
        if (receivedTime > 0) {
            String receivedDate = context.getString(R.string.message_header_timestamp_format, new Date(receivedTime));
            header += context.getString(R.string.message_header_received, receivedDate) + "<br>";
        }
        if (sentTime > 0) {
            String receivedDate = context.getString(R.string.message_header_timestamp_format, new Date(sentTime));
            header += context.getString(R.string.message_header_sent, receivedDate) + "<br>";
        }
        if(to != null && to.size() > 0)
        {
            String toString = RecipientUtils.joinRecipients(to, RecipientUtils.Separator.DOT_COMMA);
            header += context.getString(R.string.message_header_to, TextUtils.htmlEncode(toString)) + "<br>";
        }
        if(cc != null && cc.size() > 0)
        {
            String ccString = RecipientUtils.joinRecipients(cc, RecipientUtils.Separator.DOT_COMMA);
            header += context.getString(R.string.message_header_copy, TextUtils.htmlEncode(ccString)) + "<br>";
        }
        if(subject != null)
            header += context.getString(R.string.message_header_subject, TextUtils.htmlEncode(subject)) + "<br>";

        // The closing string is appended with no trailing break.
        header += context.getString(replyEndStringRes);
        return header;
    }

    /**
     * Plain-text twin of buildHtmlHeader, with "\n" instead of "<br>" and no HTML encoding; change
     * the two together to keep their lines in step.
     */
    private String buildPlainHeader(final boolean withPlaceholders)
    {
        String header = "";
        if(headerType == null || headerType == HeaderType.NONE)
            return header;

        int replyStringRes = 0;
        int replyEndStringRes = 0;
        switch (headerType)
        {
            case REPLY:
                replyStringRes = R.string.message_header_replied;
                replyEndStringRes = R.string.message_header_replied_end;
                break;

            case FORWARD:
                replyStringRes = R.string.message_header_forwarded;
                replyEndStringRes = R.string.message_header_forwarded_end;
                break;
            default:
                throw new IllegalArgumentException("Unknown header type: " + headerType.name());
        }

        //add header
        header += context.getString(R.string.message_header_start) + "\n";
        if(addTimestamp)
        {
            String timestamp;
            if (withPlaceholders)
            {
                timestamp = context.getString(R.string.message_header_timestamp_placeholder);
            }
            else
            {
                timestamp = context.getString(R.string.message_header_timestamp_format, new Date());
            }
            header += context.getString(replyStringRes, timestamp) + "\n\n";
        }
        if(from != null)
        {
            if (hideSenderOnForward && headerType == HeaderType.FORWARD) {
                //hide sender mail address if enabled in account settings and action is FORWARD
                header += context.getString(R.string.sender_hidden_by_security_settings) + "\n";
            } else {
                header += context.getString(R.string.message_header_from, from.toString()) + "\n";
            }
        }
        if (receivedTime > 0) {
            String receivedDate = context.getString(R.string.message_header_timestamp_format, new Date(receivedTime));
            header += context.getString(R.string.message_header_received, receivedDate) + "\n";
        }
        if (sentTime > 0) {
            String receivedDate = context.getString(R.string.message_header_timestamp_format, new Date(sentTime));
            header += context.getString(R.string.message_header_sent, receivedDate) + "\n";
        }
        if(to != null && to.size() > 0)
        {
            String toString = RecipientUtils.joinRecipients(to, RecipientUtils.Separator.DOT_COMMA);
            header += context.getString(R.string.message_header_to, toString) + "\n";
        }
        if(cc != null && cc.size() > 0)
        {
            String ccString = RecipientUtils.joinRecipients(cc, RecipientUtils.Separator.DOT_COMMA);
            header += context.getString(R.string.message_header_copy, ccString) + "\n";
        }
        if(subject != null)
            header += context.getString(R.string.message_header_subject, subject) + "\n";

        header += context.getString(replyEndStringRes);
        return header;
    }

    /**
     * Lists every field, including the Context, for debugging; the labels carry an "m" prefix that
     * the field names do not.
     */
    @Override
    public String toString()
    {
        return "MessageHeaderBuilder{" +
                "mContext=" + context +
                ", mFrom=" + from +
                ", mTo=" + to +
                ", mCc=" + cc +
                ", mReceivedTime=" + receivedTime +
                ", mSentTime=" + sentTime +
                ", mHeaderType=" + headerType +
                ", mAddTimestamp=" + addTimestamp +
                ", mSubject='" + subject + '\'' +
                ", mHideSenderOnFwd=" + hideSenderOnForward +
                '}';
    }
}
