/*
 * Runnable that closes dialog 3 and the progress indicator, refreshes the UI, then fills the
 * activity's track-info fields from the AudioItem alone, blanking artist, album, genre and
 * comment, and shows dialog 2.
 */
package com.TellaLin;

final class ShowTrackDialogTask implements Runnable {
    private final Audioplayer_1602939626_9a0036cef9 activity;
    private final AudioItem item;

    ShowTrackDialogTask(Audioplayer_1602939626_9a0036cef9 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideProgress();
        activity.updateUi();

        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.updateDialogInfo();
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}
