/*
 * Shows a full-screen setup prompt whose children are built and placed by hand in SetupPromptView:
 * a looping animation, a title, a subtitle, a settings button, a close button and a small hint.
 * The settings button opens SettingsFragment for a result under request code 1, and the returned
 * success flag is passed on through dispatchResult. The close button and the back key both raise a
 * confirmation dialog whose buttons either leave with a false result or click the settings button.
 * SetupPromptView measures its children against fixed dp widths, then stacks them centered,
 * splitting the spare height between the gap above the animation and the gap above the button.
 */
package app.voip.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.widget.AnimationImageView;
import com.cyvevo.ondjoss.widget.BaseLayoutView;

import app.settings2.SettingsFragment;

import app.base.Navigator;
import app.base.BackHandler;

import app.util.ColorUtils;
import app.util.Fonts;
import app.util.ThemeColors;
import app.util.Utils;

import app.base2.ToolbarFragment;

public class SetupPromptFragment extends ToolbarFragment implements BackHandler {

    /**
     * Created in onCreateView, then used by onViewCreated and onSettingsConfirmed to reach the
     * buttons.
     */
    private SetupPromptView setupView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return setupView = new SetupPromptView(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SetupPromptView.getSettingsButton(setupView).setOnClickListener(this::openSettings);
        SetupPromptView.getCloseButton(setupView).setOnClickListener(this::onLeaveClicked);
    }

    private void openSettings(View v) {
        Bundle args = new Bundle();
        // Request code 1 is what onDataReceived checks to recognise the return from settings.
        args.putBoolean("check_on_back", true);
        Navigator.navigateForResult(getHostActivity(), SettingsFragment.class, args, 1, this);
    }

    @Override
    public void onDataReceived(int requestCode, boolean success, Bundle data) {
        super.onDataReceived(requestCode, success, data);
        // Results for other request codes are left to the base class.
        if (requestCode == 1) {
            dispatchResult(success, null);
            refresh();
        }
    }

    private void onLeaveConfirmed(DialogInterface d, int btn) {
        // Leaving always reports failure, whatever was set up so far.
        dispatchResult(false, null);
        refresh();
    }

    private void onLeaveClicked(View v) {
        onBackPressed();
    }

    @Override
    public boolean onBackPressed() {
        // The dialog is cancelable, so dismissing it without a choice leaves the prompt on screen.
        DialogBuilder.create(getContext())
                .setMessage(R.string.brivovia_config_not_finished_alert)
                .setPositiveButton(R.string.leave, this::onLeaveConfirmed)
                .setNegativeButton(R.string.action_settings, this::onSettingsConfirmed)
                .setCancelable(true)
                .show();
        // Returning true consumes the back press, so the dialog takes the place of the default
        // back navigation.
        return true;
    }

    private void onSettingsConfirmed(DialogInterface d, int btn) {
        // Reuses the button's own click listener, so this path runs openSettings exactly as a tap
        // on the screen does.
        SetupPromptView.getSettingsButton(setupView).performClick();
    }

    /**
     * Has no XML layout: onMeasure sizes every child and onLayout places each one by hand.
     */
    private static class SetupPromptView extends BaseLayoutView {

        /**
         * 16dp gap between the bottom edge and the hint; it is also subtracted when the spare
         * height is worked out.
         */
        private final int bottomPadding = Utils.dpToPxRounded(16);
        private final TextView hintView;
        private final TextView titleView;
        private final TextView subtitleView;
        private final Button settingsButton;
        private final ImageButton closeButton;
        private final AnimationImageView animationView;

