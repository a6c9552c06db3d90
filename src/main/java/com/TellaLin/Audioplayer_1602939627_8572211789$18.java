/*
 * Runnable that shows dialog 2 with only the captured item's URL and file name, clearing the other
 * track fields.
 */
package com.TellaLin;

final class Audioplayer_1602939627_8572211789$18
    implements Runnable
{
    final Audioplayer_1602939627_8572211789 owner;
    final AudioItem item;

    Audioplayer_1602939627_8572211789$18(Audioplayer_1602939627_8572211789 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1602939627_8572211789.access$5300(owner);
        // Unlike the track-info listener, this accessor runs before the track fields are assigned.
        Audioplayer_1602939627_8572211789.access$5500(owner);
        owner.trackUrl = item.url;
        owner.trackTitle = "";
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackComment = "";
        owner.trackFileName = item.fileName;
        Audioplayer_1602939627_8572211789.access$5100(owner);
        owner.trackInfoShown = true;
        // The dialog is opened only after every field has been set.
        owner.showDialog(2);
    }
}
