/*
 * Makes the same player field update as the track-info listener, but with empty artist, album,
 * genre and comment, so only the item's title and path are shown, and then opens dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939628_8f2ac1179b$18
  implements Runnable
{
  final Audioplayer_1602939628_8f2ac1179b this$0;
  final AudioItem val$item;

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1602939628_8f2ac1179b.access$5300(this.this$0);
    // Unlike the listener, this calls access$5500 before the track fields are set, not after.
    Audioplayer_1602939628_8f2ac1179b.access$5500(this.this$0);
    this.this$0.trackTitle = val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackGenre = "";
    this.this$0.trackComment = "";
    this.this$0.trackPath = val$item.path;
    Audioplayer_1602939628_8f2ac1179b.access$5100(this.this$0);
    this.this$0.trackInfoShown = true;
    this.this$0.showDialog(2);
  }

  Audioplayer_1602939628_8f2ac1179b$18(Audioplayer_1602939628_8f2ac1179b this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    val$item = paramAudioItem;
  }
}
