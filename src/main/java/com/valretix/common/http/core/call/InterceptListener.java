/*
 * Receives progress updates: a code, the amount read so far and the content length.
 */
package com.valretix.common.http.core.call;

public interface InterceptListener {
  void onProgress(int code, long alreadyRead, long contentLength);
}
