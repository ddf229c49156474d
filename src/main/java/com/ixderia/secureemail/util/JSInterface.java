/*
 * Declares the callbacks that JavaScript in a WebView editor page calls on the Java side: editor
 * text in plain, HTML and quoted forms, height changes, logging and caret position.
 */
package com.ixderia.secureemail.util;

import android.webkit.JavascriptInterface;

public interface JSInterface
{
    //object name
    String INTERFACE_NAME = "JSInterface";

    @JavascriptInterface
    void onPlainText(String aText, String aQuoteText);

    @JavascriptInterface
    void onHtmlText(String aHtmlText, String aQuoteHtml);

    @JavascriptInterface
    void onAllText(String aEditorText, String aPlainText, String aHtmlText, String aQuoteHtml);

    @JavascriptInterface
    void resizeMe(int newHeight);

    @JavascriptInterface
    void log(String s);

    @JavascriptInterface
    void onCaretMove(int left, int top);

}
