/*
 * Displays an email body as HTML in a WebView that sizes itself to its content, so an outer scroll
 * container can scroll it vertically. Callers run configure once, optionally setAttachments, then
 * setText or setPlainText. setText rewrites inline cid: references to local files and loads the
 * wrapped page at once. It then links bare URLs and email addresses on a background task and loads
 * the page again. The reported content height is kept in mHeight and mMinHeight and drives
 * onMeasure. Touches feed a pinch detector that changes text zoom and a gesture detector that
 * handles only horizontal scrolling.
 */
package com.ixderia.secureemail.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ixderia.secureemail.R;
import com.ixderia.secureemail.model.JwsAttachmentInfo;
import com.ixderia.secureemail.oldcode.SecureEmailApplication;
import com.ixderia.secureemail.util.AppLogger;
import com.ixderia.secureemail.util.DensityUtil;
import com.ixderia.secureemail.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

@SuppressLint("SetJavaScriptEnabled")
public class MessageWebView extends WebView implements ScaleGestureDetector.OnScaleGestureListener {
    private static final String TAG = "MessageWebView";

    GestureDetector mDetector;
    ScaleGestureDetector mScaleDetector;
    /**
     * Measured height in pixels; mMinHeight keeps the height from the last sizeCalculated.
     */
    int mHeight = 0;
    int mMinHeight = 0;
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Text zoom percentage floor: the app font ratio times 100, so a ratio of 1.2 gives 120.
     * mScaleFactor starts at the same value because it is declared after mMinScale in this
     * statement.
     */
    private float initialScale,
            mMinScale = SecureEmailApplication.getFontSizeRatio() * 100,
            mScaleFactor = mMinScale;
    private ArrayList<JwsAttachmentInfo> mAttachments;
    String mBaseUrl = "http://";

    private JSInterface mJsInterface = new JSInterface() {

        @Override
        @JavascriptInterface
        public void sizeCalculated(int height) {
            AppLogger.logDebug(TAG, String.valueOf(height));
            // Converts the reported dp height to pixels (500 at density 2 gives 1000) and stores
            // it as both current and minimum height.
            mHeight = DensityUtil.dpToPx(height, getContext());
            mMinHeight = mHeight;
            // Bridge calls from page script arrive off the UI thread, so the layout request is
            // posted to the main looper.
            mHandler.post(() -> {
                requestLayout();
            });

        }
    };

    public MessageWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MessageWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public MessageWebView(Context context)
    {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void configure()
    {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(true);
        setHorizontalScrollbarOverlay(true);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        if (SecureEmailApplication.getK9MessageViewTheme()
                == SecureEmailApplication.Theme.DARK)
        {
            setBackgroundColor(Color.BLACK);
        }

        WebSettings webSettings = getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setUseWideViewPort(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2);

        getSettings().setLightTouchEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(false);
        addJavascriptInterface(mJsInterface, "JSInterface");
        webSettings.setBlockNetworkLoads(false);
        webSettings.setBlockNetworkImage(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setTextZoom((int) mMinScale);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        setOverScrollMode(OVER_SCROLL_NEVER);

        mDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                boolean used = false;
                if (!(v > -1 && v < 1)) {
                    // v is the horizontal distance, and moves under one pixel either way are
                    // ignored. The offset is clamped to 0 on the left and to range minus extent on
                    // the right, so a 1500 px range with a 1000 px extent stays within 0 to 500.
                    int scrolledX = (int) (MessageWebView.this.getScrollX() + v);
                    if (scrolledX < 0) {
                        scrolledX = 0;
                    }
                    int width = MessageWebView.this.computeHorizontalScrollExtent();
                    int range = MessageWebView.this.computeHorizontalScrollRange();
                    if (scrolledX > range - width) {
                        scrolledX = range - width;
                    }
                    // The vertical offset is held at 0; the view is measured at full content
                    // height, so vertical movement belongs to the enclosing scroll view.
                    MessageWebView.this.scrollTo(scrolledX, 0);
                    used = true;
                }

                return used;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }
        });

        mDetector.setIsLongpressEnabled(false);

        mScaleDetector = new ScaleGestureDetector(getContext(), this);

