package com.valretix.common.http.core;

import com.valretix.common.http.core.call.InterceptListener;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * The answer to a request: status code, headers and a body that is read either whole
 * ({@link #getBody()}) or as a stream ({@link #toStream()}).
 */
public class Response {

    private final HttpURLConnection mConnection;
    private final int mCode;
    private final InterceptListener mListener;
    private InputStream mStream;
    private String mBody;
    private boolean mBodyRead;

    public Response(HttpURLConnection connection, int code, InterceptListener listener) {
        mConnection = connection;
        mCode = code;
        mListener = listener;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * The response headers by name; the status line is under the null key.
     */
    public Map<String, List<String>> getHeaders() {
        return mConnection.getHeaderFields();
    }

    /**
     * The Content-Length the server sent, or -1 when unknown.
     */
    public int getContentLength() {
        return mConnection.getContentLength();
    }

    /**
     * The body as UTF-8 text, read once and kept; for an error status it is the error body.
     * Returns null when there is no body or it cannot be read.
     */
    public synchronized String getBody() {
        if (mBodyRead) {
            return mBody;
        }
        mBodyRead = true;
        InputStream in = null;
        try {
            in = mCode >= HttpURLConnection.HTTP_BAD_REQUEST ? mConnection.getErrorStream() : mConnection.getInputStream();
            if (null == in) {
                return null;
            }
            if (null != mListener) {
                in = new ProgressInputStream(in);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            mBody = new String(out.toByteArray(), Charset.forName("UTF-8"));
        } catch (IOException e) {
            mBody = null;
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return mBody;
    }

    /**
     * The body stream of a successful response; throws for an error status (4xx/5xx).
     */
    public synchronized InputStream toStream() throws IOException {
        if (null == mStream) {
            InputStream in = mConnection.getInputStream();
            mStream = null == mListener ? in : new ProgressInputStream(in);
        }
        return mStream;
    }

    /**
     * Releases the body stream and the connection.
     */
    public synchronized void close() {
        if (null != mStream) {
            try {
                mStream.close();
            } catch (IOException ignored) {
            }
        }
        mConnection.disconnect();
    }

    /**
     * Tells the InterceptListener how many body bytes have been read so far.
     */
    private final class ProgressInputStream extends FilterInputStream {

        private long mRead;

        ProgressInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b != -1) {
                progress(1);
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                progress(n);
            }
            return n;
        }

        private void progress(int n) {
            mRead += n;
            mListener.onProgress(mCode, mRead, mConnection.getContentLength());
        }
    }
}
