/*
 * Deletes the given files on a background thread. It then hands one combined result to the
 * listener in onPostExecute, which AsyncTask runs on the main thread.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and tells the listener whether all of
 * them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteResultListener {
    void onDeleteResult(boolean success);
  }

  private final DeleteResultListener listener;

  public FileDeleteTask(DeleteResultListener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      File file = new File(path);
      // A file that was already absent counts as deleted. The &= keeps any single failure: for
      // paths a (deleted) and b (not deleted, still there), the result is false. Every path is
      // still tried.
      deleted &= file.delete() || !file.exists();
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    if (listener != null) {
      listener.onDeleteResult(deleted);
    }
  }
}
