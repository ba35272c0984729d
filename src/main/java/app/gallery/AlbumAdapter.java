/*
 * Supplies album tiles to a RecyclerView through the RecyclerAdapters delegate base. setAlbums
 * stores the list and calls notifyDataSetChanged, and after that getItemCount, onBindViewHolder
 * and getAlbum all index into that same list. Each tile is inflated from view_gallery_album_item
 * and filled by AlbumViewHolder.bind.
 */
package app.gallery;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import media.MediaAlbum;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.RecyclerAdapters;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.List;

class AlbumAdapter extends RecyclerAdapters.AdapterDelegate {

    /**
     * Holds whatever list setAlbums was last given. It is null until then, and getItemCount
     * reports that as zero items.
     */
    private List<MediaAlbum> albums;

    @Override
    public int getItemCount() {
        return albums == null ? 0 : albums.size();
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false, so the parent's layout params are applied while RecyclerView
        // itself adds the view.
        View albumView = inflater.inflate(R.layout.view_gallery_album_item, parent, false);
        return new AlbumViewHolder(albumView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AlbumViewHolder avh = (AlbumViewHolder) holder;
        avh.bind(albums.get(position));
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        return true;
    }

    /**
     * Replaces the whole list and redraws every item. Passing null empties the grid.
     */
    void setAlbums(List<MediaAlbum> items) {
        this.albums = items;
        notifyDataSetChanged();
    }

    public MediaAlbum getAlbum(int position) {
        return albums.get(position);
    }

    static class AlbumViewHolder extends RecyclerView.ViewHolder {

        private final ImageView thumbnailView;

        private final TextView nameView, countView;

        AlbumViewHolder(View v) {
            super(v);
            thumbnailView = v.findViewById(R.id.thumbnail_view);
            nameView = v.findViewById(R.id.name_tv);
            countView = v.findViewById(R.id.count_tv);
        }

        /**
         * The count text is the size of album.photos, so 12 photos shows "12". The cover skips
         * both Glide's memory and disk caches, so every bind loads album.cover.path afresh,
         * center-crops it to the tile and cross-fades it in.
         */
        void bind(MediaAlbum album) {
            nameView.setText(album.name);
            countView.setText(String.valueOf(album.photos.size()));
            Glide.with(itemView.getContext())
                    .load(album.cover.path)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(thumbnailView);
        }

    }

}
