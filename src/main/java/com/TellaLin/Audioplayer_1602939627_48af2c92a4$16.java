/*
 * Listener tied to one AudioItem: it hands a fetch result with that item to access$3300 on the
 * outer object and keeps only some error messages.
 */
package com.TellaLin;

final class Audioplayer_1602939627_48af2c92a4$16 implements TrackFetcher.Listener {
   final Audioplayer_1602939627_48af2c92a4 outer;
   final com.TellaLin.AudioItem item;
   
   Audioplayer_1602939627_48af2c92a4$16 (Audioplayer_1602939627_48af2c92a4 activity, com.TellaLin.AudioItem audioItem) {
      super();
      outer = activity;
      item = audioItem;
   }
   
   @Override
   public final void onResult(com.TellaLin.FetchResult fetchResult) {
      Audioplayer_1602939627_48af2c92a4.access$3300(outer, item, fetchResult);
   }
   
   @Override
   public final void onError(String errorMessage, int errorCode) {
      // Only codes -3 and -1 store the message; other codes are ignored.
      if ((((errorCode == -3) || (errorCode == -1)))) {
         outer.errorMessage = errorMessage;
      }
   }
}
