/*
 * Rich text editor in a WebView that loads a bundled HTML page and talks to it in both directions.
 * Commands go to the page as javascript: URLs through loadUrlImpl, which queues them until
 * onPageFinished marks the page loaded and then replays them in order. The page answers through
 * the JSInterface bridge. Text replies reach the RichEditorListener, while resizeMe and
 * onCaretMove post to the main thread to resize the view and scroll the nearest ScrollView
 * ancestor. Touch handling keeps that ancestor from stealing gestures meant for the editor panel.
 */
package com.ixderia.secureemail.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;

import com.ixderia.secureemail.model.JwsBody;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.DensityUtil;
import com.ixderia.secureemail.util.JSInterface;
import com.ixderia.secureemail.util.StringUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;

@SuppressWarnings({"UnusedDeclaration", "ResultOfMethodCallIgnored"})
public class WebViewRichEditor extends WebView implements ViewTreeObserver.OnScrollChangedListener {

    private static final boolean DEBUG = false;
    public Context mContext;
    RichEditorListener mListener;
    Handler mHandler;
    // Height in pixels that onMeasure forces. Any value not above zero, such as this initial -100,
    // leaves measuring to WebView until resizeMe sets it.
    int mHeight = -100;
    private boolean mLoaded = false;
    // javascript: URLs waiting for the page to finish loading, replayed first in, first out.
    private ArrayList<String> mScript = new ArrayList<>();
    // Set when requestWebFocus runs before the page has loaded; onPageFinished honours it once.
    private boolean mFocusRequested = false;
    private static final String TAG = "RichEdit";
    // Converted to pixels before it is compared with the touch y in onTouch.
    private static final int EDITOR_PANEL_HEIGHT_IN_DP = 44;

    public WebViewRichEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WebViewRichEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public WebViewRichEditor(Context context) {
        this(context, null);
    }

