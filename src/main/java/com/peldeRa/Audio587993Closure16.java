package com.peldeRa;

/**
 * Applies metadata for an audio item when it arrives and
 * remembers the error message for certain error codes.
 */
final class Audio587993Closure16 implements OnlineMetadataTask.Listener {
    final Audio587993 this$0;
    final AudioItem val$item;

    Audio587993Closure16(Audio587993 parent, AudioItem item) {
        this$0 = parent;
        val$item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        Audio587993.access$2900(this$0, val$item, info);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = message;
        }
    }
}
