/*
 * Shared by the stand-ins of the third-party ad SDKs (the real SDKs cannot be had here; a helper of the stand-ins, not a
 * class of any SDK's API): the plain View that takes the place of an SDK's ad screen. It fills the container it is
 * given, else the Activity's content, else (no Activity at hand) an application window. A click on it reports a click;
 * a click on its small close View removes it and reports the close. Content descriptions: "<SDK name> ad" and
 * "<SDK name> close", or the ones a stand-in gives (with none for the close View, the screen has no close View).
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

    /**
     * A listener that runs the given actions (onClose may be null where the screen has no close View).
     */
    public static Listener listener(final Runnable onClick, final Runnable onClose) {
        return new Listener() {
            @Override
            public void onClick() {
                onClick.run();
            }

            @Override
            public void onClose() {
                onClose.run();
            }
        };
    }

    private AdScreen(String description, String closeDescription, Context context, final Listener listener) {
        mRoot = new FrameLayout(context);
        mRoot.setContentDescription(description);
        mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick();
            }
        });
        if (closeDescription == null) {
            return;
        }
        View close = new View(context);
        close.setContentDescription(closeDescription);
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
        return show(name + " ad", name + " close", context, container, listener);
    }

    /**
     * As show(name, ...), with the given content descriptions of the screen and of its close View (null: no close
     * View).
     */
    public static AdScreen show(String description, String closeDescription, Context context, ViewGroup container,
                                Listener listener) {
        int match = ViewGroup.LayoutParams.MATCH_PARENT;
        try {
            AdScreen screen;
            if (container != null) {
                screen = new AdScreen(description, closeDescription, container.getContext(), listener);
                container.addView(screen.mRoot, new ViewGroup.LayoutParams(match, match));
            } else if (context instanceof Activity) {
                screen = new AdScreen(description, closeDescription, context, listener);
                ((Activity) context).addContentView(screen.mRoot, new ViewGroup.LayoutParams(match, match));
            } else {
                Context app = context.getApplicationContext();
                screen = new AdScreen(description, closeDescription, app, listener);
                int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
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
