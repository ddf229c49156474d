package com.ixderia.billing;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Told how much of a response body has been read. A request reports to the listener it carries as
 * its tag, and only through a client made with progress on.
 */
public interface ProgressListener {

    void update(long bytesRead, long contentLength, boolean done);

    static OkHttpClient createClient(boolean withProgress) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (withProgress) {
            builder.addNetworkInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    Response response = chain.proceed(request);
                    if (!(request.tag() instanceof ProgressListener)) {
                        return response;
                    }
                    return response.newBuilder()
                            .body(new ProgressResponseBody(response.body(), (ProgressListener) request.tag()))
                            .build();
                }
            });
        }
        return builder.build();
    }
}
