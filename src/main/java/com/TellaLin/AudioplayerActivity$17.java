package com.TellaLin;

final class AudioplayerActivity$17
  implements TrackInfoListener
{
  final AudioplayerActivity this$0;
  final AudioItem val$a;

  AudioplayerActivity$17(AudioplayerActivity paramAudioplayerActivity, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayerActivity;
    val$a = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    this$0.removeDialog(3);
    AudioplayerActivity.access$5300(this$0);
    this$0.trackTitle = val$a.title;
    // Without track info the fields are blanked, so values from an earlier track never carry over.
    if (paramTrackInfo != null)
    {
      this$0.trackArtist = paramTrackInfo.artist;
      this$0.trackAlbum = paramTrackInfo.album;
      this$0.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackComment = "";
    this$0.trackLocation = val$a.location;
    AudioplayerActivity.access$5100(this$0);
    // The ready flag is set before dialog 2 opens.
    this$0.trackInfoReady = true;
    AudioplayerActivity.access$5500(this$0);
    this$0.showDialog(2);
  }
}
