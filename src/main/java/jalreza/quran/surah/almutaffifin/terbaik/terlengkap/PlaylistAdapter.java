/*
 * Binds each row to the track at its position in the playlist, and redraws every row when
 * setPlaylist swaps the list. A row's state line joins two parts: the playback state, shown only
 * for the current track while it is not stopped, and the cache state from cacheController. The
 * line is hidden when both parts are empty. Taps and long presses go to the two listeners with the
 * row's adapter position.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the audio screen's track list: each track's title and description, and whether it
 * is the current track and what the cache holds of it. A tap plays the track; a long press opens
 * its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

  public interface ItemClickListener {
    void onItemClick(int position);
  }

  public interface ContextMenuListener {
    void onCreateContextMenu(ContextMenu menu, int position);
  }

  /**
   * Public, so it can be set directly; unlike setPlaylist, doing so doesn't refresh the rows.
   */
  public Playlist playlist;
  /** The cache whose records the rows show; none while it is null. */
  public AudioCacheController cacheController;

  private final Context context;
  private final ItemClickListener itemClickListener;
  private final ContextMenuListener contextMenuListener;

  public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                         ContextMenuListener contextMenuListener, Playlist playlist) {
    this.context = context;
    this.itemClickListener = itemClickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return playlist == null ? 0 : playlist.size();
  }

  @Override
  public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
  }

  @Override
  public void onBindViewHolder(TrackViewHolder holder, int position) {
    // The position lies within getItemCount, which is the playlist's size, so it is a valid index
    // here.
    AudioItem item = playlist.getItem(position);
    boolean current = playlist.isCurrentIndex(position);
    holder.title.setText(item.title);
    holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    holder.description.setText(item.description);
    // Only the current track shows a playback state, and only while it is not Stopped; Paused, for
    // example, shows the paused text.
    String state = current && playlist.state != AudioService.PlaybackState.Stopped ? stateText(playlist.state) : "";
    String cacheState = cacheController != null ? cacheText(cacheController.getItem(item.url)) : "";
    // The separator goes in only when both parts have text, so a single part has no stray
    // separator.
    if (state.length() > 0 && cacheState.length() > 0) {
      state += " \u00b7 ";
    }
    holder.state.setText(state + cacheState);
    // GONE rather than INVISIBLE, so rows without any state take no space for the empty line.
    holder.state.setVisibility(state.length() + cacheState.length() > 0 ? View.VISIBLE : View.GONE);
  }

  private String stateText(AudioService.PlaybackState state) {
    switch (state) {
      case Preparing:
        return context.getString(R.string.track_state_preparing);
      case Playing:
        return context.getString(R.string.track_state_playing);
      // Every state other than Preparing and Playing shows the paused text. Stopped never reaches
      // here for a bound row, because of the check in onBindViewHolder.
      default:
        return context.getString(R.string.track_state_paused);
    }
  }

  private String cacheText(CacheItem record) {
    // A file on storage wins over any download state: a cached record still marked DOWNLOADING
    // shows as cached.
    if (record.cached) {
      return context.getString(R.string.track_state_cached);
    }
    switch (record.downloadState) {
      case QUEUED:
        return context.getString(R.string.track_state_queued);
      case DOWNLOADING:
        return context.getString(R.string.track_state_downloading);
      case ERROR:
        return context.getString(R.string.track_state_download_failed);
      // NONE, READY, DOWNLOADED, CANCELLED and the playback states show nothing.
      default:
        return "";
    }
  }

  /**
   * An inner, non-static class, so its click handlers can reach the adapter's listeners.
   */
  class TrackViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;
    final TextView state;

    TrackViewHolder(View view) {
      super(view);
      title = view.findViewById(R.id.title);
      description = view.findViewById(R.id.description);
      state = view.findViewById(R.id.state);
      view.setOnClickListener(this);
      view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      // getAdapterPosition is read at tap time, so it reflects any moves since the row was bound.
      itemClickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
    }
  }
}
