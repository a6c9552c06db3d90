/*
 * Load callback bound to one activity and audio item: a fetched result is passed with both to a
 * static helper of the activity, and some errors store their message.
 */
package com.TellaLin;

final class Audioplayer_1602939627_3ed72de574$16
        implements PlaybackListener.LoadCallback {
    final Audioplayer_1602939627_3ed72de574 activity;
    final AudioItem item;

    Audioplayer_1602939627_3ed72de574$16(Audioplayer_1602939627_3ed72de574 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult result) {
        Audioplayer_1602939627_3ed72de574.access$3300(activity, item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastErrorMessage; other errors are dropped
        // here.
        if ((code == -3) || (code == -1)) {
            activity.lastErrorMessage = message;
        }
    }
}
