package com.TellaLin;

/**
 * Load callback for the audio item val$a.
 */
final class AudioplayerActivity$16
  implements PlaybackListener.LoadCallback
{
  final AudioplayerActivity this$0;
  final AudioItem val$a;

  AudioplayerActivity$16(AudioplayerActivity paramAudioplayerActivity, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayerActivity;
    val$a = paramAudioItem;
  }

  @Override
  public final void onResult(FetchResult paramFetchResult)
  {
    AudioplayerActivity.access$3300(this$0, val$a, paramFetchResult);
  }

  @Override
  public final void onMessage(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message; all other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this$0.errorMessage = paramString;
  }
}
