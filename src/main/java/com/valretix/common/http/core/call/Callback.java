/*
 * Receives a call's outcome: a Response on success, otherwise the Exception.
 */
package com.valretix.common.http.core.call;

import com.valretix.common.http.core.Response;

public interface Callback {

  void onResponse(Response response);

  void onFailure(Exception exception);
}
