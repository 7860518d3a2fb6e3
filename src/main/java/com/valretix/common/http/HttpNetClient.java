package com.valretix.common.http;

import com.valretix.common.http.builder.Request;
import com.valretix.common.http.core.Response;
import com.valretix.common.http.core.call.Call;
import com.valretix.common.http.core.call.Callback;
import com.valretix.common.http.core.call.InterceptListener;
import com.valretix.common.http.core.connection.Connection;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP client over {@link java.net.HttpURLConnection}. {@link Call#execute(Callback)} runs the
 * request on a background thread of this client and calls back on that thread, so it may be
 * called from the main thread; {@link Call#execute()} blocks the caller.
 */
public class HttpNetClient {

    private final ExecutorService mExecutor;

    public HttpNetClient() {
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ValretixAds-http-" + mCount.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public Call newCall(Request request) {
        return new RealCall(request);
    }

    /**
     * A GET of the url.
     */
    public Call newCall(String url) {
        return newCall(new Request.Builder().url(url).build());
    }

    private final class RealCall implements Call {

        private final Request mRequest;
        private volatile InterceptListener mInterceptListener;
        private volatile Connection mConnection;
        private volatile boolean mCanceled;

        RealCall(Request request) {
            mRequest = request;
        }

        @Override
        public Call intercept(InterceptListener listener) {
            mInterceptListener = listener;
            return this;
        }

        /**
         * Exactly one of the callback's methods is called, unless the call is canceled first.
         */
        @Override
        public void execute(final Callback callback) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Response response;
                    try {
                        response = execute();
                    } catch (Exception e) {
                        if (!mCanceled) {
                            callback.onFailure(e);
                        }
                        return;
                    }
                    if (mCanceled) {
                        response.close();
                        return;
                    }
                    callback.onResponse(response);
                }
            });
        }

        @Override
        public Response execute() throws IOException {
            if (mCanceled) {
                throw new IOException("Canceled");
            }
            Connection connection = new Connection(mRequest);
            mConnection = connection;
            return connection.connect(mInterceptListener);
        }

        @Override
        public void cancel() {
            mCanceled = true;
            Connection connection = mConnection;
            if (null != connection) {
                connection.disconnect();
            }
        }
    }
}
