package com.valretix.ads.checker.view;

/**
 * A floating overlay driven by the checker's LifecycleManager: shown or hidden on each activity
 * resume, dismissed (detached from the window) on each pause. Subclasses attach their own views
 * and call super in each hook.
 */
public abstract class IFloatView {

    /**
     * Attach if needed and make visible.
     */
    public void onShow() {
    }

    /**
     * Keep attached but invisible.
     */
    public void onHide() {
    }

    /**
     * Detach from the window.
     */
    public void onDismiss() {
    }

    public abstract boolean isShowing();

    /**
     * True for a view that shows and hides itself, so LifecycleManager leaves it alone on resume.
     * It is still dismissed on pause.
     */
    public boolean isControlLifeBySelf() {
        return false;
    }
}
