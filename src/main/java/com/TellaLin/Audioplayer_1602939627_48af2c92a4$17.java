/*
 * When track info arrives, removes dialog 3, fills the outer object's info fields from the info
 * and from the item, marks track info as shown and opens dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939627_48af2c92a4$17 implements TrackInfoListener {
   final Audioplayer_1602939627_48af2c92a4 outer;
   final com.TellaLin.AudioItem item;
   
   Audioplayer_1602939627_48af2c92a4$17 (Audioplayer_1602939627_48af2c92a4 activity, com.TellaLin.AudioItem audioItem) {
      super();
      outer = activity;
      item = audioItem;
   }
   
   @Override
   public final void onTrackInfo(com.TellaLin.TrackInfo trackInfo) {
      com.TellaLin.TrackInfo ti = trackInfo;
      outer.removeDialog(3);
      Audioplayer_1602939627_48af2c92a4.access$5300(outer);
      outer.infoTitle = item.title;
      // Null info leaves artist, album and genre empty; the title and description always come from
      // the item.
      if (ti != null) {
         outer.infoArtist = ti.artist;
         outer.infoAlbum = ti.album;
         outer.infoGenre = ti.genre;
         }
      else {
         outer.infoArtist = "";
         outer.infoAlbum = "";
         outer.infoGenre = "";
         }
      outer.infoComment = "";
      outer.infoDescription = item.description;
      Audioplayer_1602939627_48af2c92a4.access$5100(outer);
      outer.trackInfoShown = true;
      // Here access$5500 runs after the fields are filled and access$5100 has run.
      Audioplayer_1602939627_48af2c92a4.access$5500(outer);
      outer.showDialog(2);
   }
}
