/*
 * Listener that, once track information arrives, removes dialog 3, fills the owner's track fields
 * from the result and the captured item, marks the info as shown and opens dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939627_8572211789$17
    implements TrackInfoListener
{
    final Audioplayer_1602939627_8572211789 owner;
    final AudioItem item;

    Audioplayer_1602939627_8572211789$17(Audioplayer_1602939627_8572211789 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audioplayer_1602939627_8572211789.access$5300(owner);
        owner.trackUrl = item.url;
        // A null result is allowed and gives empty strings for title, artist and album, not null.
        if(trackinfo != null)
        {
            owner.trackTitle = trackinfo.title;
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
        } else
        {
            owner.trackTitle = "";
            owner.trackArtist = "";
            owner.trackAlbum = "";
        }
        // The comment is always cleared, whether or not a result arrived.
        owner.trackComment = "";
        owner.trackFileName = item.fileName;
        Audioplayer_1602939627_8572211789.access$5100(owner);
        owner.trackInfoShown = true;
        Audioplayer_1602939627_8572211789.access$5500(owner);
        // Dialog 2 is shown last, after every track field has been set.
        owner.showDialog(2);
    }
}
