/*
 * Shows a fixed full-screen notice that this app build is no longer supported, with a title, a
 * description, a picture, a footer and an update button. ObsoleteLayout builds and styles its five
 * children in code, measures them against a 300dp width limit, and places them by hand in a
 * centered vertical column with the footer pinned near the bottom. The activity creates the
 * layout, sets it as content and then wires the button, so the layout must exist before
 * setupUpdateButton runs. Back presses never leave the screen; they only move the task to the
 * background.
 */
package com.cyvevo.ondjoss.ui.obsolete;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;

import app.base.BaseActivity;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.NotificationUtils;
import app.util.ThemeColors;
import app.util.Utils;

public class ObsoleteActivity extends BaseActivity {
    /**
     * Created in onCreate; setupUpdateButton reads the button through it, so it is null until
     * then.
     */
    private ObsoleteLayout layout;

    protected void setupUpdateButton() {
        // Runs each time the button is set up, before the click handler is attached.
        NotificationUtils.clearNotificationState();

        ObsoleteLayout.getUpdateButton(layout).setOnClickListener(v -> onUpdateClicked(v));
    }

    /**
     * Tapping update only shows the notice text from AppShell through showError; it does not leave
     * this screen.
     */
    private void onUpdateClicked(View view) {
        showError(AppShell.getUpdateNotice());
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so back cannot close this
        // screen and return to earlier ones.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layout = new ObsoleteLayout(this);
        setContentView(layout);

        // Must follow setContentView, because it reaches the button through the layout field set
        // just above.
        setupUpdateButton();
    }

    /**
     * ViewGroup built without XML: children are added in a fixed order, and only the onMeasure and
     * onLayout below size and place them.
     */
    private static class ObsoleteLayout extends ViewGroup {
        private final ImageView cloudView;
        private final TextView descriptionView;
        private final TextView footerView;
        private final TextView titleView;
        private final Button updateButton;
        /**
         * 30dp kept free below the footer; onLayout also subtracts it from the free height.
         */
        private final int bottomMargin = Utils.dpToPxRounded(30);

        public ObsoleteLayout(Context context) {
            super(context);

            titleView = new AppCompatTextView(context) {
                // Returning false lets the framework apply view alpha directly instead of through
                // an offscreen buffer; the same override repeats on every child and on the layout
                // itself.
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(titleView);
            titleView.setTypeface(Fonts.headingTypeface());
            titleView.setText(R.string.deprecated_application);
            titleView.setTextColor(ColorUtils.getResolvedColor(R.color.red_300));
            titleView.setTextSize(34);

            titleView.setGravity(Gravity.CENTER);
            descriptionView = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(descriptionView);
            descriptionView.setTypeface(Fonts.bodyTypeface());
            descriptionView.setText(R.string.deprecated_application_desc);
            descriptionView.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_300));
            descriptionView.setTextSize(14);
            descriptionView.setGravity(Gravity.CENTER);
            descriptionView.setLineSpacing(Utils.dpToPxRounded(4), 1.0f);

            footerView = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(footerView);
            // The footer reads as the app name, " • Android • " and the device's primary ABI from
            // Build.CPU_ABI.
            footerView.setText(getResources().getString(R.string.app_name).concat(" • Android • ").concat(Build.CPU_ABI));
            footerView.setTextColor(ThemeColors.getColor(ThemeColors.KEY_FOOTER_TEXT));
            footerView.setTypeface(Fonts.captionTypeface());
            footerView.setTextSize(12);

            updateButton = new MaterialButton(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(updateButton);
            updateButton.setTextSize(20);
            updateButton.setTypeface(Fonts.headingTypeface());
            updateButton.setText(R.string.obsolete_update);
            updateButton.setMinHeight(Utils.dpToPxRounded(54));
            // mutate() gives this button its own drawable state, so the color filter does not
            // spill onto other drawables sharing that state.
            updateButton.getBackground().mutate().setColorFilter(ColorUtils.getResolvedColor(R.color.confirmed_color), PorterDuff.Mode.SRC_IN);
            ((MaterialButton) updateButton).setCornerRadius(Utils.dpToPxRounded(8));

            cloudView = new AppCompatImageView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(cloudView);
            cloudView.setImageResource(R.drawable.cloud_computing);
        }

        @Override
        public boolean hasOverlappingRendering() {
            return false;
        }

