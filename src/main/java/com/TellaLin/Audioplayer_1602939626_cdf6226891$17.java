/*
 * Callback that fills the outer object's track info fields once a TrackInfo arrives: it removes
 * dialog 3, releases music, takes title and description from the wrapped item and artist, album
 * and genre from the info, then refreshes the data, marks it ready, sets art bitmaps and shows
 * dialog 2.
 */
package com.TellaLin;

/**
 * PRIVATE ANONYMOUS CLASS
 * Callback for getting a finish with a return TrackInfo.
 */
final class Audioplayer_1602939626_cdf6226891$17 implements TrackInfoListener
{
  final Audioplayer_1602939626_cdf6226891 outer;
  final AudioItem          item;

  /**
   * Constructor that wraps AudioItem.
   */
  Audioplayer_1602939626_cdf6226891$17(
    final Audioplayer_1602939626_cdf6226891 o, final AudioItem a0)
  {
    outer = o;
    item = a0;
  }


  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    outer.removeDialog(3);
    outer.releaseMusic();
    outer.infoTitle = item.title;

    if (info != null)
    {
      outer.infoArtist = info.artist;
      outer.infoAlbum = info.album;
      outer.infoGenre   = info.genre;
    }
    else
    {
      // A null info blanks all three fields instead of keeping values set by an earlier track.
      outer.infoArtist = outer.infoAlbum = outer.infoGenre = "";
    }

    outer.infoComment = "";
    outer.infoDescription     = item.description;
    outer.setTrackInfoData();
    outer.infoReady = true;
    outer.setArtAlbumBitmaps();
    outer.showDialog(2);
  }
}
