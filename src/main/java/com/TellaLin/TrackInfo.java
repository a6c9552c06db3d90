/*
 * Immutable holder of three tag strings; the constructor stores them unchecked, so any of them may
 * be null.
 */
package com.TellaLin;

/**
 * A track's artist, album and genre, as its ID3v2 tag gives them.
 */
public class TrackInfo
{
  public final String artist;
  public final String album;
  public final String genre;

  public TrackInfo(String artist, String album, String genre)
  {
    this.artist = artist;
    this.album = album;
    this.genre = genre;
  }
}
