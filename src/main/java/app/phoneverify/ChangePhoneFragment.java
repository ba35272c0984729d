/*
 * Shows a confirmation screen for changing the account's phone number, with the screen built in
 * code by a nested view. newInstance stores the number in the arguments. onCreate reads the number
 * back and binds to the parent fragment as the ChangePhoneListener. onCreateView builds a
 * ChangePhoneView, and onViewCreated fills in the number and the clickable disconnect text. Back,
 * continue and the disconnect link each forward to one listener method, so the parent decides what
 * happens next, while the nested view sizes its children to fixed widths and stacks them centred,
 * with the fees line pinned near the bottom and the continue button floated between.
 */
package app.phoneverify;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.CustomTypefaceSpan;

import app.base.BaseFragment;

import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.ThemeColors;
import app.util.Utils;

/**
 * Confirms the user wants to change their number. The fragment returned by getParentFragment() must implement
 * ChangePhoneListener.
 */
public class ChangePhoneFragment extends BaseFragment {
    /**
     * Set in onCreate and cleared in onDetach; the click handlers call it without a null check, so
     * clicks are expected only while the fragment is attached.
     */
    private ChangePhoneListener listener;
    /**
     * Assigned in onCreateView and read in onViewCreated, which the fragment lifecycle runs after
     * it.
     */
    private ChangePhoneView view;
    /**
     * Read from the "e164" argument in onCreate; shown both on the phone line and inside the
     * disconnect sentence.
     */
    private String phoneNumber;

    /**
     * Stores the number under "e164" in the arguments bundle, which Android keeps when it
     * recreates the fragment.
     */
    public static ChangePhoneFragment newInstance(String phoneNumber) {
        Bundle bundle = new Bundle();
        bundle.putString("e164", phoneNumber);
        ChangePhoneFragment fragment = new ChangePhoneFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, which holds for fragments made by newInstance; a
        // missing key yields a null number.
        phoneNumber = getArguments().getString("e164");
        Fragment fragment = getParentFragment();
        // Fails during creation if the parent fragment is absent or lacks the callbacks, because
        // instanceof is false for null, rather than failing later on a click.
        if (!(fragment instanceof ChangePhoneFragment.ChangePhoneListener)) {
            throw new RuntimeException(getParentFragment() + " must implements Contract");
        } else {
            listener = (ChangePhoneFragment.ChangePhoneListener) fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view hierarchy comes from ChangePhoneView, so inflater and container go unused.
        view = new ChangePhoneView(getContext());
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops this fragment from holding the parent after detach.
        listener = null;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        //PHONE VIEW
        ChangePhoneView.getPhoneView(view).setText(phoneNumber);

        //FEES VIEW
        String content1 = getResources().getString(R.string._s_is_not_your_number, phoneNumber);
        // The sentence is content1, one space, then content2; only the content2 part becomes the
        // link.
        String content2 = getResources().getString(R.string.disconnect);
        // Example: if content1 has 20 characters, the space sits at index 20 and every span below
        // runs from 21 to the end, covering content2 alone.
        SpannableStringBuilder ssb = SpannableStringBuilder.valueOf(content1.concat(" ").concat(content2));
        // The three spans share one range, so the link text is coloured, bold and clickable
        // together; SPAN_EXCLUSIVE_EXCLUSIVE keeps them from spreading to text inserted at either
        // edge.
        ssb.setSpan(new ForegroundColorSpan(ThemeColors.getColor(ThemeColors.LINK)), content1.length() + 1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new CustomTypefaceSpan(Fonts.getBoldFont()), content1.length() + 1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Forwards the tap to the parent, which decides how to disconnect.
                listener.onDisconnect();
            }
        }, content1.length() + 1, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView would not route touches to the ClickableSpan, so
        // the link would not respond.
        ChangePhoneView.getFeesView(view).setMovementMethod(LinkMovementMethod.getInstance());
        // Replaces the fees text the view set in its constructor.
        ChangePhoneView.getFeesView(view).setText(ssb);

        //CLICK LISTENER
        ChangePhoneView.getBackButton(view).setOnClickListener(this::onBackClicked);
        ChangePhoneView.getContinueButton(view).setOnClickListener(this::onContinueClicked);
    }

