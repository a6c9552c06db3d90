/*
 * Listener for one AudioItem's fetch. Fetched data is passed with the item to access$3300 on the
 * outer object. Error codes -3 and -1 store their message in outer.lastErrorMessage, and other
 * codes are ignored.
 */
package com.TellaLin;

final class Audioplayer_1602939626_8359685777$16
    implements ItemFetcher.Listener
{
    final Audioplayer_1602939626_8359685777 outer;
    final AudioItem item;

    Audioplayer_1602939626_8359685777$16(final Audioplayer_1602939626_8359685777 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onFetched(final FetchedData data)
    {
        Audioplayer_1602939626_8359685777.access$3300(outer, item, data);
    }

    @Override
    public final void onError(final String message, final int i)
    {
        if(i == -3 || i == -1) {
            outer.lastErrorMessage = message;
        }
    }
}
