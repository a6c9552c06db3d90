/*
 * Requests queue on the IntentService worker and run one at a time. CANCEL intents are caught in
 * onStartCommand on the main thread and stored in cancelTimes as a time per URI. Each request
 * compares that time with its own TIMESTAMP before it starts and after each chunk, so a cancel
 * stops only requests made no later than itself. Data streams into a .part file beside TO_PATH and
 * is renamed into place only when complete. Every broadcast copies the request's extras and adds
 * an error message and byte counts.
 */
package com.TellaLin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI (http, https or file) to TO_PATH one request at a time, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the request's extras. Action
 * CANCEL stops the downloads of its FROM_URI requested before it.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.TellaLin.FileDownloader.action.CANCEL";

	/**
	 * The time of the last cancel of each URI, compared with each request's TIMESTAMP.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here, since onHandleIntent only gets it after the running download.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// A cancel without a TIMESTAMP counts from now, so it stops every request made up to
			// that moment.
			cancelTimes.put(intent.getStringExtra("com.TellaLin.extra.FROM_URI"), intent.getLongExtra("com.TellaLin.extra.TIMESTAMP", System.currentTimeMillis()));
		}
		// The cancel intent still reaches the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request)
	{
		Long cancelTime = cancelTimes.get(request.getStringExtra("com.TellaLin.extra.FROM_URI"));
		// A request without a TIMESTAMP counts as 0, so any cancel of its URI stops it. For
		// example, a request at 1000 and a cancel at 1500 give cancelled, while a new request at
		// 2000 runs.
		return cancelTime != null && cancelTime >= request.getLongExtra("com.TellaLin.extra.TIMESTAMP", 0L);
	}

	private void broadcast(String status, Intent request, String errorMessage, long progressBytes, long totalBytes)
	{
		Intent broadcastIntent = new Intent("com.TellaLin.FileDownloader.broadcast." + status);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(request);
		broadcastIntent.putExtra("com.TellaLin.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.TellaLin.extra.PROGRESS_BYTES", progressBytes);
		broadcastIntent.putExtra("com.TellaLin.extra.TOTAL_BYTES", totalBytes);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		File file = new File(intent.getStringExtra("com.TellaLin.extra.TO_PATH"));
		File partFile = new File(file.getPath() + ".part");
		if (isCancelled(intent))
		{
			broadcast("CANCELLED", intent, null, 0, 0);
			return;
		}
		// An existing file counts as downloaded unless OVERWRITE is set, and no connection is made
		// for it.
		if (file.exists() && !intent.getBooleanExtra("com.TellaLin.extra.OVERWRITE", false))
		{
			broadcast("DOWNLOADED", intent, null, file.length(), file.length());
			return;
		}
		broadcast("DOWNLOADING", intent, null, 0, 0);
		try
		{
			URLConnection connection = new URL(intent.getStringExtra("com.TellaLin.extra.FROM_URI")).openConnection();
			String acceptHeader = intent.getStringExtra("com.TellaLin.extra.ACCEPT_HEADER");
			if (acceptHeader != null)
			{
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// getResponseCode sends the request. For example, a 404 becomes the error message
			// "HTTP 404".
			if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400)
			{
				throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode());
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.TellaLin.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, trimmed and lower-cased, so
			// "Audio/MPEG; charset=x" is checked as "audio/mpeg".
			if (contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase()))
			{
				throw new IOException(getString(R.string.unacceptable_mime_type, contentType));
			}
			// getContentLength gives -1 when the length is unknown; the final PROGRESS then uses
			// the bytes read.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			long lastProgressTime = System.currentTimeMillis();
			// Creates any missing folders above TO_PATH. The result is ignored, so a failure shows
			// up later when the part file cannot be opened.
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile))
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					// A cancel that arrives mid-download leaves the loop, and the check after the
					// streams close deletes the part file.
					if (isCancelled(intent))
					{
						break;
					}
					out.write(buffer, 0, n);
					progressBytes += n;
					// PROGRESS goes out at most once every 250 ms, however small the chunks are.
					if (System.currentTimeMillis() - lastProgressTime >= 250)
					{
						lastProgressTime = System.currentTimeMillis();
						broadcast("PROGRESS", intent, null, progressBytes, totalBytes);
					}
				}
			}
			if (isCancelled(intent))
			{
				partFile.delete();
				broadcast("CANCELLED", intent, null, progressBytes, totalBytes);
				return;
			}
			// The part file is renamed only after its stream is closed, so the final file is
			// complete.
			if (!partFile.renameTo(file))
			{
				throw new IOException("Cannot write " + file);
			}
			// The last PROGRESS reads as complete: when the length was unknown, the total becomes
			// the bytes read.
			broadcast("PROGRESS", intent, null, progressBytes, totalBytes < 0 ? progressBytes : totalBytes);
			broadcast("DOWNLOADED", intent, null, progressBytes, progressBytes);
		}
		catch (IOException e)
		{
			// Any I/O failure deletes the part file and reports byte counts of 0.
			partFile.delete();
			broadcast("ERROR", intent, e.getMessage() != null ? e.getMessage() : e.toString(), 0, 0);
		}
	}
}
