// Stand-in for the ImageWatcher picture viewer (com.github.ielse.imagewatcher), which no registry serves.
// Own code written from the app's callers: puts an ImageWatcher over the activity's content.
package com.github.ielse.imagewatcher;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;

import java.util.List;

public class ImageWatcherHelper {
    private final Activity activity;
    private final ImageWatcher.Loader loader;
    private ImageWatcher watcher;

    private ImageWatcherHelper(Activity activity, ImageWatcher.Loader loader) {
        this.activity = activity;
        this.loader = loader;
    }

    public static ImageWatcherHelper with(Activity activity, ImageWatcher.Loader loader) {
        return new ImageWatcherHelper(activity, loader);
    }

    /** Shows the pictures full screen, starting at position. */
    public ImageWatcherHelper show(List<Uri> urlList, int position) {
        if (watcher == null) {
            watcher = new ImageWatcher(activity);
            watcher.setLoader(loader);
        }
        if (watcher.getParent() == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(watcher, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        watcher.show(urlList, position);
        return this;
    }

    /** True when the viewer was showing and is now closed; false when nothing was shown. */
    public boolean handleBackPressed() {
        return watcher != null && watcher.handleBackPressed();
    }
}
