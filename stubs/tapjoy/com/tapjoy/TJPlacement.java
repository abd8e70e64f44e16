/*
 * Stand-in for the Tapjoy ad SDK, which is not served here. Only what the app calls, compiled with
 * the app. It plays no ads and grants nothing: the backend holds the points.
 */
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

/**
 * A placement whose request always succeeds with content ready. Showing it reports, on the main
 * thread, content shown, video start, video complete and content dismissed.
 */
public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TJPlacementVideoListener videoListener;
    private boolean contentAvailable;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void requestContent() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                contentAvailable = true;
                listener.onRequestSuccess(TJPlacement.this);
                listener.onContentReady(TJPlacement.this);
            }
        });
    }

    public void showContent() {
        if (!contentAvailable) {
            return;
        }
        contentAvailable = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onContentShow(TJPlacement.this);
                if (videoListener != null) {
                    videoListener.onVideoStart(TJPlacement.this);
                    videoListener.onVideoComplete(TJPlacement.this);
                }
                listener.onContentDismiss(TJPlacement.this);
            }
        });
    }
}
