// Stand-in for the Pangle (ByteDance open-ad) SDK, com.bytedance.sdk.openadsdk, which no registry serves.
// Own code written from the app's callers: only the members the app calls. It serves no ad.
package com.bytedance.sdk.openadsdk;

/** A reason a user may give for disliking an ad. */
public class FilterWord {
    private final String id;
    private final String name;

    public FilterWord(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
