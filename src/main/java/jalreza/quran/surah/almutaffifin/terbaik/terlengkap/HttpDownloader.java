/*
 * Makes one GET request and rejects error statuses and listed MIME types before reading anything.
 * It then copies the body to the file in 8 KB reads. The listener is told the total length first,
 * then the progress every getBufferSize bytes, and once more at the end. A true answer at any
 * point stops the copy and removes the partial file. The connection is disconnected on every path
 * out.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET, reporting the total size and the progress to a
 * listener that can stop the transfer.
 */
public final class HttpDownloader {

  /** Follows a transfer. */
  public interface Listener {
    /** Bytes between two progress reports. */
    int getBufferSize();

    /** Bytes received so far; returning true stops the transfer. */
    boolean onProgress(long progressBytes);

    /** The length the server gives, or 0 when it gives none. */
    void setTotalBytes(long totalBytes);
  }

  /**
   * Applies to both connecting and each read, so a stalled server fails with an IOException after
   * 30 seconds.
   */
  private static final int TIMEOUT_MILLIS = 30000;

  private HttpDownloader() {
  }

  /**
   * Writes the body of fromUri to file. A stopped transfer leaves no file behind.
   *
   * @throws IOException on an HTTP error status, a refused MIME type or a failed transfer
   */
  public static void download(String fromUri, File file, String acceptHeader,
      Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
    try {
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      if (acceptHeader != null) {
        connection.setRequestProperty("Accept", acceptHeader);
      }
      int status = connection.getResponseCode();
      // Statuses of 400 and above fail before the output stream is opened, so no file is created
      // for them.
      if (status >= 400) {
        throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
      }
      String contentType = connection.getContentType();
      if (contentType != null && unacceptableMimeTypes != null) {
        // Only the media type counts: "Audio/MPEG; charset=x" becomes "audio/mpeg". The refused
        // types must therefore be given in lower case and without parameters.
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        if (unacceptableMimeTypes.contains(mimeType)) {
          throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
        }
      }
      // getContentLength gives -1 when the server sends no length. The max turns that into the 0
      // that setTotalBytes expects.
      long total = Math.max(connection.getContentLength(), 0);
      if (listener != null) {
        listener.setTotalBytes(total);
      }
      boolean stopped = false;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[8192];
        long received = 0;
        // Without a listener, the threshold can never be reached, so listener is never
        // dereferenced inside the loop.
        long nextReport = listener != null ? listener.getBufferSize() : Long.MAX_VALUE;
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
          received += count;
          if (received >= nextReport) {
            // Thresholds follow the bytes actually received. With a buffer size of 65536 and reads
            // of 8192, reports come at 65536, 131072 and so on, or a little later when a read
            // overshoots.
            nextReport = received + listener.getBufferSize();
            if (listener.onProgress(received)) {
              stopped = true;
              break;
            }
          }
        }
        // The final report gives the full count even when it fell between thresholds. A true
        // answer here also discards the finished file.
        if (!stopped && listener != null) {
          stopped = listener.onProgress(received);
        }
      } catch (IOException e) {
        // A failed read or write marks the transfer as stopped. The finally block then removes the
        // partial file before the exception propagates.
        stopped = true;
        throw e;
      } finally {
        // Both streams are closed before the delete, so the file is no longer open when it is
        // removed.
        out.close();
        in.close();
        if (stopped) {
          file.delete();
        }
      }
    } finally {
      connection.disconnect();
    }
  }
}
