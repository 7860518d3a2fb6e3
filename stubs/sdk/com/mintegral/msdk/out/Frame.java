/*
 * Stand-in for Mintegral's Frame (the real SDK cannot be had here): a frame of native ads; not the
 * real SDK. The stand-in loads no frames, so it is only a type.
 */
package com.mintegral.msdk.out;

public class Frame {
}
