/*
 * Immutable holder; onTrackFetched treats null data as a failed fetch.
 */
package com.TellaLin;

/**
 * What PlaybackListener fetched of a track: its bytes, or null when the fetch failed.
 */
public class FetchResult
{
  public final byte[] data;

  public FetchResult(byte[] data)
  {
    this.data = data;
  }
}
