/*
 * Runnable that fills the outer object's track fields with only the item's title and location. It
 * leaves artist, album, year and comment empty, marks the info ready and shows dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939626_8359685777$18
    implements Runnable
{
    final Audioplayer_1602939626_8359685777 outer;
    final AudioItem item;

    Audioplayer_1602939626_8359685777$18(final Audioplayer_1602939626_8359685777 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1602939626_8359685777.access$5300(outer);
        // Unlike the listener in $17, access$5500 runs here before the track fields are set and
        // before trackInfoReady becomes true.
        Audioplayer_1602939626_8359685777.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackLocation = item.location;
        Audioplayer_1602939626_8359685777.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
