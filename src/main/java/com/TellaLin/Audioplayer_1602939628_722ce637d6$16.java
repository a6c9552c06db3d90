/*
 * Receives the outcome of a load for one AudioItem. A result is passed with the activity and item
 * to access$3300, and a status message is stored in the activity's errorMessage only for some
 * codes.
 */
package com.TellaLin;

final class Audioplayer_1602939628_722ce637d6$16 implements PlaybackListener.LoadCallback {
    final AudioItem item;

    final Audioplayer_1602939628_722ce637d6 activity;

    Audioplayer_1602939628_722ce637d6$16(Audioplayer_1602939628_722ce637d6 audioplayer_1602939628_722ce637d6, AudioItem audioitem)
    {
        activity = audioplayer_1602939628_722ce637d6;
        item = audioitem;
    }

    @Override
    public final void onResult(FetchResult fetchresult)
    {
        Audioplayer_1602939628_722ce637d6.access$3300(activity, item, fetchresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 keep their message
        if (code == -3 || code == -1)
        {
            activity.errorMessage = message;
        }
    }
}