        public SetupPromptView(Context context) {
            super(context);
            titleView = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(titleView);
            titleView.setTypeface(Fonts.boldTypeface());
            titleView.setText(R.string.brivovia_init_title);
            titleView.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_700));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 37);
            titleView.setGravity(Gravity.CENTER);

            subtitleView = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(subtitleView);
            subtitleView.setTypeface(Fonts.regularTypeface());
            subtitleView.setText(R.string.brivovia_init_subtitle);
            subtitleView.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_400));
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            subtitleView.setGravity(Gravity.CENTER);
            subtitleView.setLineSpacing(Utils.dpToPxRounded(4), 1);

            settingsButton = new MaterialButton(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(settingsButton);
            settingsButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            settingsButton.setTypeface(Fonts.boldTypeface());
            settingsButton.setText(R.string.brivovia_settings);
            settingsButton.setAllCaps(false);
            // The 54dp minimum height, with the 30dp corner radius set next, fully rounds the ends
            // at that height.
            settingsButton.setMinHeight(Utils.dpToPxRounded(54));
            ((MaterialButton) settingsButton).setCornerRadius(Utils.dpToPxRounded(30));

            animationView = new AnimationImageView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(animationView);
            // The animation loops and is centered unscaled within its measured bounds.
            animationView.setAutoRepeat(true);
            animationView.setScaleType(ImageView.ScaleType.CENTER);
            animationView.setAnimation(R.raw.online_metting, 300, 300);
            animationView.playAnimation();

            closeButton = new ImageButton(context);
            addView(closeButton);
            closeButton.setImageResource(R.drawable.ic_close_black_24dp);

            hintView = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            hintView.setText(R.string.changeable_preference_txt);
            hintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            hintView.setTextColor(ColorUtils.getResolvedColor(R.color.grey_600));
            hintView.setTypeface(Fonts.regularTypeface());
            hintView.setGravity(Gravity.CENTER);
            addView(hintView);
        }

        static ImageButton getCloseButton(SetupPromptView view) {
            return view.closeButton;
        }

        static Button getSettingsButton(SetupPromptView view) {
            return view.settingsButton;
        }

        @Override
        public boolean hasOverlappingRendering() {
            return false;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Coordinates are relative to this view, so the center is half its width.
            int centerX = (r - l) / 2;
            int hintLeft = centerX - (hintView.getMeasuredWidth() / 2);
            // botY is the hint's bottom edge, 16dp above the view's bottom.
            int botY = ((b - t) - bottomPadding);
            int hintTop = botY - hintView.getMeasuredHeight();
            hintView.layout(hintLeft, hintTop, hintLeft + hintView.getMeasuredWidth(), botY);

            // Spare vertical space; two fifths of it go above the animation and above the button
            int availableHeight = getHeight() - animationView.getMeasuredHeight() - titleView.getMeasuredHeight() - subtitleView.getMeasuredHeight() - settingsButton.getMeasuredHeight() - hintView.getMeasuredHeight() - bottomPadding - Utils.dpToPxRounded(32);
            // If the children do not fit, the spare space is clamped to zero, so yOffset becomes
            // 0, the animation starts 56dp above the top edge and the button sits directly under
            // the subtitle.
            if (availableHeight < 0) availableHeight = 0;
            availableHeight *= 2;

            // Worked example where 1dp is 1px, with height 1200 and animation 300, title 100,
            // subtitle 80, button 60, hint 30: spare is 1200 - 570 - 16 - 32 = 582, doubled to
            // 1164, so yOffset is 232.8.
            float yOffset = availableHeight / 5f;

            int imageLeft = centerX - (animationView.getMeasuredWidth() / 2);
            // The animation is lifted 56dp from yOffset; in the example it spans 176 to 476.
            int imageTop = (int) yOffset - Utils.dpToPxRounded(56);
            int imageBottom = imageTop + animationView.getMeasuredHeight();
            animationView.layout(imageLeft, imageTop, imageLeft + animationView.getMeasuredWidth(), imageBottom);

            // The title starts 40dp (56 minus 16) above the animation's bottom edge, so the two
            // overlap; in the example it spans 436 to 536, and the subtitle 552 to 632.
            int titleTop = imageBottom - Utils.dpToPxRounded(56) + Utils.dpToPxRounded(16);
            int titleLeft = centerX - (titleView.getMeasuredWidth() / 2);
            int titleBottom = titleTop + titleView.getMeasuredHeight();
            titleView.layout(titleLeft, titleTop, titleLeft + titleView.getMeasuredWidth(), titleBottom);

            int subtitleTop = titleBottom + Utils.dpToPxRounded(16);
            int subtitleLeft = centerX - (subtitleView.getMeasuredWidth() / 2);
            int subtitleBottom = subtitleTop + subtitleView.getMeasuredHeight();
            subtitleView.layout(subtitleLeft, subtitleTop, subtitleLeft + subtitleView.getMeasuredWidth(), subtitleBottom);

            // The cast truncates: in the example 632 + 232.8 gives 864, so the button spans 864 to
            // 924.
            int settingsTop = (int) (subtitleBottom + yOffset);
            int settingsLeft = centerX - settingsButton.getMeasuredWidth() / 2;
            int settingsBottom = settingsTop + settingsButton.getMeasuredHeight();
            settingsButton.layout(settingsLeft, settingsTop, settingsLeft + settingsButton.getMeasuredWidth(), settingsBottom);

            // The close button is pinned to the top-left corner below the top padding, outside the
            // centered stack.
            closeButton.layout(0, getPaddingTop(), closeButton.getMeasuredWidth(), getPaddingTop() + closeButton.getMeasuredHeight());
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // super.onMeasure fixes this view's own size before the children are measured.
            super.onMeasure(widthSpec, heightSpec);
            // Text views may come out narrower than 300dp while the button is exactly 300dp;
            // heights are unconstrained, so each child takes its natural height.
            int childWidth = Utils.dpToPxRounded(300);
            int unspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            titleView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST), unspecifiedSpec);
            subtitleView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST), unspecifiedSpec);
            settingsButton.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), unspecifiedSpec);
            animationView.measure(unspecifiedSpec, unspecifiedSpec);
            closeButton.measure(MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(56), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.dpToPxRounded(56), MeasureSpec.EXACTLY));
            // The background is rebuilt on every measure pass and sized to the close button's 56dp
            // square.
            closeButton.setBackground(ThemeColors.roundedBackground(Utils.dpToPxRounded(56), Color.TRANSPARENT, ThemeColors.resolve(ThemeColors.colorPrimary)));
            hintView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST), unspecifiedSpec);
        }

    }

}
