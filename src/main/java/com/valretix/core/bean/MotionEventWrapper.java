package com.valretix.core.bean;

/**
 * Touch-down and touch-up coordinates of a click on a native ad view, handed to platforms that
 * report where the ad was clicked. Coordinates not set stay 0.
 */
public class MotionEventWrapper {

    public float downX;

    public float downY;

    public float upX;

    public float upY;
}
