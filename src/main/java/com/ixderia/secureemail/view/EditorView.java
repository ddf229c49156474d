package com.ixderia.secureemail.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.model.JwsBody;
import com.ixderia.secureemail.model.JwsMessageInfo.MessageFormat;
import com.ixderia.secureemail.util.MessageHeaderBuilder;
import com.ixderia.secureemail.util.StringUtils;

/**
 * Message body editor of the compose screen. The plain format is edited in a text field, the other
 * formats in the HTML editor page. The quoted message of a reply or forward is kept apart from
 * the user's own text, and both come back together, as a JwsBody, through onGetAllTypes of the
 * listener, always on the main thread.
 */
public class EditorView extends FrameLayout {
    private static final String STATE_FORMAT = "editor_view_format";
    private static final String STATE_USER_PLAIN = "editor_view_user_plain";
    private static final String STATE_USER_HTML = "editor_view_user_html";
    private static final String STATE_QUOTED_PLAIN = "editor_view_quoted_plain";
    private static final String STATE_QUOTED_HTML = "editor_view_quoted_html";
    private static final String SIGNATURE_SEPARATOR = "\n\n";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private View mPlainView;
    private EditText mPlainEditor;
    private TextView mQuotedView;
    private WebViewRichEditor mRichEditor;
    private WebViewRichEditor.RichEditorListener mListener;

    /**
     * Null until the first setViewType; the first format shown has no earlier text to carry over.
     */
    private MessageFormat mFormat;
    private MessageHeaderBuilder mHeaderBuilder;
    /**
     * HTML of the user's own text as last put into or read from the editor page.
     */
    private String mUserHtml;
    private String mQuotedPlain;
    private String mQuotedHtml;

