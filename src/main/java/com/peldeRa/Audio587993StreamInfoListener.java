package com.peldeRa;

/**
 * Applies metadata for an audio item when it arrives and
 * remembers the error message for certain error codes.
 */
final class Audio587993StreamInfoListener implements OnlineMetadataTask.Listener {
    final Audio587993 activity;
    final AudioItem item;

    Audio587993StreamInfoListener(Audio587993 parent, AudioItem item) {
        activity = parent;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1) {
            activity.lastBadHtml = message;
        }
    }
}
