/*
 * Receives track info for one AudioItem and turns it into the host's info dialog: dialog 3 is
 * removed, the title and description come from the item, the artist, album and year from the track
 * info, and dialog 2 is shown last.
 */
package com.TellaLin;

final class Audioplayer_1602939625_b426aa4cb1$17
    implements TrackInfoListener
{

    final Audioplayer_1602939625_b426aa4cb1 host;
    final AudioItem item;

    Audioplayer_1602939625_b426aa4cb1$17(Audioplayer_1602939625_b426aa4cb1 audioplayer_1602939625_b426aa4cb1, AudioItem audioitem)
    {
        host = audioplayer_1602939625_b426aa4cb1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        host.removeDialog(3);
        Audioplayer_1602939625_b426aa4cb1.access$5300(host);
        host.infoTitle = item.title;
        // Null track info blanks artist, album and year instead of failing; the comment is cleared
        // in both cases.
        if(trackinfo != null)
        {
            host.infoArtist = trackinfo.artist;
            host.infoAlbum = trackinfo.album;
            host.infoYear = trackinfo.year;
        } else
        {
            host.infoArtist = "";
            host.infoAlbum = "";
            host.infoYear = "";
        }
        host.infoComment = "";
        host.infoDescription = item.description;
        Audioplayer_1602939625_b426aa4cb1.access$5100(host);
        host.infoDialogShown = true;
        Audioplayer_1602939625_b426aa4cb1.access$5500(host);
        host.showDialog(2);
    }
}
