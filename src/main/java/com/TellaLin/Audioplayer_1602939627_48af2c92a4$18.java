/*
 * Same path as the track-info listener when no info is available: it removes dialog 3, fills blank
 * artist, album, genre and comment with the item's title and description, and opens dialog 2.
 */
package com.TellaLin;

final class Audioplayer_1602939627_48af2c92a4$18 implements Runnable {
   final Audioplayer_1602939627_48af2c92a4 outer;
   final AudioItem item;
   
   Audioplayer_1602939627_48af2c92a4$18 (Audioplayer_1602939627_48af2c92a4 activity, AudioItem audioItem) {
      super();
      outer = activity;
      item = audioItem;
   }
   
   @Override
   public final void run() {
      outer.removeDialog(3);
      Audioplayer_1602939627_48af2c92a4.access$5300(outer);
      // Unlike the listener, this calls access$5500 before the fields are set.
      Audioplayer_1602939627_48af2c92a4.access$5500(outer);
      outer.infoTitle = item.title;
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
      outer.infoComment = "";
      outer.infoDescription = item.description;
      Audioplayer_1602939627_48af2c92a4.access$5100(outer);
      outer.trackInfoShown = true;
      outer.showDialog(2);
   }
}
