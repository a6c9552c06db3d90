/*
 * Used when one AudioItem has no track info: it removes dialog 3, fills the host's info fields
 * with the item's title and description and blanks for artist, album, year and comment, then shows
 * dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939625_b426aa4cb1$18
    implements Runnable
{

    final Audioplayer_1602939625_b426aa4cb1 host;
    final AudioItem item;

    Audioplayer_1602939625_b426aa4cb1$18(Audioplayer_1602939625_b426aa4cb1 audioplayer_1602939625_b426aa4cb1, AudioItem audioitem)
    {
        host = audioplayer_1602939625_b426aa4cb1;
        item = audioitem;
    }

    public final void run()
    {
        host.removeDialog(3);
        Audioplayer_1602939625_b426aa4cb1.access$5300(host);
        Audioplayer_1602939625_b426aa4cb1.access$5500(host);
        // Unlike the track-info listener, access$5500 runs here before the fields are filled.
        host.infoTitle = item.title;
        host.infoArtist = "";
        host.infoAlbum = "";
        host.infoYear = "";
        host.infoComment = "";
        host.infoDescription = item.description;
        Audioplayer_1602939625_b426aa4cb1.access$5100(host);
        host.infoDialogShown = true;
        host.showDialog(2);
    }
}
