/*
 * Supplies the rows of a RecyclerView that lists nearby venues. Position 0 is a fixed header row,
 * and positions 1 to n show places.get(position - 1). setPlaces swaps the list and rebinds
 * everything, and getItemCount adds the header only when the list is non-empty, so a null or empty
 * list shows no rows at all. Each place row reuses LocationPickerFragment.LocationHeaderView, is
 * themed once when created and filled in bind. A tap passes the venue at the row's current
 * position to the consumer given to the constructor.
 */
package app.map;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.data.DataManager;

import java.util.ArrayList;
import java.util.function.Consumer;

import app.net.venues.Venue;

import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

class NearbyPlacesAdapter extends RecyclerAdapters.AdapterDelegate {
    private final Consumer<Venue> clickListener;
    private ArrayList<Venue> places;

    NearbyPlacesAdapter(Consumer<Venue> clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean isEnabled(RecyclerView.ViewHolder holder) {
        return true;
    }

    /**
     * Keeps the given list itself, so later changes to it are shown only after another call here
     * or another notify.
     */
    public void setPlaces(ArrayList<Venue> places) {
        this.places = places;
        notifyDataSetChanged();
    }

    // One extra row for the header when there are places
    @Override
    public int getItemCount() {
        int items;
        if (this.places == null) {
            items = 0;
        } else {
            items = this.places.size();
        }
        // For example, 3 places give 4 rows and 0 places give 0 rows, so a header never shows on
        // its own.
        if (items != 0) {
            return items + 1;
        }
        return items;
    }

    // 590 is the header row, 143 a place row
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 590 : 143;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header holder is a plain ViewHolder and is skipped here; position 1 maps to
        // places.get(0).
        if (holder instanceof PlaceViewHolder) {
            ((PlaceViewHolder) holder).bind(this.places.get(position - 1));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every other view type, in practice the header type, falls through to build the header.
        if (viewType == 143) {
            return new PlaceViewHolder(parent.getContext());
        }
        FrameLayout headerView = new FrameLayout(parent.getContext());
        // The header fills the parent's width (-1) and is 32dp high.
        headerView.setLayoutParams(new RecyclerView.LayoutParams(-1, Utils.dpToPxRounded(32.0f)));
        headerView.setPadding(Utils.dpToPxRounded(16.0f), 0, Utils.dpToPxRounded(16.0f), 0);
        headerView.setBackgroundColor(ThemeColors.sectionBackground.getColor());
        TextView label = new TextView(parent.getContext());
        headerView.addView(label, LayoutParamsFactory.createFrameParamsWithGravity(-2, -2, 16));
        label.setText(R.string.nearest_places);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        label.setTypeface(Fonts.getRegularTypeface());
        label.setTextColor(ThemeColors.getColor(ThemeColors.primaryText));
        TextView poweredText = new TextView(parent.getContext());
        headerView.addView(poweredText, LayoutParamsFactory.createFrameParamsWithGravity(-2, -2, 8388629));
        poweredText.setText(R.string.foursquare_powered);
        poweredText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        poweredText.setTypeface(Fonts.getSecondaryTypeface());
        poweredText.setTextColor(ThemeColors.getColor(ThemeColors.secondaryText));
        // RecyclerView.ViewHolder is abstract, so the header needs this empty anonymous subclass.
        return new RecyclerView.ViewHolder(headerView) {};
    }

    class PlaceViewHolder extends RecyclerView.ViewHolder {
        private final TextView addressView;
        private final ImageButton iconButton;
        private final TextView titleView;

        PlaceViewHolder(Context context) {
            super(new LocationPickerFragment.LocationHeaderView(context));
            LocationPickerFragment.LocationHeaderView hv = (LocationPickerFragment.LocationHeaderView) itemView;
            this.titleView = hv.titleText;
            this.addressView = hv.subtitleText;
            this.iconButton = hv.locationButton;
            boolean lightTheme = DataManager.getInstance().isLightThemeEnabled();
            // mutate() gives this row its own drawable state, so the tint does not leak into other
            // drawables loaded from the same resource. Light theme uses grey_400 and dark theme
            // grey_700.
            this.iconButton.getBackground().mutate().setColorFilter(ColorUtils.getResolvedColor(lightTheme ? R.color.grey_400 : R.color.grey_700), PorterDuff.Mode.SRC_IN);
            this.titleView.setTypeface(Fonts.getRegularTypeface());
            this.addressView.setTypeface(Fonts.getRegularTypeface());
            itemView.setOnClickListener(NearbyPlacesAdapter.PlaceViewHolder.this::onRowClicked);
            this.titleView.setTextColor(ThemeColors.getColor(ThemeColors.primaryText));
            this.addressView.setTextColor(ThemeColors.getColor(ThemeColors.secondaryText));
        }

        private void onRowClicked(View v) {
            // getAdapterPosition() returns -1 when the holder is not bound to a position, and 0 is
            // the header, so neither case looks up a venue.
            if (getAdapterPosition() <= 0) {
                return;
            }
            // Uses the position at click time, not at bind time, so the venue still matches after
            // the list shifts.
            Venue venue = places.get(getAdapterPosition() - 1);
            clickListener.accept(venue);
        }

        void bind(Venue venue) {
            this.titleView.setText(venue.title);
            this.addressView.setText(venue.address);
            // Loads venue.provider into the icon button with no transition, and shows the place
            // icon until the image arrives.
            com.bumptech.glide.Glide.with(itemView.getContext()).load(venue.provider).dontAnimate().placeholder(R.drawable.ic_place_white_24dp).into(this.iconButton);
        }
    }
}
