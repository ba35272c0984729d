/*
 * Builds and runs a screen for naming a new group: a header with a round avatar, a small camera
 * badge, a name field and a hidden progress bar, and below it a member-count line and a list of
 * member rows that can't be selected. The parent fragment, if it implements GroupNameCallbacks,
 * becomes the listener. It is told when the view is ready or destroyed, each time the name changes
 * and when the avatar is tapped. Between onViewCreated and onDestroyView the parent drives the
 * screen through showMembers, loadAvatar, showMessage, clearAvatar and the progress methods.
 * loadAvatar decodes a photo with Glide and hands the bitmap through Utils.globalQueue before it
 * reaches the avatar.
 */
package app.people;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.components.TextWatcherAdapter;
import com.cyvevo.ondjoss.components.emoji.SmileyEditText;
import com.cyvevo.ondjoss.widget.BadgeView;
import com.cyvevo.ondjoss.widget.ElidedTextView;

import app.base.BaseFragment;
import app.contacts.Contact;
import app.ui.MessageBubbleView;

import java.io.File;
import java.util.List;

import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import static app.util.Utils.dpToPxRounded;

/**
 * The built view tree is held in view from onCreateView until onDestroyView nulls it. Widget
 * methods return early while it is null, except showMembers and onDestroyView, which expect it to
 * exist.
 */
public class GroupNameFragment extends BaseFragment {
    /**
     * The whole screen is built in code. A shade fills the frame behind a vertical column. The
     * column holds a 72dp header, then the divider, then the members list.
     */
    private static class GroupNameView extends FrameLayout {
        private final EditText nameField;
        private final BadgeView avatarView;
        private final ODRecyclerView membersList;
        private final ElidedTextView divider;
        private final ProgressBar progressBar;

