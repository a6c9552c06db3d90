/*
 * Callback holding an owner and an audio item: it forwards a fetch result to the owner and keeps
 * the reported image URI for two specific result codes.
 */
package com.TellaLin;

final class Audioplayer_1602939627_8572211789$16
    implements PlaybackListener.LoadCallback
{
    final Audioplayer_1602939627_8572211789 owner;
    final AudioItem item;

    Audioplayer_1602939627_8572211789$16(Audioplayer_1602939627_8572211789 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onLoaded(FetchResult fetchResult)
    {
        // Passes the captured item together with the result, so the owner knows which item the
        // fetch was for.
        Audioplayer_1602939627_8572211789.access$3300(owner, item, fetchResult);
    }

    @Override
    public final void onResult(String imageUri, int resultCode)
    {
        // The URI is stored only when resultCode is -3 or -1; any other code leaves the owner's
        // imageUri unchanged.
        if(resultCode == -3 || resultCode == -1)
            owner.imageUri = imageUri;
    }
}