        // Footer sits at the bottom; two fifths of the free height go above the image and between the description and the button.
        @Override
        protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
            // Horizontal center; each child is centered on it by subtracting half its measured
            // width.
            int i5 = (i3 - i) / 2;
            int measuredWidth = i5 - (footerView.getMeasuredWidth() / 2);
            // Bottom edge of the footer, bottomMargin above the layout's bottom.
            int i6 = i4 - bottomMargin;
            int measuredHeight = footerView.getMeasuredHeight();
            footerView.layout(measuredWidth, i6 - measuredHeight, footerView.getMeasuredWidth() + measuredWidth, i6);
            // Free height is the layout height minus every child's height, the bottom margin and
            // 32dp for the two 16dp gaps around the title. Example at 3x density: height 2000px,
            // image 400, title 100, description 200, button 150, footer 40, margin 90 and 32dp =
            // 96 give free = 924.
            int measuredHeight2 = ((((((getHeight() - cloudView.getMeasuredHeight()) - titleView.getMeasuredHeight()) - descriptionView.getMeasuredHeight()) - updateButton.getMeasuredHeight()) - measuredHeight) - bottomMargin) - Utils.dpToPxRounded(32);
            // A negative free height is clamped to 0, so on a short screen the image starts at the
            // top and the column just stacks with its fixed gaps.
            float f = (float) ((measuredHeight2 < 0 ? 0 : measuredHeight2) * 2);
            // With free = 924 this is 369.6, so the image top is 369, the title runs 817–917, the
            // description 965–1165 and the button top is 1165 + 369.6 → 1534, leaving the last
            // fifth (about 185px) above the footer.
            float f2 = f / 5.0f;
            measuredWidth = i5 - (cloudView.getMeasuredWidth() / 2);
            measuredHeight2 = (int) f2;
            i6 = cloudView.getMeasuredHeight() + measuredHeight2;
            cloudView.layout(measuredWidth, measuredHeight2, cloudView.getMeasuredWidth() + measuredWidth, i6);
            // 16dp gap under the image; the same gap follows the title.
            measuredHeight = i6 + Utils.dpToPxRounded(16);
            i6 = i5 - (titleView.getMeasuredWidth() / 2);
            int measuredHeight3 = titleView.getMeasuredHeight() + measuredHeight;
            titleView.layout(i6, measuredHeight, titleView.getMeasuredWidth() + i6, measuredHeight3);
            measuredHeight = measuredHeight3 + Utils.dpToPxRounded(16);
            i6 = i5 - (descriptionView.getMeasuredWidth() / 2);
            measuredHeight3 = descriptionView.getMeasuredHeight() + measuredHeight;
            descriptionView.layout(i6, measuredHeight, descriptionView.getMeasuredWidth() + i6, measuredHeight3);
            // Adds the same two fifths used above the image, then truncates to int.
            measuredHeight = (int) (((float) measuredHeight3) + f2);
            i3 = i5 - (updateButton.getMeasuredWidth() / 2);
            i4 = updateButton.getMeasuredHeight() + measuredHeight;
            updateButton.layout(i3, measuredHeight, updateButton.getMeasuredWidth() + i3, i4);
        }

        @Override
        protected void onMeasure(int i, int i2) {
            // super.onMeasure sets this group's own size from the parent's specs; the children are
            // then measured separately.
            super.onMeasure(i, i2);
            i = Utils.dpToPxRounded(300);
            // Children take their natural height.
            int makeMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // Text may wrap within 300dp.
            int makeMeasureSpec2 = MeasureSpec.makeMeasureSpec(i, MeasureSpec.AT_MOST);
            // The footer, title and description wrap within at most 300dp.
            footerView.measure(makeMeasureSpec2, makeMeasureSpec);
            titleView.measure(makeMeasureSpec2, makeMeasureSpec);
            descriptionView.measure(makeMeasureSpec2, makeMeasureSpec);
            // The button is always exactly 300dp wide, at its natural height.
            updateButton.measure(MeasureSpec.makeMeasureSpec(i, MeasureSpec.EXACTLY), makeMeasureSpec);
            // The image gets its natural size on both axes, with no width limit.
            cloudView.measure(makeMeasureSpec, makeMeasureSpec);
        }

        /**
         * Static accessor the activity uses to reach the private button.
         */
        static Button getUpdateButton(ObsoleteLayout obsoleteLayout) {
            return obsoleteLayout.updateButton;
        }
    }
}
