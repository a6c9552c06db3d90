/*
 * Passes track-fetch results back to the activity: a successful result goes to onTrackFetched
 * together with the item it was requested for, and an error message is stored in fetchErrorMessage
 * only when the code is -3 or -1.
 */
package com.TellaLin;

final class Audioplayer_1602939625_4f3552f910$16 implements TrackFetcher.LoadCallback {
    final Audioplayer_1602939625_4f3552f910 activity;
    final AudioItem item;

    Audioplayer_1602939625_4f3552f910$16(final Audioplayer_1602939625_4f3552f910 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(FetchResult result) {
        activity.onTrackFetched(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Messages with any other code are dropped without a record.
        if(code == -3 || code == -1)
            activity.fetchErrorMessage = message;
    }
}
