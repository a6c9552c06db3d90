/*
 * Forwards the data source loaded for one item to the activity through access$3300, and records
 * the message as the activity's sourceErrorMessage when the code is -3 or -1.
 */
package com.TellaLin;

final class ItemLoadCallback implements DataSourceFactory.DataSourceLoadCallback {
    final Audioplayer_1602939628_277431647a outer;

    final AudioItem item;

    ItemLoadCallback(Audioplayer_1602939628_277431647a activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(AudioDataSource dataSource) {
        Audioplayer_1602939628_277431647a.access$3300(this.outer, this.item, dataSource);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Messages with any other code are dropped.
        if (code == -3 || code == -1)
                this.outer.sourceErrorMessage=message;
    }
}
