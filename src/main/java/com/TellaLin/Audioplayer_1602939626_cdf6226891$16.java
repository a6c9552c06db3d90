package com.TellaLin;

/**
 * PRIVATE ANONYMOUS CLASS
 * Callback for getting a finish with a return TrackInfo.
 */
final class Audioplayer_1602939626_cdf6226891$16 implements TrackInfoFetcher.LoadCallback
{
  /**
   * Outer object whose fields and methods this callback updates.
   */
  final Audioplayer_1602939626_cdf6226891 outer;
  final AudioItem          item;

  /**
   * Constructor that wraps AudioItem.
   */
  Audioplayer_1602939626_cdf6226891$16(
    final Audioplayer_1602939626_cdf6226891 o, final AudioItem a0)
  {
    outer = o;
    item = a0;
  }


  @Override
  public final void onLoaded(FetchResult result)
  {
    // Hands the fetched result for this item to the outer object.
    outer.setTrackInfoFromWeb(item, result);
  }


  @Override
  public final void onStatus(String httpUrl, int fetchResult)
  {
    // Records the URL on the outer object only for these two codes. All other codes are ignored.
    if ((fetchResult == -3)
          || (fetchResult == -1))
      outer.failedInfoUrl = httpUrl;
  }
}
