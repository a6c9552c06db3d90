/*
 * Fills the activity's track fields for one AudioItem without any TrackInfo: the title and URL
 * come from the item, all other fields are empty, and dialog 2 replaces dialog 3.
 */
package com.TellaLin;

final class Audioplayer_1602939628_722ce637d6$18 implements Runnable {
    final AudioItem item;

    final Audioplayer_1602939628_722ce637d6 activity;

    Audioplayer_1602939628_722ce637d6$18(Audioplayer_1602939628_722ce637d6 audioplayer_1602939628_722ce637d6, AudioItem audioitem)
    {
        activity = audioplayer_1602939628_722ce637d6;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1602939628_722ce637d6.access$5300(activity);
        // In the TrackInfoListener path, access$5500 runs after access$5100. Here it runs before
        // the fields are set and before access$5100.
        Audioplayer_1602939628_722ce637d6.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackUrl = item.url;
        Audioplayer_1602939628_722ce637d6.access$5100(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
