/*
 * Fallback for track info: it runs the same close, finish and show sequence as the track-info
 * callback, but with no info to use, so only the title and path come from the item and artist,
 * album, genre and comment are blank.
 */
package com.TellaLin;

final class LoadInfoRunnableWrapper
    implements Runnable
{

    final AudioItem item;
    final Audioplayer_1602939627_69c205a781 player;

    @Override
    public final void run()
    {
        player.removeDialog(3);
        player.finishTrackInfoRequest();
        player.hideTrackInfoProgress();
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackPath = item.path;
        player.updateTrackInfoDialog();
        player.trackInfoShown = true;
        player.showDialog(2);
    }

    LoadInfoRunnableWrapper(Audioplayer_1602939627_69c205a781 player, AudioItem audioitem)
    {
        this.player = player;
        item = audioitem;
    }

}