        // Open links in an external app
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mJsInterface.sizeCalculated(view.getContentHeight());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try
                {
                    // Every link goes to an external app as an ACTION_VIEW intent. Returning true
                    // keeps the WebView from navigating itself, even when no app can take the
                    // link.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(url));
                    getContext().startActivity(intent);

                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(getContext(),
                            getContext().getString(R.string.no_handler_for_this_type_of_file),
                            Toast.LENGTH_SHORT).show();
                    AppLogger.logError(e);
                }
                return true;
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the larger of current and minimum height. When both are 0, mode 0 (UNSPECIFIED)
        // lets the WebView choose its own height until a size is reported.
        int newHeight = (mHeight > mMinHeight) ? mHeight : mMinHeight;
        int newSpecMeasure = MeasureSpec.makeMeasureSpec(newHeight, newHeight > 0 ? MeasureSpec.EXACTLY : 0);
        super.onMeasure(widthMeasureSpec, newSpecMeasure);
    }

    public void setText(String content) {
        if (!StringUtils.isNullOrEmpty(content)) {
            try {
                content = new String(content.getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (mAttachments != null)
                for (JwsAttachmentInfo info : mAttachments)
                    if (!StringUtils.isNullOrEmpty(info.contentId))
                        content = content.replaceAll(Pattern.quote("cid:" + info.contentId),
                                "file://" + info.filePath);

            final String wrappedContent = wrapContent(content);

            // The page is shown at once without added links; detectUrls reloads it with links when
            // the background pass finishes.
            loadDataWithBaseURL(mBaseUrl, wrappedContent, "text/html", "utf-8", null);
            resumeTimers();
            detectUrls(content);
        }
    }

    /**
     * detectUrlsInner runs on an AsyncTask worker thread. onPostExecute runs on the UI thread,
     * where the linked HTML replaces the first load.
     */
    private void detectUrls(String content) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return detectUrlsInner(params[0]);
            }

            @Override
            protected void onPostExecute(String s) {
                final String wrappedContent = wrapContent(s);
                pauseTimers();
                loadDataWithBaseURL(mBaseUrl, wrappedContent, "text/html", "utf-8", null);
                resumeTimers();
            }
        }.execute(content);
    }

    /**
     * Adds a device-width viewport and the pre.secureemail style. The body onload reports the
     * scroll height through the JSInterface name registered in configure.
     */
    static String wrapContent(final String content) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"/>" +
                cssStylePre() + "</head>" +
                "<body onload=\"JSInterface.sizeCalculated(document.body.scrollHeight)\">" +
                content + "</body></html>";
    }

    public static String cssStylePre() {
        return "<style type=\"text/css\"> " + "pre.secureemail" +
                " {white-space: pre-wrap; word-wrap:break-word; font-family: sans-serif; margin-top: 0px}</style>";
    }

    final String detectUrlsInner(String content) {

        StringBuilder sb = new StringBuilder();

        String[] tagSplit = content.split("<");

        boolean inTag = false;
        for (int i = 0; i < tagSplit.length; i++) {
            if (i != 0) {
                sb.append("<");
            }

            String part = tagSplit[i];

            if (isTag(part, "a")) {
                inTag = true;
            } else if (isTag(part, "/a")) {
                inTag = false;
            }

            if (inTag) {
                sb.append(part);
            } else {
                String notATag;

                if (part.contains(">")) {
                    int tagEnd = part.indexOf(">") + 1;
                    sb.append(part.substring(0, tagEnd));
                    notATag = part.substring(tagEnd);
                } else {
                    notATag = part;
                }

                if (!StringUtils.isNullOrEmpty(notATag)) {
                    sb.append(wrapUrls(notATag));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Matches case-sensitively and only as a whole name: 'a href' and 'a>' match "a", while
     * 'abbr>' and 'A>' do not.
     */
    private static boolean isTag(String part, String name) {
        return part.startsWith(name) && (part.length() == name.length()
                || !Character.isLetterOrDigit(part.charAt(name.length())));
    }

    /**
     * Rejoining with one space per split keeps runs of spaces, because they become empty words. A
     * word java.net.URL accepts links to itself. Otherwise a word shaped like name@domain gets a
     * mailto link, and any other word is copied as it is.
     */
    private String wrapUrls(String part) {
        StringBuilder sb = new StringBuilder();

        String[] textSplit = part.split(Pattern.quote(" "));
        for (int i = 0; i < textSplit.length; i++) {
            if (i != 0) {
                sb.append(" ");
            }
            String word = textSplit[i];
            if (!StringUtils.isNullOrEmpty(word)) {
                try {
                    URL url = new URL(word);
                    sb.append("<a href=\"").append(url).append("\">").append(url).append("</a>");
                } catch (MalformedURLException e) {
                    if (word.matches("([-_\\.\\w]+)@([-_\\.\\w]+)")) {
                        sb.append("<a href=\"mailto:")
                                .append(word)
                                .append("\">")
                                .append(word)
                                .append("</a>");
                    } else {
                        sb.append(word);
                    }
                }
            }
        }

        return sb.toString();
    }

    public void setPlainText(String content) {
        if (!StringUtils.isNullOrEmpty(content)) {
            // Escaping makes the text show literally, so the inserted br tags are the only '<'
            // that detectUrlsInner then sees.
            content = TextUtils.htmlEncode(content);
            content = content.replaceAll("\\n", "<br/>");
            setText(content);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // The horizontal-scroll detector gets the first claim; the WebView's own handling runs
        // only if it declines.
        return mDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Returning false keeps the detector measuring from the gesture start, so getScaleFactor
        // is cumulative. A start of 120 and a factor of 1.5 gives zoom 180; results under
        // mMinScale are raised to it.
        float valFontSize = initialScale * detector.getScaleFactor();
        float checkFontSize = valFontSize < mMinScale ? mMinScale : valFontSize;
        getSettings().setTextZoom((int) checkFontSize);
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        initialScale = mScaleFactor;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Commits the final zoom and remeasures. mMinHeight is unchanged, so onMeasure never goes
        // below the last reported height.
        float scaled = initialScale * detector.getScaleFactor();
        scaled = scaled < mMinScale ? mMinScale : scaled;

        mScaleFactor = scaled;
        mHeight = DensityUtil.dpToPx(getContentHeight(), getContext());
        Log.d("height", "" + mHeight);
        requestLayout();
    }

    interface JSInterface {
        @JavascriptInterface
        public void sizeCalculated(int height);
    }

    /**
     * Must be set before setText for cid: references to resolve; null skips the rewrite.
     */
    public void setAttachments(ArrayList<JwsAttachmentInfo> attachments) {
        mAttachments = attachments;
    }
}
