/*
 * Listens to a download started for one AudioItem, passing its fetch result together with that
 * item to the host through access$3300.
 */
package com.TellaLin;

final class Audioplayer_1602939625_b426aa4cb1$16
    implements Downloader.DownloadListener
{

    final Audioplayer_1602939625_b426aa4cb1 host;
    final AudioItem item;

    Audioplayer_1602939625_b426aa4cb1$16(Audioplayer_1602939625_b426aa4cb1 audioplayer_1602939625_b426aa4cb1, AudioItem audioitem)
    {
        host = audioplayer_1602939625_b426aa4cb1;
        item = audioitem;
    }

    @Override
    public final void onResult(FetchResult fetchresult)
    {
        Audioplayer_1602939625_b426aa4cb1.access$3300(host, item, fetchresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 store their message as the host's last error; any other code
        // is ignored.
        if(i == -3 || i == -1)
        {
            host.lastErrorMessage = s;
        }
    }
}
