package com.TellaLin;

/**
 * Fallback that shows only title and location for val$a.
 */
final class AudioplayerActivity$18
  implements Runnable
{
  final AudioplayerActivity this$0;
  final AudioItem val$a;

  AudioplayerActivity$18(AudioplayerActivity paramAudioplayerActivity, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayerActivity;
    val$a = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    AudioplayerActivity.access$5300(this$0);
    AudioplayerActivity.access$5500(this$0);
    this$0.trackTitle = val$a.title;
    // Artist, album, genre and comment are blanked so no earlier track's values remain.
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    this$0.trackLocation = val$a.location;
    AudioplayerActivity.access$5100(this$0);
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
  }
}
