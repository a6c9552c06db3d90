/*
 * Forwards load results for one AudioItem to the player: a successful fetch goes to onItemFetched,
 * and an error stores its message only when the code is -3 or -1, so all other codes are ignored.
 */
package com.TellaLin;

final class LoadCallbackWrapper implements PlaybackListener.LoadCallback
{
    final AudioItem item;
    final Audioplayer_1602939627_69c205a781 player;

    LoadCallbackWrapper(Audioplayer_1602939627_69c205a781 player, AudioItem audioitem)
    {
        this.player = player;
        item = audioitem;
    }

    @Override
    public final void onLoaded(FetchResult fetchresult)
    {
        player.onItemFetched(item, fetchresult);
    }

    @Override
    public final void onError(String audioerror, int i)
    {
        if (i == -3 || i == -1)
        {
            player.errorMessage = audioerror;
        }
    }
}
