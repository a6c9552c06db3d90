/*
 * Forwards loaded track data to the activity together with the item it was requested for.
 */
package com.TellaLin;

final class TrackDataCallback implements PlaybackListener.LoadCallback {
    private final Audioplayer_1602939626_9a0036cef9 activity;
    private final AudioItem item;

    TrackDataCallback(Audioplayer_1602939626_9a0036cef9 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackData data) {
        activity.onTrackDataLoaded(item, data);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 keep the message in trackErrorMessage; any other code is dropped
        // here.
        if (errorCode == -3 || errorCode == -1) {
            activity.trackErrorMessage = message;
        }
    }

}
