/*
 * Stand-in for Toutiao's TTAdDislike (the real SDK cannot be had here): holds the callback of an
 * ad's dislike (close) control; not the real SDK.
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {

    interface DislikeInteractionCallback {

        void onSelected(int position, String value);

        void onCancel();
    }
}
