/*
 * Download listener tied to one activity and one audio item: each result goes, with the item, to
 * access$3300 on the activity, and a status message whose code is -3 or -1 is stored as the
 * activity's errorMessage; other codes are ignored.
 */
package com.TellaLin;

final class Audioplayer_1602939629_ab33d5c6a3$16 implements Fetcher.DownloadListener
{
    final Audioplayer_1602939629_ab33d5c6a3 this$0;
    final AudioItem val$item;

    Audioplayer_1602939629_ab33d5c6a3$16(Audioplayer_1602939629_ab33d5c6a3 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onResult(FetchResult fetchresult)
    {
        Audioplayer_1602939629_ab33d5c6a3.access$3300(this$0, val$item, fetchresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            this$0.errorMessage = s;
        }
    }
}
