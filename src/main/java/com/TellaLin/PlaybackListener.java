/*
 * Reads a whole resource through java.net.URL into memory on a new thread for each fetch call.
 * Failures go to onMessage first, and then the same thread calls onResult, so both callbacks run
 * off the caller's thread.
 */
package com.TellaLin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches a track (http, https or file) on a thread of its own and hands it to its callback: the
 * message with code -1 when the track can't be read, or -3 when the server answers with an error
 * status, then the result, whose data is null after either.
 */
public class PlaybackListener
{
  public interface LoadCallback
  {
    void onResult(FetchResult result);

    void onMessage(String message, int code);
  }

  private final LoadCallback callback;

  public PlaybackListener(LoadCallback callback)
  {
    this.callback = callback;
  }

  public final void fetch(final String location)
  {
    // Each call starts its own thread, so concurrent fetches can report back in any order.
    new Thread(() -> callback.onResult(new FetchResult(read(location)))).start();
  }

  private byte[] read(String location)
  {
    try
    {
      URLConnection connection = new URL(location).openConnection();
      // Only HTTP connections have a status to check, so a file URL goes straight to reading; a
      // status such as 404 is reported here with code -3 and nothing is read.
      if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400)
      {
        callback.onMessage("HTTP " + ((HttpURLConnection) connection).getResponseCode() + " for " + location, -3);
        return null;
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream())
      {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
        {
          bytes.write(buffer, 0, n);
        }
      }
      return bytes.toByteArray();
    }
    catch (IOException e)
    {
      callback.onMessage(e.toString(), -1);
      return null;
    }
  }
}
