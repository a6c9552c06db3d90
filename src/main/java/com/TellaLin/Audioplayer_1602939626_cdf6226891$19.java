/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained,
 * using the outer object as the toast's Context.
 */
package com.TellaLin;

import android.widget.Toast;

/**
 * PRIVATE ANONYMOUS CLASS
 */
final class Audioplayer_1602939626_cdf6226891$19 implements Runnable
{
  final Audioplayer_1602939626_cdf6226891 outer;

  /** Constructor  */
  Audioplayer_1602939626_cdf6226891$19(final Audioplayer_1602939626_cdf6226891 o)
  {
    outer = o;
  }


  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG).show();
  }
}
