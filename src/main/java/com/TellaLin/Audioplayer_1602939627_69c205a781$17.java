/*
 * Handles a track-info reply for one item: it closes dialog 3, ends the pending request, fills the
 * player's track fields from the item and the info, using empty strings when the info is null,
 * then refreshes and shows dialog 2.
 */
package com.TellaLin;

final class LoadInfoCallbackWrapper
    implements TrackInfoListener
{

    final AudioItem item;
    final Audioplayer_1602939627_69c205a781 player;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        player.finishTrackInfoRequest();
        player.trackTitle = item.title;
        if (trackinfo != null)
        {
            player.trackArtist = trackinfo.artist;
            player.trackAlbum = trackinfo.album;
            player.trackGenre = trackinfo.genre;
        } else
        {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
        }
        player.trackComment = "";
        player.trackPath = item.path;
        player.updateTrackInfoDialog();
        // The flag is set after the fields are refreshed and before the dialog is shown.
        player.trackInfoShown = true;
        player.hideTrackInfoProgress();
        player.showDialog(2);
    }

    LoadInfoCallbackWrapper(Audioplayer_1602939627_69c205a781 player, AudioItem audioitem)
    {
        this.player = player;
        item = audioitem;
    }

}
