/*
 * Feeds a RecyclerView with a fixed list for an about screen: one header row at position 0,
 * followed by five text rows whose positions are set once in a static block. The header is built
 * in code from a FrameLayout and a vertical LinearLayout. It takes its version line and body text
 * from an InfoProvider when the holder is created. Text rows are IconListItemView instances, and
 * binding picks a localized title by position. A tap reports the holder's adapter position to an
 * ItemClickListener, which must compare it with the same POSITION_ constants to know which row was
 * hit.
 */
package about;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;
import com.cyvevo.ondjoss.widget.IconListItemView;

import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

class AboutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final InfoProvider infoProvider;

    /**
     * These are package-visible so a click listener can map a reported position back to a row;
     * their values are assigned in the static block below, not here.
     */
    static final int POSITION_TERMS;
    static final int POSITION_PRIVACY;
    static final int POSITION_RATE;
    static final int POSITION_WEBSITE;
    static final int POSITION_CONTACT;
    private static final int POSITION_HEADER;
    /**
     * It is not final but is only assigned in the static block, after the six rows, so it ends as
     * 6, which getItemCount returns unchanged.
     */
    private static int itemCount;

    // Row positions in display order; itemCount is one past the last row.
    static {
        int caret = 0;
        POSITION_HEADER = caret++;
        POSITION_PRIVACY = caret++;
        POSITION_TERMS = caret++;
        POSITION_RATE = caret++;
        POSITION_WEBSITE = caret++;
        POSITION_CONTACT = caret++;
        itemCount = caret++;
    }

    private final ItemClickListener clickListener;

    /**
     * The parameter names differ from the fields they fill: the first object supplies header text
     * and the second receives row taps. AboutFragment passes the same presenter for both.
     */
    AboutAdapter(InfoProvider informationProvider, ItemClickListener playStoreLinkProvider) {
        this.infoProvider = informationProvider;
        this.clickListener = playStoreLinkProvider;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    // View type 1 is the header, 2 is a link row.
    @Override
    public int getItemViewType(int position) {
        if  (position == POSITION_HEADER) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int i) {
        // Header rows are skipped here because their content is set once in onCreateViewHolder, so
        // rebinding, including after notifyDataSetChanged, does not change the header's text.
        if (getItemViewType(i) == 2) {
            final String title;
            if  (i == POSITION_PRIVACY) {
                title = AppShell.getLocalizedString(R.string.privacy_policy);
            } else if (i == POSITION_TERMS) {
                title = AppShell.getLocalizedString(R.string.terms_of_use);
            } else if  (i == POSITION_RATE) {
                title = AppShell.getLocalizedString(R.string.rate_the_application);
            } else if  (i == POSITION_WEBSITE) {
                title = AppShell.getLocalizedString(R.string.website);
            } else {
                title = AppShell.getLocalizedString(R.string.contact_us);
            }
            ((IconListItemView)holder.itemView)
                    .bindWithoutIcon(title, null, i != POSITION_CONTACT);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // View type 1 from getItemViewType builds the header tree. The version and about text are
        // read from infoProvider here, once per created holder, not at bind time.
        if (i == 1) {
            final FrameLayout root = new FrameLayout(viewGroup.getContext());
            root.setBackgroundColor(ThemeColors.getColor(ThemeColors.HEADER_BACKGROUND));
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Drawable drawable = ContextCompat.getDrawable(viewGroup.getContext(), R.drawable.greydivider);
            // ContextCompat.getDrawable can return null, and in that case the header is left
            // without a foreground.
            if (drawable != null) {
                // mutate gives this view its own drawable state, so the black tint does not affect
                // other users of the same resource.
                drawable.mutate().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);

                root.setForeground(drawable);
            }
            LinearLayout parent = new LinearLayout(viewGroup.getContext());
            root.addView(parent, LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            parent.setOrientation(LinearLayout.VERTICAL);
            parent.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // Adds 12dp of padding above and 16dp below, rounded to whole pixels.
            parent.setPadding(0, Utils.dpToPxRounded(12.0F), 0, Utils.dpToPxRounded(16.0F));

            {
                // Children are stacked in the order they are added: app name, version line, logo,
                // then about text.
                TextView title = new TextView(viewGroup.getContext());
                parent.addView(title, LayoutParamsFactory.createLinearParamsFull(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, Utils.dpToPxRounded(16.0F), 0, 0));
                title.setText(R.string.app_name);
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26.0F);
                title.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_PRIMARY));
                title.setTypeface(Fonts.display());
            }
            {
                TextView title = new TextView(viewGroup.getContext());
                parent.addView(title, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                title.setText(infoProvider.getVersionText(viewGroup.getResources()));
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0F);
                title.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_SECONDARY));
                title.setTypeface(Fonts.body());
            }
            {
                final ImageView icon = new ImageView(viewGroup.getContext());
                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The logo gets a fixed 128dp square, centered, with 16dp margins above and below;
                // CENTER_INSIDE scales it down to fit without cropping.
                parent.addView(icon, LayoutParamsFactory.createLinearParamsFull(Utils.dpToPxRounded(128.0F), Utils.dpToPxRounded(128.0F), Gravity.CENTER, 0, Utils.dpToPxRounded(16.0F), 0, Utils.dpToPxRounded(16.0F)));
                icon.setImageResource(R.drawable.splash_logo);
            }
            {
                TextView title = new TextView(viewGroup.getContext());
                parent.addView(title, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // getAboutHtml returns a CharSequence, so any styling spans from the parsed HTML
                // are kept in the view.
                title.setText(infoProvider.getAboutHtml(viewGroup.getResources()));
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0F);
                title.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_SECONDARY));
                title.setTypeface(Fonts.body());
            }
            return new ItemViewHolder(root);
        } else {
            // Every view type other than 1 becomes a text row.
            final IconListItemView value = new IconListItemView(viewGroup.getContext(), false);
            // The anonymous subclass sets the click listener in its instance initializer, so the
            // listener is attached once per holder rather than on each bind.
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(value) {
                {
                    value.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // getAdapterPosition is read at click time, so the listener gets the
                            // row's current position; this can be RecyclerView.NO_POSITION, which
                            // is -1 and matches no POSITION_ constant.
                            clickListener.onItemClick(getAdapterPosition());
                        }
                    });
                }
            };
            return holder;
        }
    }

    /**
     * Source of the header's text; both methods are called only while the header holder is being
     * created.
     */
    public interface InfoProvider {
        CharSequence getAboutHtml(Resources resources);
        String getVersionText(Resources resources);
    }

    /**
     * Receives the adapter position of a tapped text row; the header has no click listener, so
     * position 0 is never reported from it.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

}
