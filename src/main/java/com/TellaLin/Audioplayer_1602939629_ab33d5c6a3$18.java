/*
 * Runnable that fills the activity's info fields as the track-info listener does when it has no
 * track info. Artist, album, year and comment are set empty, while title and URL come from the
 * captured item. Unlike that listener, it calls access$5500 before setting the fields, then shows
 * dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939629_ab33d5c6a3$18 implements Runnable
{
    final Audioplayer_1602939629_ab33d5c6a3 this$0;
    final AudioItem val$item;

    Audioplayer_1602939629_ab33d5c6a3$18(Audioplayer_1602939629_ab33d5c6a3 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1602939629_ab33d5c6a3.access$5300(this$0);
        Audioplayer_1602939629_ab33d5c6a3.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;
        Audioplayer_1602939629_ab33d5c6a3.access$5100(this$0);
        this$0.trackInfoRequested = true;
        this$0.showDialog(2);
    }
}
