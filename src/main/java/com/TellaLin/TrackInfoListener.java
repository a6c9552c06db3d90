/*
 * Single-method callback that receives a TrackInfo value object.
 */
package com.TellaLin;

/**
 * Told a track's info once it has been read.
 */
public interface TrackInfoListener
{
  void onTrackInfo(TrackInfo trackInfo);
}
