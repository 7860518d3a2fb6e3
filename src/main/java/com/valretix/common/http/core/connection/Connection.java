package com.valretix.common.http.core.connection;

import com.valretix.common.http.builder.Headers;
import com.valretix.common.http.builder.Request;
import com.valretix.common.http.core.Response;
import com.valretix.common.http.core.call.InterceptListener;
import com.valretix.common.http.core.io.JsonContent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * One exchange with the server over {@link HttpURLConnection}: sends the request line, headers and
 * body, waits for the status line and hands back a {@link Response} that reads the rest.
 */
public class Connection {

    private static final int CONNECT_TIMEOUT_MS = 15 * 1000;
    private static final int READ_TIMEOUT_MS = 30 * 1000;

    public enum Method {
        GET,
        POST
    }

    private final Request mRequest;
    private volatile HttpURLConnection mUrlConnection;

    public Connection(Request request) {
        mRequest = request;
    }

    /**
     * Blocks until the response status is known.
     *
     * @param listener told of the body bytes read from the returned Response; may be null
     */
    public Response connect(InterceptListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mRequest.getUrl()).openConnection();
        mUrlConnection = connection;
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod(mRequest.getMethod().name());
        Headers headers = mRequest.getHeaders();
        for (int i = 0; i < headers.size(); i++) {
            // HttpURLConnection refuses CR/LF in a header value, and Base64.DEFAULT ends its output
            // with "\n" (the AUTHORIZATION header), so the value is trimmed.
            String value = headers.value(i);
            connection.addRequestProperty(headers.name(i), null == value ? "" : value.trim());
        }
        JsonContent content = mRequest.getContent();
        if (null != content) {
            byte[] body = content.intoString().getBytes(Charset.forName("UTF-8"));
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", content.getContentType());
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
                out.flush();
            } finally {
                out.close();
            }
        }
        int code = connection.getResponseCode();
        return new Response(connection, code, listener);
    }

    /**
     * Aborts the exchange; a blocked connect or read then fails with an IOException.
     */
    public void disconnect() {
        HttpURLConnection connection = mUrlConnection;
        if (null != connection) {
            connection.disconnect();
        }
    }
}
