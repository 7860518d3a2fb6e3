/*
 * A call that returns a Response directly or through a Callback, with progress listening and
 * cancellation.
 */
package com.valretix.common.http.core.call;

import com.valretix.common.http.core.Response;

import java.io.IOException;

public interface Call {

    Call intercept(InterceptListener listener);

    void execute(Callback callback);

    Response execute() throws IOException;

    void cancel();
}
