/*
 * Shared by the stand-ins of the third-party ad SDKs (the real SDKs cannot be had here; a helper of the stand-ins, not a
 * class of any SDK's API): the plain View that takes the place of an SDK's ad screen. It fills the container it is
 * given, else the Activity's content, else (no Activity at hand) an application window. A click on it reports a click;
 * a click on its small close View removes it and reports the close. Content descriptions: "<SDK name> ad" and
 * "<SDK name> close".
 */
package com.valretix.stubs;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public final class AdScreen {
    private static final int CLOSE_SIZE_PX = 96;

    public interface Listener {
        void onClick();

        void onClose();
    }

    private final FrameLayout mRoot;
    private WindowManager mWindowManager;
    private boolean mShown;

    private AdScreen(String name, Context context, final Listener listener) {
        mRoot = new FrameLayout(context);
        mRoot.setContentDescription(name + " ad");
        mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick();
            }
        });
        View close = new View(context);
        close.setContentDescription(name + " close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismiss()) {
                    listener.onClose();
                }
            }
        });
        mRoot.addView(close, new FrameLayout.LayoutParams(CLOSE_SIZE_PX, CLOSE_SIZE_PX, Gravity.TOP | Gravity.END));
    }

    /**
     * Shows a new screen (main thread only). Returns null when the window cannot be added.
     */
    public static AdScreen show(String name, Context context, ViewGroup container, Listener listener) {
        int match = ViewGroup.LayoutParams.MATCH_PARENT;
        try {
            AdScreen screen;
            if (container != null) {
                screen = new AdScreen(name, container.getContext(), listener);
                container.addView(screen.mRoot, new ViewGroup.LayoutParams(match, match));
            } else if (context instanceof Activity) {
                screen = new AdScreen(name, context, listener);
                ((Activity) context).addContentView(screen.mRoot, new ViewGroup.LayoutParams(match, match));
            } else {
                Context app = context.getApplicationContext();
                screen = new AdScreen(name, app, listener);
                int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE;
                WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
                windowManager.addView(screen.mRoot,
                        new WindowManager.LayoutParams(match, match, type, 0, PixelFormat.TRANSLUCENT));
                screen.mWindowManager = windowManager;
            }
            screen.mShown = true;
            return screen;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Removes the screen without reporting anything; false when it was already removed.
     */
    public boolean dismiss() {
        if (!mShown) {
            return false;
        }
        mShown = false;
        if (mWindowManager != null) {
            mWindowManager.removeView(mRoot);
        } else if (mRoot.getParent() instanceof ViewGroup) {
            ((ViewGroup) mRoot.getParent()).removeView(mRoot);
        }
        return true;
    }
}
