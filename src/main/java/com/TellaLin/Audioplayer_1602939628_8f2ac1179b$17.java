/*
 * When track info arrives, fills the owning player's track fields from the item's title and path
 * and the info's artist, album and genre, then marks the info as shown and replaces dialog 3 with
 * dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939628_8f2ac1179b$17
  implements TrackInfoListener
{
  final Audioplayer_1602939628_8f2ac1179b this$0;
  final AudioItem val$item;

  Audioplayer_1602939628_8f2ac1179b$17(Audioplayer_1602939628_8f2ac1179b this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audioplayer_1602939628_8f2ac1179b.access$5300(this.this$0);
    this.this$0.trackTitle = val$item.title;
    // A null info clears artist, album and genre to empty strings instead of keeping the previous
    // track's values.
    if (paramTrackInfo != null)
    {
      this.this$0.trackArtist = paramTrackInfo.artist;
      this.this$0.trackAlbum = paramTrackInfo.album;
      this.this$0.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
    }
    // The comment is always cleared, because TrackInfo supplies none here.
    this.this$0.trackComment = "";
    this.this$0.trackPath = val$item.path;
    Audioplayer_1602939628_8f2ac1179b.access$5100(this.this$0);
    this.this$0.trackInfoShown = true;
    Audioplayer_1602939628_8f2ac1179b.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
