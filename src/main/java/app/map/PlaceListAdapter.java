/*
 * RecyclerView adapter delegate that lists venues. Each row is a location header view showing the
 * title, the address and an icon loaded with Glide into its button, and tapping a row hands that
 * venue to the consumer given at construction. setPlaces swaps the list and redraws every row,
 * while the query string is only stored for the caller to read back.
 */
package app.map;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.data.DataManager;

import java.util.ArrayList;
import java.util.function.Consumer;

import app.net.venues.Venue;

import app.util.Utils;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.ThemeColors;

class PlaceListAdapter extends RecyclerAdapters.AdapterDelegate {
    private final Consumer<Venue> itemClickListener;
    /**
     * Stays null until setPlaces is called, and getItemCount counts a null list as zero rows.
     */
    private ArrayList<Venue> places;
    /**
     * Stored and returned as given; binding does not read it.
     */
    private String query;

    PlaceListAdapter(Consumer<Venue> clickListener) {
        itemClickListener = clickListener;
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        // Every row counts as enabled, whatever its position.
        return true;
    }

    String getQuery() {
        return query;
    }

    public void setPlaces(ArrayList<Venue> places) {
        // The caller's list is kept by reference, so changes the caller makes later appear only
        // after the next notify.
        this.places = places;
        notifyDataSetChanged();
    }

    void setQuery(String query) {
        this.query = query;
    }

    @Override
    public int getItemCount() {
        return places == null ? 0 : places.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder always returns a PlaceViewHolder, so this check passes for every row
        // it creates.
        if (holder instanceof PlaceViewHolder) {
            ((PlaceViewHolder) holder).bind(places.get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new PlaceViewHolder(parent.getContext());
    }

    private class PlaceViewHolder extends RecyclerView.ViewHolder{
		private final TextView nameView, addressView;
        private final ImageButton actionButton;

        PlaceViewHolder(Context context) {
			// Each row is a LocationPickerFragment.LocationHeaderView; the holder keeps its title, subtitle and
			// button.
			super(new LocationPickerFragment.LocationHeaderView(context));
			LocationPickerFragment.LocationHeaderView header=(LocationPickerFragment.LocationHeaderView) itemView;
			nameView = header.titleText;
			addressView = header.subtitleText;
			actionButton = header.locationButton;
			// mutate() gives this button its own background drawable, so the tint does not spread
			// to other views sharing it; the light theme uses grey_400 and the dark theme uses
			// grey_700.
			actionButton.getBackground().mutate().setColorFilter(ColorUtils.getResolvedColor(DataManager.getInstance().isLightThemeEnabled() ? R.color.grey_400 : R.color.grey_700), PorterDuff.Mode.SRC_IN);
			nameView.setTypeface(Fonts.regular());
			addressView.setTypeface(Fonts.regular());
            itemView.setOnClickListener(this::onItemClick);
			nameView.setTextColor(ThemeColors.resolve(ThemeColors.TEXT_PRIMARY));
			addressView.setTextColor(ThemeColors.resolve(ThemeColors.TEXT_SECONDARY));
        }

        private void onItemClick(View view) {
            int position = getAdapterPosition();
            // getAdapterPosition returns NO_POSITION (-1) while the row is being removed or a
            // layout is pending, and the click is then ignored.
            if (position < 0) return;
            Venue place = places.get(position);
            itemClickListener.accept(place);
        }

        void bind(Venue place) {
			String title=place.title;
			nameView.setText(title);
			String address=place.address;
			addressView.setText(address);
			// The provider field is used as the image source; Glide shows the place icon until
			// loading finishes and scales the result to 24dp.
			String icon=place.provider;
			Glide.with(itemView.getContext())
					.asBitmap()
					.load(icon)
                    .override(Utils.dpToPxRounded(24), Utils.dpToPxRounded(24))
                    .dontAnimate()
                    .placeholder(R.drawable.ic_place_white_24dp)
                    .into(actionButton);
        }
    }
}
