/*
 * Binds one episode per row from the current Playlist and fills each row's status line from the
 * CacheListener by the episode's URI. Both sources can be replaced later, and each replacement
 * rebinds every row. Taps and context-menu requests pass the row's adapter position to the
 * callbacks given at construction, and either callback may be null.
 */
package com.mivorio.dev476632.app507460;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a podcast screen's episode list: title, description, date and the episode's
 * download/play status from the cache, with the current track in bold. A tap goes to the
 * ItemClickListener, a long press builds the row's context menu through the ContextMenuCreator.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.RowHolder> {
    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private final ContextMenuCreator menuCreator;
    private final ItemClickListener clickListener;
    private final int rowLayout;
    private Playlist playlist;
    private CacheListener cacheListener;

    public EpisodeAdapter(Context context, ContextMenuCreator menuCreator, ItemClickListener clickListener,
                          Playlist playlist, CacheListener cacheListener, int rowLayout) {
        this.context = context;
        this.menuCreator = menuCreator;
        this.clickListener = clickListener;
        this.playlist = playlist;
        this.cacheListener = cacheListener;
        this.rowLayout = rowLayout;
    }

    /**
     * Any row may change with a new playlist, including which row is current, so the whole list is
     * rebound.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The cache whose status the rows show; null shows none. */
    public void setCacheListener(CacheListener cacheListener) {
        this.cacheListener = cacheListener;
        notifyDataSetChanged();
    }

    /** Null for a position without an episode. */
    public AudioItem getItem(int position) {
        // Without a playlist there is no row to ask about, and getItemCount reports zero rows.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        // Typeface is set in both cases so a recycled row that once held the current track loses
        // its bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description != null ? item.description : "");
        // The feed date text goes through DateParser. A parsed date is shown as an abbreviated
        // local date, and text that does not parse is shown as it stands.
        Date date = DateParser.parse(item.year);
        holder.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item.year);
        // Builds the status line: the status label unless the status is NONE, then the saved
        // position when above zero, joined by a space. Status NONE with progress -1 gives "".
        // Status PAUSED with progress 90000 gives the paused label, a space, then
        // formatTime(90000).
        String status = "";
        if (cacheListener != null && item.uri != null) {
            CacheItem.CacheStatus cacheStatus = cacheListener.getStatus(item.uri);
            if (cacheStatus != null && cacheStatus != CacheItem.CacheStatus.NONE) {
                status = cacheStatus.getLabel(context);
            }
            int progress = cacheListener.getProgress(item.uri);
            // Zero and the -1 meaning no saved position both leave the position out.
            if (progress > 0) {
                status += (status.length() > 0 ? " " : "") + TimeFormatter.formatTime(progress);
            }
        }
        // Always set, even to "", so a recycled row keeps no earlier episode's status.
        holder.status.setText(status);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView date;
        final TextView status;

        /**
         * Views are looked up once per holder and reused each time the row is rebound.
         */
        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            date = (TextView) row.findViewById(R.id.date_text);
            status = (TextView) row.findViewById(R.id.status_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is being
                // removed, and that value is passed on as it stands.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuCreator != null) {
                menuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
