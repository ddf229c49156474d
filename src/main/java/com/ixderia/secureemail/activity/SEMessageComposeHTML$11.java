/*
 * Receives the editor's content. Only onGetAllTypes acts on it: the mIsSendingMessage flag on the
 * activity decides whether the body goes to sendMessage or to onSaveDraft. The plain and HTML
 * callbacks are ignored.
 */
package com.ixderia.secureemail.activity;

import com.ixderia.secureemail.model.JwsBody;
import com.ixderia.secureemail.view.WebViewRichEditor;

class SEMessageComposeHTML$11 implements WebViewRichEditor.RichEditorListener {
    final /* synthetic */ SEMessageComposeHTML this$0;

    SEMessageComposeHTML$11(SEMessageComposeHTML sEMessageComposeHTML) {
        this.this$0 = sEMessageComposeHTML;
    }

    @Override
    public void onGetPlain(String text, String signature) {
    }

    @Override
    public void onGetHtml(String html, String signature) {
    }

    @Override
    public void onGetAllTypes(JwsBody jwsBody) {
        if (this.this$0.mIsSendingMessage) {
            this.this$0.sendMessage(jwsBody);
        } else {
            this.this$0.onSaveDraft(jwsBody);
        }
    }
}