        GroupNameView(Context context) {
            super(context);

            View shade = new View(context);
            shade.setBackgroundColor(ThemeColors.getColor(ThemeColors.backgroundColorKey));
            addView(shade, LayoutParamsFactory.createFrame(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // A clickable, focusable view consumes touches, so taps that pass through the column
            // stop here instead of reaching whatever lies behind the fragment.
            shade.setFocusable(true);
            shade.setClickable(true);

            LinearLayout container = new LinearLayout(context);
            addView(container, LayoutParamsFactory.createFrame(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            container.setOrientation(LinearLayout.VERTICAL);
            container.setBackgroundColor(ThemeColors.getColor(ThemeColors.backgroundColorKey));
            FrameLayout header = new FrameLayout(context);
            container.addView(header, LayoutParamsFactory.createLinearWithMargins(
                    LayoutParams.MATCH_PARENT,
                    dpToPxRounded(72),
                    Gravity.START,
                    0, 0, 0, 0));

            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            // The negative 7dp top margin lifts the horizontal bar so it sits over the header's
            // top edge.
            header.addView(progressBar, LayoutParamsFactory.createFrameWithMargins(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT,
                    Gravity.NO_GRAVITY,
                    0, -dpToPxRounded(7), 0, 0));
            progressBar.setIndeterminate(true);
            // INVISIBLE keeps the bar's layout space, so showing it later doesn't move the header.
            // isProgressVisible checks against VISIBLE.
            progressBar.setVisibility(INVISIBLE);
            avatarView = new BadgeView(context, dpToPxRounded(40));
            // The avatar spans 16dp to 56dp from the start edge and, centred in the 72dp header,
            // 16dp to 56dp vertically.
            header.addView(avatarView, LayoutParamsFactory.createFrameWithMargins(
                    dpToPxRounded(40),
                    dpToPxRounded(40),
                    Gravity.CENTER_VERTICAL,
                    dpToPxRounded(16), 0, dpToPxRounded(16), 0));
            avatarView.setId(R.id.avatar_iv);
            // The camera overlay/drawable.
            ImageView cameraView = new ImageView(context);
            // A non-clickable view lets touches fall through to the avatar beneath it, which
            // carries the photo click listener.
            cameraView.setClickable(false);
            cameraView.setFocusable(false);
            cameraView.setFocusableInTouchMode(false);
            cameraView.setScaleType(ImageView.ScaleType.CENTER);
            // With NO_GRAVITY the 38dp margins place the 20dp badge from 38dp to 58dp on both
            // axes, so it overlaps the avatar's lower end corner (16dp to 56dp).
            header.addView(cameraView, LayoutParamsFactory.createFrameWithMargins(
                    dpToPxRounded(20),
                    dpToPxRounded(20),
                    Gravity.NO_GRAVITY,
                    dpToPxRounded(38),
                    dpToPxRounded(38),
                    0,
                    0));
            // The icon is drawn at 14dp inside the 20dp circle. The CENTER scale type leaves it
            // unscaled and centred.
            Glide.with(context)
                    .load(R.drawable.ic_camera_alt_white_18dp)
                    .fitCenter()
                    .dontAnimate()
                    .override(dpToPxRounded(14), dpToPxRounded(14))
                    .into(cameraView);
            cameraView.setBackgroundResource(R.drawable.circle_tintable_background);

            nameField = new SmileyEditText(context);
            // The 72dp start margin leaves a 16dp gap after the avatar, which ends at 56dp.
            header.addView(nameField, LayoutParamsFactory.createFrameWithMargins(
                    LayoutParams.MATCH_PARENT,
                    dpToPxRounded(40),
                    Gravity.CENTER_VERTICAL,
                    dpToPxRounded(72), 0, dpToPxRounded(16), 0));
            nameField.setHint(R.string.group_name);
            nameField.setTypeface(Fonts.getTypeface());
            nameField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            nameField.setMaxLines(1);
            nameField.setSingleLine();
            nameField.setId(R.id.text_field);
            nameField.setEllipsize(TextUtils.TruncateAt.END);
            // Padding and background are cleared so the text sits directly in the 40dp slot with
            // no underline.
            nameField.setPadding(0, 0, 0, 0);
            nameField.setBackground(null);
            nameField.setTextColor(ThemeColors.getColor(ThemeColors.textColorKey));
            nameField.setHintTextColor(ColorUtils.getResolvedColor(R.color.grey_500));

            // Stays empty until showMembers puts the member count here.
            divider = new ElidedTextView(context, dpToPxRounded(16));
            container.addView(divider, LayoutParamsFactory.createLinear(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            membersList = new ODRecyclerView(context);
            container.addView(membersList, LayoutParamsFactory.createLinear(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        /**
         * Static accessors take the view explicitly and return the widgets created in the
         * constructor.
         */
        static EditText getNameField(GroupNameView view) {
            return view.nameField;
        }

        static BadgeView getAvatarView(GroupNameView view) {
            return view.avatarView;
        }

        static ODRecyclerView getMembersList(GroupNameView view) {
            return view.membersList;
        }

        static ElidedTextView getDivider(GroupNameView view) {
            return view.divider;
        }

        static ProgressBar getProgressBar(GroupNameView view) {
            return view.progressBar;
        }
    }

    public static final String TAG = GroupNameFragment.class.getName();

    private GroupNameView view;
    private GroupNameCallbacks listener;
    /**
     * A single shared instance, so onDestroyView can remove the exact watcher that showMembers
     * added. The null check is needed because listener is only set when the parent implements the
     * callbacks.
     */
    private final TextWatcherAdapter textWatcher = new TextWatcherAdapter() {
        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);

            if (listener != null && s != null) {
                listener.onNameChanged(s.toString());
            }
        }
    };

    /**
     * Set as the avatar's click listener by showMembers. It calls listener without a null check.
     */
    private void onPhotoClick(View __) {
        listener.onPhotoRequested();
    }

    /**
     * The circular drawable is built before the view check. If the view was destroyed while the
     * bitmap was queued, the result is simply dropped.
     */
    private void applyAvatar(Bitmap bitmap, String absolutePath) {
        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        roundedBitmapDrawable.setCircular(true);

        if (view == null) {
            return;
        }

        // The file path is passed along with the image to the avatar view.
        GroupNameView.getAvatarView(view).setImage(roundedBitmapDrawable, absolutePath);
    }

    public boolean isProgressVisible() {
        return view != null && GroupNameView.getProgressBar(view).getVisibility() == View.VISIBLE;
    }

    /**
     * Implemented by the parent fragment. onCreate looks only there for the listener.
     */
    public interface GroupNameCallbacks {
        public void onNameChanged(String text);

        public void onPhotoRequested();

        public void onViewDestroyed();

        public void onViewReady();
    }

    void showMessage(String s, int placeHolderType) {
        if (view == null) {
            return;
        }

        // Shows text on the avatar in place of an image, with placeHolderType passed straight
        // through.
        GroupNameView.getAvatarView(view).setText(s, placeHolderType);
    }

    void clearAvatar() {
        if (view == null) {
            return;
        }

        // Passing null for both image and path clears the avatar image.
        GroupNameView.getAvatarView(view).setImage(null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fragment parentFragment = getParentFragment();

        // If the parent fragment doesn't implement the interface, listener stays null.
        if (parentFragment instanceof GroupNameCallbacks) {
            listener = (GroupNameCallbacks) parentFragment;
        }
    }

    // Avatar placeholder: a filled circle with the camera icon centred on it.
    public static class CameraBadgeDrawable extends Drawable{
        private final Drawable iconDrawable;
        /**
         * Copies the shared base paint so setting the colour doesn't alter ThemeColors.basePaint.
         */
        private final Paint circlePaint = new Paint(ThemeColors.basePaint);
        public CameraBadgeDrawable(int color ){
            circlePaint.setColor(color);
            // Uses the application context, so the drawable can be built without a fragment
            // context.
            iconDrawable = ContextCompat.getDrawable(AppShell.applicationContext, R.drawable.ic_camera_alt_white_24dp);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Translating to the bounds' corner lets the circle and icon use local coordinates.
            // restore undoes this for later drawing on the same canvas.
            canvas.save();
            canvas.translate(bounds.left, bounds.top);

            // The radius is half the width. For 80x80 bounds and a 48px square icon, the centre is
            // (40,40), the radius is 40 and the icon bounds come to 16,16 to 64,64.
            float halfDiameter = bounds.width() / 2f;
            float cx = halfDiameter, cy = bounds.height() / 2f, radius = halfDiameter;
            canvas.drawCircle(cx, cy, radius, circlePaint);

            float iconLeft = cx - iconDrawable.getIntrinsicWidth() / 2f;
            float iconRight = iconLeft + iconDrawable.getIntrinsicWidth();
            float iconTop = cy - iconDrawable.getIntrinsicWidth() / 2f;
            float iconBottom = iconTop + iconDrawable.getIntrinsicHeight();
            iconDrawable.setBounds((int) iconLeft,(int) iconTop, (int) iconRight, (int) iconBottom);
            iconDrawable.draw(canvas);

            canvas.restore();
        }

        @Override
        public void setAlpha(int i) {

        }

        @Override
        public void setColorFilter( ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT because the corners outside the circle stay transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }

    private void applyAvatarAsync(Bitmap bitmap, String absolutePath){
        // The avatar is set later from Utils.globalQueue rather than inside Glide's callback.
        Utils.globalQueue.post(()-> applyAvatar(bitmap, absolutePath) );
    }

    /**
     * Memory and disk caching are both off, so each call decodes the file afresh. The image is
     * centre-cropped to 40dp square, the avatar's size.
     */
    void loadAvatar(final File file) {
        Glide.with(this)
                .asBitmap()
                .load(file)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .into(new CustomTarget<Bitmap>(dpToPxRounded(40), dpToPxRounded(40)) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        applyAvatarAsync(bitmap, file.getAbsolutePath());
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the new view so other methods can reach it. The inflater isn't used.
        return view = new GroupNameView(getContext());
    }

    /**
     * Disables the name field, member list, caller-supplied send view and avatar while the bar
     * shows. hideProgress re-enables the same four, so send must be non-null in both.
     */
    public void showProgress(View send) {
        if (view == null) {
            return;
        }

        GroupNameView.getProgressBar(view).setVisibility(View.VISIBLE);
        GroupNameView.getNameField(view).setEnabled(false);
        GroupNameView.getMembersList(view).setEnabled(false);
        send.setEnabled(false);
        GroupNameView.getAvatarView(view).setEnabled(false);
    }

    public void hideProgress(View send) {
        if (view == null) {
            return;
        }

        GroupNameView.getProgressBar(view).setVisibility(View.INVISIBLE);
        GroupNameView.getNameField(view).setEnabled(true);
        GroupNameView.getMembersList(view).setEnabled(true);
        send.setEnabled(true);
        GroupNameView.getAvatarView(view).setEnabled(true);
    }

    /**
     * Needs a live view, so it belongs after onViewReady. Name changes are only reported once the
     * watcher is added here.
     */
    void showMembers(final List<Contact> members, int placeHolderColor) {
        GroupNameView.getAvatarView(view).setPlaceHolder(new CameraBadgeDrawable(placeHolderColor));
        GroupNameView.getNameField(view).addTextChangedListener(textWatcher);
        // The plural form is chosen by members.size(), and the same number is formatted in. With 3
        // members, both arguments are 3.
        GroupNameView.getDivider(view)
                .setText(getResources().getQuantityString(R.plurals.__member_s, members.size(), members.size()));
        GroupNameView.getMembersList(view).setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter reads members directly, so the list should not change without the adapter
        // being notified.
        GroupNameView.getMembersList(view).setAdapter(new RecyclerAdapters.AdapterDelegate() {
            @Override
            public boolean isEnabled(RecyclerView.ViewHolder holder) {
                // Returns false for every row, so member rows aren't selectable.
                return false;
            }

            @Override
            public int getItemCount() {
                return members.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
                // Every row is a MessageBubbleView with its three flags false, whatever the second
                // argument holds.
                return new RecyclerAdapters.SectionViewHolder(
                        new MessageBubbleView(parent.getContext(), false, false, false));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
                ((MessageBubbleView) holder.itemView).setData(members.get(pos));
            }
        });

        // The click listener is attached last, so photo requests start only after members are
        // shown.
        GroupNameView.getAvatarView(view).setOnClickListener(this::onPhotoClick);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tells the parent the view exists, so it can now call showMembers and the other view
        // methods.
        listener.onViewReady();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The watcher is removed while view is still set. Nulling view afterwards makes queued
        // applyAvatar calls and the guarded methods do nothing.
        GroupNameView.getNameField(view).removeTextChangedListener(textWatcher);
        listener.onViewDestroyed();
        view = null;
    }

}
