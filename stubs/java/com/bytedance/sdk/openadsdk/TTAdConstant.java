// Stand-in for the Pangle (ByteDance open-ad) SDK, com.bytedance.sdk.openadsdk, which no registry serves.
// Own code written from the app's callers: only the members the app calls. It serves no ad.
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {
    /** Interaction type of an ad that downloads an app (the app's code also compares with 4). */
    int INTERACTION_TYPE_DOWNLOAD = 4;
    /** Video orientation: portrait. */
    int VERTICAL = 1;

    /** Scene a full-screen video is shown in. */
    enum RitScenes {
        GAME_GIFT_BONUS
    }
}
