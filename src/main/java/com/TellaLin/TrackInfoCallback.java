/*
 * Fills the activity's track-info fields from the item's title and description and from the
 * returned artist, album and genre, then closes dialog 3 and shows dialog 2.
 */
package com.TellaLin;

final class TrackInfoCallback implements TrackInfoListener {
    private final Audioplayer_1602939626_9a0036cef9 activity;
    private final AudioItem item;

    TrackInfoCallback(Audioplayer_1602939626_9a0036cef9 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.hideProgress();

        activity.infoTitle = item.title;
        // A null TrackInfo still opens the dialog, with blank artist, album and genre.
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoGenre = info.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;

        activity.updateDialogInfo();
        activity.trackInfoLoaded = true;
        activity.updateUi();
        activity.showDialog(2);
    }
}
