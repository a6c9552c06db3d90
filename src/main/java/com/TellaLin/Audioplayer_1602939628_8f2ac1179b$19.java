/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.TellaLin;

import android.widget.Toast;

final class Audioplayer_1602939628_8f2ac1179b$19
  implements Runnable
{
  final Audioplayer_1602939628_8f2ac1179b this$0;

  Audioplayer_1602939628_8f2ac1179b$19(Audioplayer_1602939628_8f2ac1179b this$0)
  {
    this.this$0 = this$0;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The literal 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
