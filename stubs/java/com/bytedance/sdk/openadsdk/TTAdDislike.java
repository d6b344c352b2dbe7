// Stand-in for the Pangle (ByteDance open-ad) SDK, com.bytedance.sdk.openadsdk, which no registry serves.
// Own code written from the app's callers: only the members the app calls. It serves no ad.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onSelected(int position, String value);

        void onCancel();

        void onRefuse();
    }
}
