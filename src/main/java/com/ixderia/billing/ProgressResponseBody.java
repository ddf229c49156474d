/*
 * Wraps a response body so that reading it reports progress to a listener. ProgressListener's
 * client installs it on requests tagged with a listener.
 */
package com.ixderia.billing;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Passes a response body through and reports every read to the listener; done is sent once the
 * source is exhausted.
 */
final class ProgressResponseBody extends ResponseBody {
    private final ResponseBody body;
    private final ProgressListener listener;
    private BufferedSource source;

    ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Built once and kept, so repeated calls share one counting source and total is never
        // reset.
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(body.source()) {
                private long total;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // A read of -1 marks end of stream: it adds nothing to total, and its update
                    // passes done as true. contentLength is -1 when the length is unknown.
                    total += read != -1 ? read : 0;
                    listener.update(total, body.contentLength(), read == -1);
                    return read;
                }
            });
        }
        return source;
    }
}
