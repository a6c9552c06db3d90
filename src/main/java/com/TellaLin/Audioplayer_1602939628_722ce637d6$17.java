/*
 * Fills the activity's track fields for one AudioItem from the item and the TrackInfo. Between
 * closing dialog 3 and showing dialog 2, it calls access$5300, access$5100 and access$5500 and
 * sets trackInfoShown.
 */
package com.TellaLin;

final class Audioplayer_1602939628_722ce637d6$17 implements TrackInfoListener {
    final AudioItem item;

    final Audioplayer_1602939628_722ce637d6 activity;

    Audioplayer_1602939628_722ce637d6$17(Audioplayer_1602939628_722ce637d6 audioplayer_1602939628_722ce637d6, AudioItem audioitem)
    {
        activity = audioplayer_1602939628_722ce637d6;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audioplayer_1602939628_722ce637d6.access$5300(activity);
        activity.trackTitle = item.title;
        // With null info, artist, album and year become empty strings, so only the title and URL
        // come from the item. The comment is cleared in both cases.
        if (trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackUrl = item.url;
        Audioplayer_1602939628_722ce637d6.access$5100(activity);
        activity.trackInfoShown = true;
        Audioplayer_1602939628_722ce637d6.access$5500(activity);
        activity.showDialog(2);
    }
}
