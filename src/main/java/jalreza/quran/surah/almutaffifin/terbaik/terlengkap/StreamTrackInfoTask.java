/*
 * Looks up a stream's live statistics on an AsyncTask. doInBackground fetches the status page from
 * the stream's own host and port. It then parses seven fields into a LoadResult. Problems go
 * through publishProgress to listener.onStatus on the main thread, and whatever result is
 * produced, an empty one included, goes to listener.onLoaded.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's status page, 7.html beside the stream: one line of comma-separated
 * values, current listeners, stream status, peak listeners, maximum listeners, unique listeners,
 * bitrate and the title playing now.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, LoadResult> {

  /** Told of the lookup's result, and of a status page that could not be had or read. */
  public interface LoadListener {
    void onLoaded(LoadResult loadResult);

    void onStatus(String message, int code);
  }

  /** The status page could not be fetched. */
  static final int STATUS_UNREACHABLE = -1;
  /** The status page did not hold the values. */
  static final int STATUS_BAD_PAGE = -3;

  private static final int TIMEOUT_MILLIS = 15000;

  private final LoadListener listener;

  public StreamTrackInfoTask(LoadListener listener) {
    this.listener = listener;
  }

  @Override
  protected LoadResult doInBackground(String... urls) {
    String streamUrl = urls[0];
    String page;
    try {
      URL url = new URL(streamUrl);
      HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html")
        .openConnection();
      try {
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Stream servers answer the status page only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // An HTTP error is turned into an IOException, so it is reported as STATUS_UNREACHABLE
        // like a failed connection.
        if (connection.getResponseCode() >= 400) {
          throw new IOException("HTTP " + connection.getResponseCode());
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // A cancelled task stops reading, and the partial body is still parsed.
        while ((count = in.read(buffer)) != -1 && !isCancelled()) {
          body.write(buffer, 0, count);
        }
        in.close();
        page = body.toString("UTF-8");
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      // publishProgress delivers the URL and the code to onProgressUpdate on the main thread; the
      // lookup then ends with an empty result.
      publishProgress(streamUrl, STATUS_UNREACHABLE);
      return LoadResult.empty();
    }
    // Tags are stripped and the text is split at most 7 ways, so commas inside the title survive.
    // For example, "3,1,10,100,5,128,A, B" gives the title "A, B".
    String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
    try {
      LoadResult result = new LoadResult();
      result.listeners = Integer.parseInt(values[0].trim());
      result.status = Integer.parseInt(values[1].trim());
      result.peakListeners = Integer.parseInt(values[2].trim());
      result.maxListeners = Integer.parseInt(values[3].trim());
      result.uniqueListeners = Integer.parseInt(values[4].trim());
      result.bitrate = Integer.parseInt(values[5].trim());
      result.title = values[6].trim();
      return result;
    } catch (RuntimeException e) {
      publishProgress(streamUrl, STATUS_BAD_PAGE);
      return LoadResult.empty();
    }
  }

  @Override
  protected void onProgressUpdate(Object... status) {
    // Progress is always published as a String followed by an Integer, which is what these casts
    // rely on.
    listener.onStatus((String) status[0], (Integer) status[1]);
  }

  @Override
  protected void onPostExecute(LoadResult result) {
    listener.onLoaded(result);
  }
}
