/*
 * Track-info listener that removes dialog 3 and fills the activity's info fields, then shows
 * dialog 2. Title and URL always come from the captured item and the comment is always cleared. A
 * null result leaves artist, album and year empty rather than unset. trackInfoRequested is set
 * before access$5500 runs and before the dialog is shown.
 */
package com.TellaLin;

final class Audioplayer_1602939629_ab33d5c6a3$17 implements TrackInfoListener
{
    final Audioplayer_1602939629_ab33d5c6a3 this$0;
    final AudioItem val$item;

    Audioplayer_1602939629_ab33d5c6a3$17(Audioplayer_1602939629_ab33d5c6a3 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1602939629_ab33d5c6a3.access$5300(this$0);
        this$0.infoTitle = val$item.title;

        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }

        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;
        Audioplayer_1602939629_ab33d5c6a3.access$5100(this$0);
        this$0.trackInfoRequested = true;
        Audioplayer_1602939629_ab33d5c6a3.access$5500(this$0);
        this$0.showDialog(2);
    }
}
