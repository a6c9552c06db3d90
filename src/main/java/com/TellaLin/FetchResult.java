package com.TellaLin;

/**
 * What PlaybackListener fetched from a track's location: its bytes, or null when the fetch failed.
 */
public class FetchResult
{
  public final String location;
  public final byte[] data;

  public FetchResult(String location, byte[] data)
  {
    this.location = location;
    this.data = data;
  }
}
