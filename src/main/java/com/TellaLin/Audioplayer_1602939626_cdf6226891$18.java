/*
 * Runnable that fills the track info fields from the wrapped item alone, with blank artist, album,
 * genre and comment. It removes dialog 3, releases music, sets art bitmaps before the fields, then
 * marks info ready and shows dialog 2.
 */
package com.TellaLin;

/**
 * PRIVATE ANONYMOUS CLASS
 */
final class Audioplayer_1602939626_cdf6226891$18 implements Runnable
{
  final Audioplayer_1602939626_cdf6226891 outer;
  final AudioItem          item;

  /** Constructor that wraps AudioItem.  */
  Audioplayer_1602939626_cdf6226891$18(
    final Audioplayer_1602939626_cdf6226891 o, final AudioItem i)
  {
    outer = o;
    item = i;
  }


  public final void run()
  {
    outer.removeDialog(3);
    outer.releaseMusic();
    outer.setArtAlbumBitmaps();
    outer.infoTitle = item.title;
    outer.infoArtist       = outer.infoAlbum = outer.infoGenre = "";
    outer.infoComment      = "";
    outer.infoDescription = item.description;
    outer.setTrackInfoData();
    outer.infoReady = true;
    outer.showDialog(2);
  }
}
