package com.peldeRa;

/**
 * Applies metadata for an audio item when it arrives and
 * remembers the source whose status page failed.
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
    public final void onError(String source, int code) {
        if (code == -3 || code == -1) {
            activity.lastBadHtml = source;
        }
    }
}
