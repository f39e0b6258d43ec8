/*
 * Fetches the 7.html status page from the stream's host and port, parses its comma line into a
 * ShoutcastInfo and reports it through the callback. A failed read reports -1 and a page that
 * doesn't parse reports -3. Either error is followed by the shared empty info, so onPrepared is
 * called exactly once unless the task is cancelled.
 */
package com.cyvira.jahana;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Reads a SHOUTcast stream's status page, http://host:port/7.html, in the background and calls
// back from the background thread.
class OnlineTrackInfoLoader extends TrackInfoTask<String, Void>
{
	private final TrackPreparer.Callback callback;

	OnlineTrackInfoLoader(TrackPreparer.Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(String... uris)
	{
		String uri = uris[0];
		String html;
		try
		{
			URL url = new URL(uri);
			// Only the protocol, host and port of the stream URI are kept. A URI with no port
			// gives -1, which makes the new URL use the protocol's default port.
			HttpURLConnection connection = (HttpURLConnection)new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
			// SHOUTcast answers a browser's agent with the HTML page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try
			{
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				while((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
				in.close();
				html = out.toString("UTF-8");
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			html = null;
		}
		// A task cancelled before this point calls back nothing, even when the page was read.
		if(isCancelled()) return null;
		if(html == null)
		{
			// The page is missing: -1.
			callback.onError(uri, -1);
			callback.onPrepared(ShoutcastInfo.empty());
			return null;
		}
		ShoutcastInfo info = parse(html);
		if(info == null)
		{
			// The page is not a status line: -3.
			callback.onError(uri, -3);
			callback.onPrepared(ShoutcastInfo.empty());
		}
		else callback.onPrepared(info);
		return null;
	}

	// "current,status,peak,max,unique,bitrate,song title", maybe inside <body>...</body>; the
	// song title may hold commas. Null when the page is not in that form.
	private static ShoutcastInfo parse(String html)
	{
		int start = html.indexOf("<body>");
		if(start >= 0)
		{
			int end = html.indexOf("</body>", start);
			// 6 is the length of "<body>". With no closing tag, the rest of the page is taken.
			html = end >= 0 ? html.substring(start + 6, end) : html.substring(start + 6);
		}
		// The limit of 7 keeps commas in the title: "12,1,30,100,9,128,Song, Live" gives the title
		// "Song, Live".
		String[] fields = html.trim().split(",", 7);
		if(fields.length < 7) return null;
		ShoutcastInfo info = new ShoutcastInfo();
		try
		{
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		info.songTitle = fields[6];
		return info;
	}
}
