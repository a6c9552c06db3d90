/*
 * Receives track info for one AudioItem and fills the outer object's track fields with it, then
 * removes dialog 3 and shows dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939626_8359685777$17
    implements TrackInfoListener
{
    final Audioplayer_1602939626_8359685777 outer;
    final AudioItem item;

    Audioplayer_1602939626_8359685777$17(final Audioplayer_1602939626_8359685777 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audioplayer_1602939626_8359685777.access$5300(outer);
        outer.trackTitle = item.title;
        // Title and location always come from the item. A null trackInfo leaves artist, album and
        // year as empty strings, and the comment is always cleared.
        if(trackInfo != null)
        {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackLocation = item.location;
        Audioplayer_1602939626_8359685777.access$5100(outer);
        // trackInfoReady is set only after every field is filled, and before access$5500 and
        // showDialog(2) run.
        outer.trackInfoReady = true;
        Audioplayer_1602939626_8359685777.access$5500(outer);
        outer.showDialog(2);
    }
}