    // Only inflation from XML calls this, so a view built in code does not load the page here.
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Load a file from assets
        this.loadUrl("file:///android_asset/RichEditor/indexMCE.html");
    }

    // In layout-editor mode nothing is set up, including the handler and the bridge. jsInterface
    // is a field initializer, so it already exists when the constructor reaches this registration.
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void init(Context context) {
        if(!isInEditMode()) {
            this.mContext = context;
            // Bridge methods run on a background thread, so any view work they do is posted to
            // this main-looper handler.
            mHandler = new Handler(Looper.getMainLooper());
            getSettings().setLightTouchEnabled(true);
            setVerticalScrollBarEnabled(false);
            setWebChromeClient(new ChromeClient());
            setWebViewClient(new PageInfoReader());
            getSettings().setBuiltInZoomControls(false);
            getSettings().setJavaScriptEnabled(true);
            getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            addJavascriptInterface(jsInterface, "JSInterface");

            addScrollFix();
        }
    }

    // On ACTION_DOWN inside the top 44dp, for example y 50 when 44dp is 88 pixels at density 2,
    // the parent ScrollView is asked not to intercept, so the gesture stays with the page.
    // ACTION_UP always makes the same request.
    private void addScrollFix() {
        this.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int mEditorPosPx = 0;
                        int maxEditorPosPx = DensityUtil.dpToPx(EDITOR_PANEL_HEIGHT_IN_DP, mContext);
                        AppLogger.logDebug("RichEditor", "ACTION_DOWN: Raw y = " + event.getY()
                                + ", mEditorPosPx = " + mEditorPosPx + ", maxEditorPosPx = "
                                + maxEditorPosPx);
                        // touches on the editor panel must not be taken by the parent scroll view
                        if (0 <= event.getY() && event.getY() <= maxEditorPosPx) {
                            ScrollView parentScrollView = getParentScrollView();
                            if (null != parentScrollView) {
                                parentScrollView.requestDisallowInterceptTouchEvent(true);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP: {
                        onScrollChanged();
                        ScrollView parentScrollView = getParentScrollView();
                        if (null != parentScrollView) {
                            parentScrollView.requestDisallowInterceptTouchEvent(true);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // When the view's own handling returns true, the framework skips its second
                // onTouchEvent call.
                return v.onTouchEvent(event);
            }
        });
    }

    // Returns the nearest ScrollView ancestor, including subclasses such as ScrollViewWithCheck,
    // or null when there is none.
    final ScrollView getParentScrollView() {
        ViewParent parent = getParent();
        // search for the parent scroll view
        while (parent != null && !(parent instanceof ScrollView)) {
            parent = parent.getParent();
        }
        return parent != null ? (ScrollView) parent : null;
    }

    private void addOnScrollChangedListener() {
        ScrollView parentScrollView = getParentScrollView();
        if (parentScrollView != null) {
            ViewTreeObserver vto = parentScrollView.getViewTreeObserver();
            vto.addOnScrollChangedListener(this);
        }
    }

    @Override
    public void onScrollChanged() {
    }

    // Every command URL passes through here. When the context is an Activity and this view has
    // focus, runOnUiThread runs the load at once on the UI thread and posts it from any other
    // thread.
    @Override
    public void loadUrl(final String url) {
        if (mContext instanceof Activity && isFocused()) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewRichEditor.super.loadUrl(url);
                }
            });
        } else {
            super.loadUrl(url);
        }
    }

    private final class ChromeClient extends WebChromeClient {
    }

    private final class PageInfoReader extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // mLoaded is set before the replay so that later loadUrlImpl calls load directly. The
            // queue drains through loadUrl, so nothing is re-queued, and a focus request made
            // before the load is applied last.
            mLoaded = true;
            addOnScrollChangedListener();
            while (mScript.size() > 0) {
                loadUrl(mScript.remove(0));
            }
            if (mFocusRequested) {
                requestWebFocus();
                mFocusRequested = false;
            }
        }
    }

    public void setRichEditorListener(final RichEditorListener l) {
        mListener = l;
    }

    // The reply arrives asynchronously through onPlainText and then onGetPlain.
    public void getText() {
        loadUrlImpl("javascript:utils('getText');");
    }

    public void getHtml() {
        loadUrlImpl("javascript:utils('getHtml');");
    }

    // The reply arrives through onAllText as a single JwsBody.
    public void getAllTypes() { loadUrlImpl("javascript:utils('getAllTypes');"); }

    private void onScrolled(final int height, final int pos) {
        AppLogger.logDebug("ScrollView", "height " + height + " pos " + pos);
        int scrollPos;
        if (mHeight - (height - pos) < 0) {
            scrollPos = 0;
        } else {
            scrollPos = DensityUtil.pxToDp(mHeight - (height - pos), mContext);
        }
        AppLogger.logDebug("RichEditor", "scrollPos " + scrollPos);
        loadUrlImpl("javascript:onScrolled(" + scrollPos + ");");
    }

    // Builds a single-quoted JavaScript literal. Null or empty input gives '', and other text is
    // escaped, so it's becomes 'it\'s' and the text cannot end the literal early.
    private String wrap(String str) {
        return "'" + (StringUtils.isNullOrEmpty(str)?"":StringEscapeUtils.escapeEcmaScript(str)) + "'";
    }

    // Sends the values to the page in the order text, html, userPlain, userHtml, as
    // javascript:utils('putContent','a', 'b', 'c', 'd');
    public void putContent(String text, String html, String userPlain, String userHtml) {
        text = wrap(text);
        html = ", " + wrap(html);
        userPlain = ", " + wrap(userPlain);
        userHtml = ", " + wrap(userHtml);

        loadUrlImpl("javascript:utils('putContent'," + text + html + userPlain
                + userHtml + ");");
    }

    // Before the page has loaded, the request is only recorded and onPageFinished carries it out.
    // The method returns true either way.
    public boolean requestWebFocus() {
        if (mLoaded) {
            requestFocus();
            loadUrl("javascript:utils('setFocus');");
        } else {
            mFocusRequested = true;
        }

        return true;
    }

    private void loadUrlImpl(final String url) {
        if (mLoaded) {
            loadUrl(url);
        } else {
            mScript.add(url);
        }
    }

    // Once resizeMe has set mHeight, the height is fixed at exactly that many pixels, whatever the
    // parent offers.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // Called by page script. The text callbacks call the listener directly on the bridge thread,
    // while the callbacks that touch views post to mHandler.
    private final JSInterface jsInterface = new JSInterface() {

        @Override
        @JavascriptInterface
        public void onPlainText(final String userPlainText, final String text) {
            if (mListener != null) {
                mListener.onGetPlain(userPlainText, text);
            }
        }

        @Override
        @JavascriptInterface
        public void onHtmlText(final String userHtmlText, final String html) {
            if (mListener != null) {
                mListener.onGetHtml(userHtmlText, html);
            }
        }

        @Override
        @JavascriptInterface
        public void onAllText(String userPlainText, String userHtmlText, String plainText,
                String htmlText) {
            // Arguments go into JwsBody in the order they arrive.
            if (mListener != null) {
                mListener.onGetAllTypes(new JwsBody(userPlainText, userHtmlText, plainText,
                        htmlText));
            }
        }

        @Override
        @JavascriptInterface
        public void resizeMe(final int height) {
            AppLogger.logDebug(TAG, height + "");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The page height is treated as dp, raised to at least 200 and padded by 10,
                    // so 150 gives 210dp, which is 420 pixels at density 2. Hidden views ignore
                    // it, and requestLayout makes onMeasure apply the new height.
                    if (getVisibility() == VISIBLE) {
                        int h = height;
                        if (h <= 200) {
                            h = 200;
                        }
                        mHeight = DensityUtil.dpToPx(h + 10, mContext);
                        requestLayout();
                    }
                }
            });
        }

        @Override
        @JavascriptInterface
        public void log(final String text) {
            AppLogger.logDebug(TAG, text);
        }

        @Override
        @JavascriptInterface
        public void onCaretMove(final int xOffsetInDp, final int yOffsetInDp) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ScrollView parent = getParentScrollView();
                    if (parent == null) {
                        return;
                    }
                    int oldPos = parent.getScrollY();

                    // pos would put the caret at the bottom of the viewport: content height minus
                    // editor height, plus the caret offset, minus the viewport height. With
                    // content 2000, editor 1000, a caret offset of 600 pixels and a viewport of
                    // 800, pos is 800. It scrolls when pos is below oldPos, or when pos lies above
                    // oldPos by more than the viewport less 60dp. With oldPos 1500 and 60dp equal
                    // to 120 pixels, the limit is 820, so 800 scrolls.
                    int pos = (parent.getChildAt(0).getHeight() - mHeight)
                            + DensityUtil.dpToPx(yOffsetInDp, mContext) - parent.getHeight();
                    AppLogger.logDebug("ScrollView", "received position " + pos + " oldPos "
                            + oldPos + " height " + parent.getHeight());
                    if ((pos > 0) && (pos > oldPos || pos < (oldPos - (parent.getHeight() -
                            DensityUtil.dpToPx(60, mContext))))) {
                        parent.scrollTo(0, pos);
                    }
                }
            });
        }
    };

    // Receives the page's replies to getText, getHtml and getAllTypes on the JavaScript bridge
    // thread, not the main thread.
    public interface RichEditorListener {

        public void onGetPlain(String userPlainText, String plainText);

        public void onGetHtml(String userHtmlText, String htmlText);

        public void onGetAllTypes(final JwsBody body);
    }
}
