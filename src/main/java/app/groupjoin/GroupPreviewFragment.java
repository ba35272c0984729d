/*
 * Shows a preview of a group named by an invite hash, in a dialog whose whole layout is built in
 * code, and lets the user join or close it. onCreate builds a GroupPreviewPresenter from the hash
 * in the arguments. onViewCreated wires the buttons to it and starts loading. The presenter then
 * drives the screen only through the contract methods showLoading, showGroupInfo, showError,
 * openChat and dismiss. The attached flag, set in onAttach and cleared in onDetach, is what
 * isAttached reports from, and the presenter reads it before pushing loaded info.
 */
package app.groupjoin;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.emoji.SmileyTextView;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.widget.CircleImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import androidx.fragment.app.FragmentActivity;
import app.base.BaseActivity2;
import app.base.Navigator;
import chat.ConversationFragment;
import app.util.AvatarUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;
import app.widget.InviteView;
import app.widget.LoadingView;

public class GroupPreviewFragment extends BaseActivity2
        implements GroupPreviewContract {
    /**
     * Null until onCreateView runs; showLoading checks for null, while the other show methods
     * assume the view already exists.
     */
    private GroupPreviewView previewView;
    private GroupPreviewPresenter<GroupPreviewContract> presenter;
    /**
     * True between onAttach and onDetach; isAttached returns the negation of this flag.
     */
    private boolean attached;

    /**
     * The hash goes under "param_hash", the only key onCreate reads back; openByLink passes -1 as
     * the user id.
     */
    public static GroupPreviewFragment newInstance(String groupHash, long userId) {
        Bundle args = new Bundle();
        args.putString("param_hash", groupHash);
        args.putLong("param_from_user_id", userId);
        GroupPreviewFragment fragment = new GroupPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** Shows the preview of the group an invite link names; the hash is the link's last segment. */
    public static void openByLink(FragmentActivity activity, String link) {
        // Keeps only the text after the last slash, so "a/b/abc" gives "abc"; a link with no slash
        // is used whole as the hash.
        String hash = link;
        int slash = hash.lastIndexOf('/');
        if (slash >= 0) {
            hash = hash.substring(slash + 1);
        }
        // The hash also serves as the tag the dialog is shown under.
        newInstance(hash, -1L).show(activity.getSupportFragmentManager(), hash);
    }

    /** Opens the conversation of a group the user already belongs to. */
    public static void openById(FragmentActivity activity, long chatId, boolean animated) {
        Bundle args = new Bundle();
        args.putLong("chat_id", chatId);
        Navigator.presentFragment(activity, new ConversationFragment(), args, animated);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the hash stays null, and the presenter's loadGroupInfo then dismisses
        // the sheet instead of sending a request.
        String groupHash = null;
        if (getArguments() != null) {
            groupHash = getArguments().getString("param_hash");
        }
        presenter = new GroupPreviewPresenter<>(this, groupHash);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        previewView = new GroupPreviewView(getContext());
        return previewView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    // Returns true once the fragment is no longer attached.
    @Override
    public boolean isAttached() {
        return !attached;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The sheet is recoloured only for the dark theme, and only once the dialog is shown,
        // because the bottom sheet container is looked up at that point.
        Dialog dialog = getDialog();
        if (!DataManager.getInstance().isLightThemeEnabled() && dialog != null) {
            dialog.setOnShowListener(dialogInterface -> applySheetTheme(dialog));
        }

        // Cancel and close both end in the same presenter call, so they behave identically.
        GroupPreviewView.getCancelButton(previewView).setOnClickListener(this::onCancelClick);
        GroupPreviewView.getCloseButton(previewView).setOnClickListener(this::onCloseClick);
        GroupPreviewView.getJoinButton(previewView).setOnClickListener(this::onJoinClick);
        // Loading starts only after the view exists and the listeners are set, because the
        // presenter's first callback is showLoading, which needs previewView.
        presenter.loadGroupInfo();
    }

    private static void applySheetTheme(Dialog dialog) {
        // design_bottom_sheet is the container id of the material bottom sheet dialog; if it is
        // not found, no theming or expansion happens.
        FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);

        if (bottomSheet != null) {
            int color = ThemeColors.getColor(ThemeColors.sheetBackground);
            // SRC_IN keeps the background's shape and alpha but replaces its colour with the sheet
            // background colour.
            bottomSheet.getBackground().setColorFilter(new PorterDuffColorFilter(color,
                    PorterDuff.Mode.SRC_IN));

            // setNavigationBarColor exists only from API 21, so older devices keep their default
            // bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && dialog.getWindow() != null) {
                dialog.getWindow().setNavigationBarColor(color);
                KeyboardUtils.updateNavigationBar(dialog.getWindow());
                KeyboardUtils.updateSystemBars(dialog.getWindow());
            }
            com.google.android.material.bottomsheet.BottomSheetBehavior behavior =
                    com.google.android.material.bottomsheet.BottomSheetBehavior.from(bottomSheet);
            // Forces the sheet fully open so the whole preview is visible without dragging.
            behavior.setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void openChat(Long chatId) {
        // Falls back to the activity for a context and returns silently when neither is available,
        // so a late callback after teardown does nothing.
        Context context = getContext() == null ? getActivity() : getContext();
        if (context == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putLong("chat_id", chatId);
        Navigator.openFragment(requireActivity(), new ConversationFragment(),
                args);
    }

    /**
     * Switches the frame to its loading state by showing the spinner and hiding the info block.
     */
    @Override
    public void showLoading() {
        if (previewView == null) {
            return;
        }
        GroupPreviewView.getLoadingView(previewView).show();
        GroupPreviewView.getInfoContainer(previewView).setVisibility(View.GONE);
    }

    @Override
    public void dismiss() {
        dismissDialog();
    }

    /**
     * Switches the frame to its info state, fills the texts, and sets a generated avatar before
     * any photo is loaded.
     */
    @Override
    public void showGroupInfo(int memberCount, String groupName, String imageUrl,
                              String creatorName) {
        Resources resources = getResources();
        GroupPreviewView.getEmptyView(previewView).hide();
        GroupPreviewView.getLoadingView(previewView).hide();
        GroupPreviewView.getInfoContainer(previewView).setVisibility(View.VISIBLE);
        // The count both picks the plural form and fills the number, so 1 gives the singular
        // string and 5 the plural one.
        GroupPreviewView.getMemberCountView(previewView).setText(resources.getQuantityString(R.plurals.__member_s,
                memberCount, memberCount));
        GroupPreviewView.getNameView(previewView).setText(groupName);
        GroupPreviewView.getCreatorView(previewView).setText(getString(R.string.created_by, creatorName));
        // An 80dp text avatar drawn from the group name on gray is set first, so the circle is
        // never empty while the photo loads or when there is none.
        Bitmap avatar = AvatarUtils.createTextAvatar(groupName, Color.GRAY,
                Utils.dpToPxRounded(80f));
        GroupPreviewView.getAvatarView(previewView).setImageBitmap(avatar);

        // With no photo URL, the text avatar stays as the final image.
        if (imageUrl == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && isActive()) {
            return;
        }
        // The current drawable, which is the text avatar just set, is the placeholder, so nothing
        // flickers blank. DiskCacheStrategy.NONE keeps the photo out of Glide's disk cache.
        RequestBuilder requestBuilder = (RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(
                this)
                .load(imageUrl)
                .centerCrop())
                .placeholder(GroupPreviewView.getAvatarView(previewView).getDrawable()))
                .diskCacheStrategy(DiskCacheStrategy.NONE);
        requestBuilder.into(GroupPreviewView.getAvatarView(previewView));
    }

    /**
     * Switches the frame to its error state: hides loading and info, then fills the empty view's
     * icon, title and subtitle.
     */
    @Override
    public void showError(String title, String message, int icon) {
        GroupPreviewView.getLoadingView(previewView).hide();
        GroupPreviewView.getInfoContainer(previewView).setVisibility(View.GONE);
        GroupPreviewView.getEmptyView(previewView).getImage().setImageResource(icon);
        GroupPreviewView.getEmptyView(previewView).getTitle().setText(title);
        // 8 is View.GONE and 0 is View.VISIBLE. The presenter passes a null title for non-404 load
        // errors and for join errors, so in those cases only the subtitle shows.
        GroupPreviewView.getEmptyView(previewView).getTitle().setVisibility(Utils.isBlank(
                title)
                ? 8 : 0);
        GroupPreviewView.getEmptyView(previewView).getSubtitle().setText(message);
        // A blank message hides the subtitle, leaving just the icon and any title.
        GroupPreviewView.getEmptyView(previewView).getSubtitle().setVisibility(!Utils.isBlank(
                message) ? 0 : View.GONE);
        GroupPreviewView.getEmptyView(previewView).show();
    }

    /**
     * Close and cancel both forward to onCloseRequested, which dismisses the dialog.
     */
    private void onCloseClick(View v) {
        presenter.onCloseRequested();
    }

    private void onCancelClick(View v) {
        presenter.onCloseRequested();
    }

    /**
     * The presenter decides whether joining can proceed; a tap before the group info has loaded
     * ends in an error and dismissal.
     */
    private void onJoinClick(View v) {
        presenter.onJoinRequested();
    }

    /**
     * Stacks three alternative states in one frame: a loading spinner, an error view and the info
     * block. The fragment's show methods make one of them visible at a time, and a close button
     * sits over all three.
     */
    private static class GroupPreviewView extends FrameLayout {
        private final InviteView emptyView;
        private final LoadingView loadingView;
        private final SmileyTextView nameView;
        private final TextView memberCountView;
        private final SmileyTextView creatorView;
        private final CircleImageView avatarView;
        private final TextView joinButton;
        private final LinearLayout infoContainer;
        private final ImageButton closeButton;
        private final TextView cancelButton;

        public GroupPreviewView(Context context) {
            super(context);
            loadingView = new LoadingView(context);
            // The spinner sits centered in the frame.
            addView(loadingView, LayoutParamsFactory.createFrameWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0,
                    Utils.dpToPxRounded(16f), 0,
                    Utils.dpToPxRounded(16f)));
            // Sits centered with a 24dp top margin and is hidden until showError. Its own action
            // button is removed, so in the error state only the close button is left to leave the
            // sheet.
            emptyView = new InviteView(context);
            addView(emptyView, LayoutParamsFactory.createFrameWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0,
                    Utils.dpToPxRounded(24f), 0, 0));
            emptyView.getButton().setVisibility(View.GONE);
            // Tints whatever icon showError later sets to the placeholder colour.
            emptyView.getImage().setColorFilter(new PorterDuffColorFilter(
                    ThemeColors.getColor(ThemeColors.placeholderIcon),
                    PorterDuff.Mode.SRC_IN));
            emptyView.hide();
            infoContainer = new LinearLayout(context);
            // -1 is MATCH_PARENT for both sides, with 12dp margins on three sides and 8dp at the
            // bottom. It holds the avatar, texts, divider and buttons in a vertical column.
            addView(infoContainer, LayoutParamsFactory.createFrameWithMargins(-1, -1, 0,
                    Utils.dpToPxRounded(12f),
                    Utils.dpToPxRounded(12f),
                    Utils.dpToPxRounded(12f),
                    Utils.dpToPxRounded(8f)));
            infoContainer.setOrientation(LinearLayout.VERTICAL);
            // Hidden until showGroupInfo, so the cancel and join buttons cannot be tapped before
            // data arrives.
            infoContainer.setVisibility(View.GONE);
            avatarView = new CircleImageView(context);
            // The 82dp circle holds the 80dp text avatar made in showGroupInfo. The value 1 passed
            // here equals Gravity.CENTER_HORIZONTAL.
            infoContainer.addView(avatarView, LayoutParamsFactory.createLinearWithMargins(Utils.dpToPxRounded(82f),
                    Utils.dpToPxRounded(82f), 1, 0,
                    Utils.dpToPxRounded(16f), 0,
                    Utils.dpToPxRounded(8f)));
            nameView = new SmileyTextView(context);
            // -2 is WRAP_CONTENT; the name, creator and member count lines use the same shape with
            // different bottom margins.
            infoContainer.addView(nameView, LayoutParamsFactory.createLinearWithMargins(-2, -2, 1, 0, 0, 0,
                    Utils.dpToPxRounded(8f)));
            nameView.setTextColor(ThemeColors.getColor(ThemeColors.titleText));
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.0f);
            nameView.setTypeface(Fonts.titleTypeface());
            creatorView = new SmileyTextView(context);
            infoContainer.addView(creatorView, LayoutParamsFactory.createLinearWithMargins(-2, -2, 1, 0, 0, 0,
                    Utils.dpToPxRounded(8f)));
            creatorView.setTextColor(ThemeColors.getColor(ThemeColors.subtitleText));
            creatorView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
            creatorView.setTypeface(Fonts.bodyTypeface());

            // Created as a SmileyTextView even though the field is typed as TextView.
            memberCountView = new SmileyTextView(context);
            infoContainer.addView(memberCountView, LayoutParamsFactory.createLinearWithMargins(-2, -2, 1, 0, 0, 0,
                    Utils.dpToPxRounded(16f)));
            memberCountView.setTextColor(ThemeColors.getColor(ThemeColors.subtitleText));
            memberCountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
            memberCountView.setTypeface(Fonts.captionTypeface());

            View divider = new View(context);
            divider.setBackgroundColor(ThemeColors.dividerPaint.getColor());
            // The height 1 is passed raw rather than through dpToPxRounded, so the divider is one
            // pixel tall on every density.
            infoContainer.addView(divider, LayoutParamsFactory.createLinear(-1, 1));

            LinearLayout buttonContainer = new LinearLayout(context);
            infoContainer.addView(buttonContainer, LayoutParamsFactory.createLinear(-1, -2));
            buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
            cancelButton = new TextView(context);
            // 16 equals the value of Gravity.CENTER_VERTICAL; the button is 40dp tall with a 4dp
            // top margin.
            buttonContainer.addView(cancelButton, LayoutParamsFactory.createLinearWithMargins(-2, Utils.dpToPxRounded(40f),
                    16, 0,
                    Utils.dpToPxRounded(4f), 0, 0));
            cancelButton.setClickable(true);
            cancelButton.setFocusable(true);
            cancelButton.setBackground(KeyboardUtils.getButtonBackground(context));
            cancelButton.setGravity(Gravity.CENTER);
            cancelButton.setPadding(Utils.dpToPxRounded(12f),
                    0, Utils.dpToPxRounded(12f), 0);
            cancelButton.setTextColor(ThemeColors.getColor(ThemeColors.buttonText));
            cancelButton.setTypeface(Fonts.titleTypeface());
            cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
            cancelButton.setAllCaps(true);
            cancelButton.setText(R.string.cancel);

            // A zero-width spacer with weight 1 takes all the free width, pushing cancel to the
            // start and join to the end of the row.
            View space = new View(context);
            LinearLayout.LayoutParams spaceParams = LayoutParamsFactory.createLinear(0, 1);
            spaceParams.weight = 1.0f;
            buttonContainer.addView(space, spaceParams);

            joinButton = new TextView(context);
            // Same 40dp height as cancel, plus 8dp on the left and 6dp on the right.
            buttonContainer.addView(joinButton, LayoutParamsFactory.createLinearWithMargins(-2,
                    Utils.dpToPxRounded(40f), 16,
                    Utils.dpToPxRounded(8f),
                    Utils.dpToPxRounded(4f),
                    Utils.dpToPxRounded(6f), 0));
            joinButton.setClickable(true);
            joinButton.setFocusable(true);
            joinButton.setBackground(KeyboardUtils.getButtonBackground(context));
            joinButton.setGravity(Gravity.CENTER);
            joinButton.setPadding(Utils.dpToPxRounded(12f), 0, Utils.dpToPxRounded(12f),
                    0);
            joinButton.setTextColor(ThemeColors.getColor(ThemeColors.buttonText));
            joinButton.setTypeface(Fonts.titleTypeface());
            joinButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
            joinButton.setAllCaps(true);
            joinButton.setText(R.string.join_the_group);

            // Added last, so it is drawn above the other children and gets touches first in the
            // top-end 56dp corner.
            closeButton = new ImageButton(context);
            addView(closeButton, LayoutParamsFactory.createFrame(Utils.dpToPxRounded(56f),
                    Utils.dpToPxRounded(56f), Gravity.TOP | Gravity.END));
            closeButton.setImageResource(R.drawable.ic_close_black_24dp);
            closeButton.setBackground(KeyboardUtils.getIconButtonBackground(context));
            closeButton.setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(
                    ThemeColors.closeIcon),
                    PorterDuff.Mode.SRC_IN));
        }

        /**
         * These static accessors are the only way the fragment reads the frame's child views.
         */
        static TextView getCancelButton(GroupPreviewView view) {
            return view.cancelButton;
        }

        static ImageButton getCloseButton(GroupPreviewView view) {
            return view.closeButton;
        }

        static TextView getJoinButton(GroupPreviewView view) {
            return view.joinButton;
        }

        static CircleImageView getAvatarView(GroupPreviewView view) {
            return view.avatarView;
        }

        static SmileyTextView getCreatorView(GroupPreviewView view) {
            return view.creatorView;
        }

        static TextView getMemberCountView(GroupPreviewView view) {
            return view.memberCountView;
        }

        static SmileyTextView getNameView(GroupPreviewView view) {
            return view.nameView;
        }

        static LinearLayout getInfoContainer(GroupPreviewView view) {
            return view.infoContainer;
        }

        static LoadingView getLoadingView(GroupPreviewView view) {
            return view.loadingView;
        }

        static InviteView getEmptyView(GroupPreviewView view) {
            return view.emptyView;
        }
    }
}
