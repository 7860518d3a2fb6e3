/*
 * Shows short or long toasts from any thread by posting them to a handler on the main looper.
 */
package com.valretix.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

  private static Handler sHandler = new Handler(Looper.getMainLooper());

  public static synchronized void makeShortToast(final Context context, final String message) {
    sHandler.post(new Runnable() {
      @Override
      public void run() {
        // String concatenation turns a null message into the text "null" instead of passing null
        // to Toast.
        Toast.makeText(context, "" + message, Toast.LENGTH_SHORT).show();
      }
    });
  }

  public static synchronized void makeLongToast(final Context context, final String message) {
    sHandler.post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(context, "" + message, Toast.LENGTH_LONG).show();
      }
    });
  }
}
