/*
 * Passes a fetch result to the owning player together with the item it was created for, and keeps
 * the error message only for some error codes.
 */
package com.TellaLin;

final class Audioplayer_1602939628_8f2ac1179b$16 implements PlaybackListener.LoadCallback {
  final Audioplayer_1602939628_8f2ac1179b this$0;
  final AudioItem val$item;

  Audioplayer_1602939628_8f2ac1179b$16(Audioplayer_1602939628_8f2ac1179b this$0, AudioItem paramAudioItem)
  {
    this.this$0 = this$0;
    val$item = paramAudioItem;
  }

  @Override
  public final void onResult(FetchResult paramFetchResult)
  {
    Audioplayer_1602939628_8f2ac1179b.access$3300(this.this$0, val$item, paramFetchResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Any other code, or a success, leaves lastErrorMessage unchanged.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastErrorMessage = paramString;
  }
}