    /**
     * Both button handlers ignore the clicked view and only notify the listener.
     */
    private void onBackClicked(View view) {
        listener.onBack();
    }

    private void onContinueClicked(View view) {
        listener.onContinue();
    }

    /**
     * Callbacks the parent fragment must implement, one for each of the three tappable elements on
     * this screen.
     */
    public interface ChangePhoneListener {
        void onContinue();

        void onDisconnect();

        void onBack();
    }

    /**
     * A hand-built ViewGroup: the constructor creates and styles seven children, onMeasure sizes
     * them and onLayout positions them. The static getters let the fragment reach four of them.
     */
    private static class ChangePhoneView extends ViewGroup {
        private final ImageView iconView;
        private final TextView titleView;
        private final TextView phoneView;
        private final TextView descriptionView;
        private final TextView feesView;
        private final ImageButton backButton;
        private final Button continueButton;

        public ChangePhoneView(Context context) {
            super(context);
            // Every child overrides hasOverlappingRendering to return false, which lets the
            // framework apply alpha to it directly instead of through an offscreen buffer.
            iconView = new AppCompatImageView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(iconView);
            iconView.setImageResource(R.drawable.telephone_sim);
            // 1 << 3 is 8, so the icon gets 8 dp of padding on each side inside its 128 dp box.
            int padding = Utils.dpToPxRounded(1 << 3);
            iconView.setPadding(padding, padding, padding, padding);

            titleView = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(titleView);
            titleView.setTypeface(Fonts.getMediumFont());
            titleView.setText(R.string.change_number);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_700));

            phoneView = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(phoneView);
            phoneView.setTypeface(Fonts.getRegularFont());
            phoneView.setTextColor(ThemeColors.getColor(ThemeColors.SUBTITLE));
            phoneView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            phoneView.setGravity(Gravity.START);
            phoneView.setSingleLine();
            phoneView.setMaxLines(1);