    public EditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.editor_view_content, this, true);
        mPlainView = findViewById(R.id.plain_view);
        mPlainEditor = (EditText) findViewById(R.id.plain_editor);
        mQuotedView = (TextView) findViewById(R.id.quoted_text);
        mRichEditor = (WebViewRichEditor) findViewById(R.id.rich_editor);
        mRichEditor.setRichEditorListener(mPageListener);
    }

    public void setRichEditorListener(WebViewRichEditor.RichEditorListener listener) {
        mListener = listener;
    }

    public MessageFormat getFormat() {
        return mFormat;
    }

    /**
     * Header of the quoted message, or null for a message that quotes none.
     */
    public MessageHeaderBuilder getHeaderBuilder() {
        return mHeaderBuilder;
    }

    /**
     * Shows the editor of the format. When the format changes between plain and HTML, the text
     * typed so far goes with it; text coming from the HTML page arrives a moment later.
     */
    public void setViewType(MessageFormat format) {
        MessageFormat previous = mFormat;
        mFormat = format;
        boolean plain = format == MessageFormat.PLAIN;
        if (previous != null && (previous == MessageFormat.PLAIN) != plain) {
            if (plain) {
                // Answered through onGetPlain, which fills the text field.
                mRichEditor.getText();
            } else {
                String userPlain = mPlainEditor.getText().toString();
                mUserHtml = getHtml(userPlain);
                mRichEditor.putContent(mQuotedPlain, mQuotedHtml, userPlain, mUserHtml);
            }
        }
        mPlainView.setVisibility(plain ? View.VISIBLE : View.GONE);
        mRichEditor.setVisibility(plain ? View.GONE : View.VISIBLE);
    }

    /**
     * A new message: the text, then the signature after an empty line. Nothing is quoted.
     */
    public void putContent(String text, String signature) {
        mHeaderBuilder = null;
        mQuotedPlain = null;
        mQuotedHtml = null;
        String userPlain = withSignature(text == null ? "" : text, signature);
        showContent(userPlain, getHtml(userPlain));
    }

    /**
     * A saved message, already split into the user's text and the quoted message.
     */
    public void putContent(JwsBody body, MessageHeaderBuilder headerBuilder) {
        mHeaderBuilder = headerBuilder;
        mQuotedPlain = emptyToNull(body.quotedPlain);
        mQuotedHtml = emptyToNull(body.quotedHtml);
        if (mQuotedPlain == null && mQuotedHtml != null) {
            mQuotedPlain = toPlain(mQuotedHtml);
        } else if (mQuotedHtml == null && mQuotedPlain != null) {
            mQuotedHtml = getHtml(mQuotedPlain);
        }
        String userPlain = body.bodyPlain != null ? body.bodyPlain : toPlain(body.bodyHtml);
        String userHtml = !StringUtils.isNullOrEmpty(body.bodyHtml) ? body.bodyHtml : getHtml(userPlain);
        showContent(userPlain, userHtml);
    }

    public void putReplied(String html, String signature, MessageHeaderBuilder headerBuilder) {
        putQuoted(html, signature, headerBuilder);
    }

    public void putForwarded(String html, String signature, MessageHeaderBuilder headerBuilder) {
        putQuoted(html, signature, headerBuilder);
    }

    /**
     * The header builder already carries the reply or forward header type.
     */
    private void putQuoted(String html, String signature, MessageHeaderBuilder headerBuilder) {
        mHeaderBuilder = headerBuilder;
        mQuotedHtml = html == null ? "" : html;
        mQuotedPlain = toPlain(mQuotedHtml);
        String userPlain = withSignature("", signature);
        showContent(userPlain, getHtml(userPlain));
    }

    /**
     * Plain text as HTML: special characters escaped and line breaks as br. Null gives "".
     */
    public String getHtml(String plain) {
        if (plain == null) {
            return "";
        }
        return TextUtils.htmlEncode(plain).replace("\n", "<br>");
    }

    /**
     * Asks for the whole body; it arrives through onGetAllTypes of the listener.
     */
    public void getAllTypes() {
        if (mFormat == MessageFormat.PLAIN) {
            String userPlain = mPlainEditor.getText().toString();
            mUserHtml = getHtml(userPlain);
            JwsBody body = new JwsBody(userPlain, mQuotedPlain, mUserHtml, mQuotedHtml);
            if (mListener != null) {
                mListener.onGetAllTypes(body);
            }
        } else {
            mRichEditor.getAllTypes();
        }
    }

    /**
     * The cursor goes before the text, so above the signature.
     */
    public void requestFocusInEditor() {
        if (mFormat == MessageFormat.PLAIN) {
            mPlainEditor.requestFocus();
            mPlainEditor.setSelection(0);
        } else {
            mRichEditor.requestWebFocus();
        }
    }

    /**
     * The header builder is not saved; its context cannot be carried in a bundle.
     */
    public void saveInstanceState(Bundle outState) {
        if (mFormat != null) {
            outState.putInt(STATE_FORMAT, mFormat.ordinal());
        }
        outState.putString(STATE_USER_PLAIN, mPlainEditor.getText().toString());
        outState.putString(STATE_USER_HTML, mUserHtml);
        outState.putString(STATE_QUOTED_PLAIN, mQuotedPlain);
        outState.putString(STATE_QUOTED_HTML, mQuotedHtml);
    }

    /**
     * defaultFormat is shown when the bundle holds no format.
     */
    public void restoreInstanceState(Bundle savedInstanceState, MessageFormat defaultFormat) {
        mQuotedPlain = savedInstanceState.getString(STATE_QUOTED_PLAIN);
        mQuotedHtml = savedInstanceState.getString(STATE_QUOTED_HTML);
        String userPlain = savedInstanceState.getString(STATE_USER_PLAIN, "");
        String userHtml = savedInstanceState.getString(STATE_USER_HTML);
        showContent(userPlain, userHtml != null ? userHtml : getHtml(userPlain));
        // Both editors already hold the restored text, so nothing is carried over.
        mFormat = null;
        setViewType(MessageFormat.values()[savedInstanceState.getInt(STATE_FORMAT, defaultFormat.ordinal())]);
    }

    /**
     * Fills both editors, so either format shows the same message.
     */
    private void showContent(String userPlain, String userHtml) {
        mUserHtml = userHtml;
        mPlainEditor.setText(userPlain);
        updateQuotedView();
        mRichEditor.putContent(mQuotedPlain, mQuotedHtml, userPlain, userHtml);
    }

    /**
     * Under the text field the quoted message is shown read-only, after its header.
     */
    private void updateQuotedView() {
        if (mQuotedPlain == null) {
            mQuotedView.setText("");
            mQuotedView.setVisibility(View.GONE);
        } else {
            String header = mHeaderBuilder != null ? mHeaderBuilder.plainHeader() : "";
            mQuotedView.setText(StringUtils.isNullOrEmpty(header) ? mQuotedPlain : header + "\n\n" + mQuotedPlain);
            mQuotedView.setVisibility(View.VISIBLE);
        }
    }

    private static String withSignature(String text, String signature) {
        return StringUtils.isNullOrEmpty(signature) ? text : text + SIGNATURE_SEPARATOR + signature;
    }

    private static String emptyToNull(String text) {
        return StringUtils.isNullOrEmpty(text) ? null : text;
    }

    @SuppressWarnings("deprecation")
    private static String toPlain(String html) {
        return StringUtils.isNullOrEmpty(html) ? "" : Html.fromHtml(html).toString();
    }

    /**
     * The page answers on its own thread; the answers are handed on from the main thread.
     */
    private final WebViewRichEditor.RichEditorListener mPageListener = new WebViewRichEditor.RichEditorListener() {
        @Override
        public void onGetPlain(final String userPlainText, final String plainText) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Asked for by setViewType when the plain format was chosen.
                    if (mFormat == MessageFormat.PLAIN) {
                        mPlainEditor.setText(userPlainText);
                    }
                    if (mListener != null) {
                        mListener.onGetPlain(userPlainText, plainText);
                    }
                }
            });
        }

        @Override
        public void onGetHtml(final String userHtmlText, final String htmlText) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mUserHtml = userHtmlText;
                    if (mListener != null) {
                        mListener.onGetHtml(userHtmlText, htmlText);
                    }
                }
            });
        }

        @Override
        public void onGetAllTypes(final JwsBody body) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mUserHtml = body.bodyHtml;
                    if (mListener != null) {
                        mListener.onGetAllTypes(body);
                    }
                }
            });
        }
    };
}
