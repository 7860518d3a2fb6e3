package com.valretix.platform.core;

/**
 * A platform that follows the whole lifecycle of the host Activity: resume, pause and destroy.
 */
public interface IUILifecycle extends IUIDisplay, IUIDestroy {
}