            descriptionView = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(descriptionView);
            descriptionView.setTypeface(Fonts.getLightFont());
            descriptionView.setText(R.string.change_number_desc);
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            descriptionView.setGravity(Gravity.START);
            descriptionView.setLineSpacing(4f, 1f);
            descriptionView.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_300));

            continueButton = new MaterialButton(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(continueButton);
            continueButton.setId(R.id.continue_btn);
            continueButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            continueButton.setTypeface(Fonts.getMediumFont());
            continueButton.setText(R.string._continue);
            continueButton.setMinHeight(Utils.dpToPxRounded(54));
            ((MaterialButton) continueButton).setCornerRadius(Utils.dpToPxRounded(30));

            feesView = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(feesView);
            feesView.setTypeface(Fonts.getRegularFont());
            feesView.setText(R.string.fees_can_be_applied);
            feesView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            feesView.setGravity(Gravity.CENTER);
            feesView.setTextColor(ColorUtils.getResolvedColor(R.color.grey_700));

            backButton = new AppCompatImageButton(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(backButton);
            backButton.setImageResource(R.drawable.ic_arrow_back_black_24dp);
            backButton.setColorFilter(ColorUtils.getResolvedColor(R.color.grey_700));
            ViewCompat.setBackground(backButton, KeyboardUtils.getSelectableBackground(context));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Half the view's width; each child is centred by subtracting half its measured width.
            // Example: 1080 px wide gives centerX 540, and a 900 px child starts at 90.
            int centerX = (r - l >> 1);
            int top = 0;
            // When the icon is GONE the stack starts at 0 instead of below a 40 dp top margin plus
            // the icon.
            if (iconView.getVisibility() != GONE) {
                int left = centerX - (iconView.getMeasuredWidth() >> 1);
                top = Utils.dpToPxRounded(40);
                iconView.layout(left, top, left + iconView.getMeasuredWidth(),
                        top + iconView.getMeasuredHeight());
                top = top + iconView.getMeasuredHeight();
            }

            int left = centerX - (titleView.getMeasuredWidth() >> 1);
            // 3 << 3 is 24, the dp gap above the title; the later shifts give 1 dp above the phone
            // line, 16 dp above the description and 24 dp under the fees line.
            top += Utils.dpToPxRounded(3 << 3);
            titleView.layout(left, top, left + titleView.getMeasuredWidth(),
                    top + titleView.getMeasuredHeight());
            top = top + titleView.getMeasuredHeight();

            top += Utils.dpToPxRounded(1);
            left = centerX - (phoneView.getMeasuredWidth() >> 1);
            phoneView.layout(left, top, left + phoneView.getMeasuredWidth(),
                    top + phoneView.getMeasuredHeight());
            top = top + phoneView.getMeasuredHeight();

            top += Utils.dpToPxRounded(2 << 3);
            left = centerX - (descriptionView.getMeasuredWidth() >> 1);
            descriptionView.layout(left, top, left + descriptionView.getMeasuredWidth(),
                    top + descriptionView.getMeasuredHeight());

            // The fees line is anchored 24 dp above the bottom edge b, whatever the content above
            // it.
            int limit =  b - feesView.getMeasuredHeight() - Utils.dpToPxRounded(3 << 3);
            left = centerX - (feesView.getMeasuredWidth() >> 1);
            feesView.layout(left, limit, left + feesView.getMeasuredWidth(),
                    limit + feesView.getMeasuredHeight());

            // The continue button sits halfway between the description's bottom and the fees line,
            // but never more than 64 dp below the description. Example: description bottom 800 and
            // limit 1800 give a midpoint of 1300; if 64 dp is 192 px the cap is 992, so the
            // button's top is 992.
            int max = descriptionView.getBottom() + Utils.dpToPxRounded(64);
            int avail = limit - descriptionView.getBottom();
            top = descriptionView.getBottom() + avail / 2;
            top = Math.min(max, top);
            left = centerX - (continueButton.getMeasuredWidth() >> 1);
            continueButton.layout(left, top, left + continueButton.getMeasuredWidth(),
                    top + continueButton.getMeasuredHeight());
            // Added last in the constructor, so the back button draws above any child it overlaps
            // in the top-left corner.
            backButton.layout(0, 0, backButton.getMeasuredWidth(), backButton.getMeasuredHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The default View measurement makes this view take the size its parent offers under
            // AT_MOST or EXACTLY specs, not the size of its children.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            //icon
            if (iconView.getVisibility() != GONE) {
                // Measured only when visible, matching onLayout, which skips a GONE icon.
                int size = Utils.dpToPxRounded(128);
                int d_spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
                iconView.measure(d_spec, d_spec);
            }

            // Heights are left unconstrained so every text child reports its full wrapped height.
            int any_spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            //title
            int width = Utils.dpToPxRounded(300);
            // Text children may be up to 300 dp wide and shrink to fit their content, while the
            // continue button below is exactly 300 dp so its width stays fixed.
            titleView.measure(makeMeasureSpec(width, AT_MOST), any_spec);
            //phonename
            phoneView.measure(makeMeasureSpec(width, AT_MOST), any_spec);
            //description
            descriptionView.measure(makeMeasureSpec(width, AT_MOST), any_spec);
            //fees
            feesView.measure(makeMeasureSpec(width, AT_MOST), any_spec);
            //button
            continueButton.measure(makeMeasureSpec(width, EXACTLY), any_spec);
            //back button
            width = KeyboardUtils.getScreenWidth(getContext());
            // The back button wraps its content, bounded by the screen width.
            int d_spec = makeMeasureSpec(width, AT_MOST);
            backButton.measure(d_spec, d_spec);
        }

        /**
         * Static accessors used by the fragment; each returns the child created in the
         * constructor.
         */
        static ImageButton getBackButton(ChangePhoneView view) {
            return view.backButton;
        }

        static Button getContinueButton(ChangePhoneView view) {
            return view.continueButton;
        }

        static TextView getPhoneView(ChangePhoneView view) {
            return view.phoneView;
        }

        static TextView getFeesView(ChangePhoneView view) {
            return view.feesView;
        }
    }
}
