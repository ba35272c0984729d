/*
 * Shows a welcome screen built in code by a custom ViewGroup and forwards its actions to
 * WelcomePresenter. onCreate builds the layout and creates the presenter. setupListeners then
 * wires the continue button and the privacy and terms links before calling presenter.onViewReady.
 * The presenter answers through showRootedWarning or navigateToRegistration. The layout sizes its
 * children to at most 300 dp wide and stacks logo, title, description and button from the top,
 * with the terms caption pinned near the bottom.
 */
package com.cyvevo.ondjoss.ui.welcome;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.n;

import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.core.base.BaseActivity;
import com.cyvevo.ondjoss.ui.registration.RegistrationActivity;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;

public class WelcomeActivity extends BaseActivity implements WelcomeView {

    private WelcomePresenter<WelcomeView> presenter;

    private WelcomeLayout layout;

    @Override
    public void showRootedWarning() {
        androidx.appcompat.app.b.a builder = DialogBuilder.create(this);
        builder.z(R.string.rooted_warning_dialog_title);
        builder.q(R.string.rooted_warning_dialog_message);
        builder.t(R.string.understood, null);
        builder.D();
    }

    @Override
    public void navigateToRegistration() {
        openActivity(RegistrationActivity.class);
        // Finishing removes the welcome screen from the back stack, so going back from
        // registration does not return here.
        finish();
        applyExitAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new WelcomeLayout(this);
        setContentView(layout);

        presenter = new WelcomePresenter<>(this);

        setupListeners();
    }

    protected void setupListeners() {
        layout.continueButton.setOnClickListener(this::onContinueClicked);
        // The spans check termsListener for null, so link taps before this assignment do nothing.
        layout.termsListener = new WelcomeLayout.TermsClickListener() {
            @Override
            public void onTermsClicked() {
                presenter.onTermsClick();
            }

            @Override
            public void onPrivacyClicked() {
                presenter.onPrivacyClick();
            }
        };
        // Runs only after every listener is in place, so the presenter can react to taps from its
        // first call.
        presenter.onViewReady();
    }

    private void onContinueClicked(View view) {
        presenter.onContinueClick();
    }

    /**
     * Measures and places its five children itself; onLayout reads the sizes that onMeasure gave
     * them, so a measure pass must come first.
     */
    private static class WelcomeLayout extends ViewGroup {

        private TermsClickListener termsListener;

        interface TermsClickListener {
            void onTermsClicked();
            void onPrivacyClicked();
        }

        /**
         * Gap kept below the terms caption; it is also subtracted from the free space in onLayout.
         */
        private final int padding = DimenUtils.dp(30f);

        private TextView welcomeTitle;
        private TextView welcomeDesc;
        private TextView termsText;

        private ImageView logoImage;

        private Button continueButton;

        public WelcomeLayout(Context context) {
            super(context);

            // Returning false lets the framework apply alpha to the view without an offscreen
            // buffer; every child and the layout itself do the same.
            welcomeTitle = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(welcomeTitle);
            welcomeTitle.setTypeface(FontUtils.headlineTypeface());
            welcomeTitle.setText(R.string.welcome_to_ondjoss);
            welcomeTitle.setTextColor(ResourceUtils.getColor(R.color.blue_grey_700));
            welcomeTitle.setTextSize(34f);
            welcomeTitle.setGravity(Gravity.CENTER);

            welcomeDesc = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(welcomeDesc);
            welcomeDesc.setTypeface(FontUtils.bodyTypeface());
            welcomeDesc.setText(R.string.welcome_desc_caption);
            welcomeDesc.setTextColor(ResourceUtils.getColor(R.color.blue_grey_300));
            welcomeDesc.setTextSize(14f);
            welcomeDesc.setGravity(Gravity.CENTER);
            welcomeDesc.setLineSpacing(DimenUtils.dp(4f), 1f);

            termsText = new AppCompatTextView(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(termsText);
            setupTermsText();

            continueButton = new MaterialButton(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(continueButton);
            continueButton.setTextSize(20f);
            continueButton.setTypeface(FontUtils.headlineTypeface());
            continueButton.setText(R.string._continue);
            continueButton.setMinHeight(DimenUtils.dp(54f));
            ((MaterialButton) continueButton).setCornerRadius(DimenUtils.dp(30f));

            logoImage = new n(context) {
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            addView(logoImage);
            logoImage.setImageResource(R.drawable.splash_logo);
        }

        private void setupTermsText() {
            termsText.setTextSize(10f);
            termsText.setTextColor(ResourceUtils.getColor(R.color.grey_600));
            termsText.setTypeface(FontUtils.bodyTypeface());
            termsText.setGravity(Gravity.CENTER);
            termsText.setLineSpacing(DimenUtils.dp(4f), 1f);

            ClickableSpan privacy = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // A link tap calls onClick directly rather than a normal view click, so the
                    // click sound is played here.
                    playSoundEffect(SoundEffectConstants.CLICK);
                    if (termsListener != null) {
                        termsListener.onPrivacyClicked();
                    }
                }
            };
            ClickableSpan terms = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    if (termsListener != null) {
                        termsListener.onTermsClicked();
                    }
                }
            };
            // The names are lowercased before formatting, so the same strings appear in the
            // caption and indexOf can find them.
            String privacyPolicy = getResources().getString(R.string.privacy_policy);
            privacyPolicy = privacyPolicy.toLowerCase();
            String termsOfUse = getResources().getString(R.string.terms_of_use);
            termsOfUse = termsOfUse.toLowerCase();

            String text = getResources().getString(R.string.terms_and_condition_caption,
                    privacyPolicy, termsOfUse);

            Spannable spannable = new SpannableString(text);
            // The formatted caption must contain both names. If one is missing, indexOf returns -1
            // and setSpan rejects the negative start. Only the first occurrence of each name gets
            // a span.
            int start = text.indexOf(privacyPolicy);
            int end = start + privacyPolicy.length();
            spannable.setSpan(privacy, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            start = text.indexOf(termsOfUse);
            end = start + termsOfUse.length();
            spannable.setSpan(terms, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            termsText.setText(spannable);
            // Without LinkMovementMethod, the TextView does not pass touches on to the clickable
            // spans.
            termsText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        @Override
        public boolean hasOverlappingRendering() {
            return false;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Every child is centered horizontally on this x.
            int centerX = (r - l) / 2;

            int termsTextLeft = centerX - termsText.getMeasuredWidth() / 2;
            // The caption's bottom sits padding above the bottom edge, and it grows upward by its
            // measured height.
            int termsTextBottom = b - padding;
            int termsTextTop = termsTextBottom - termsText.getMeasuredHeight();
            int termsTextRight = termsTextLeft + termsText.getMeasuredWidth();

            termsText.layout(termsTextLeft, termsTextTop, termsTextRight, termsTextBottom);

            int logoHeight = logoImage.getMeasuredHeight();
            int titleHeight = welcomeTitle.getMeasuredHeight();
            int descHeight = welcomeDesc.getMeasuredHeight();
            int buttonHeight = continueButton.getMeasuredHeight();
            int termsHeight = termsText.getMeasuredHeight();

            // Free space left after all five children, the bottom padding and the two 16 dp gaps
            // (32 dp in total).
            int spacingHeight = getHeight()
                    - logoHeight
                    - titleHeight
                    - descHeight
                    - buttonHeight
                    - termsHeight
                    - padding
                    - DimenUtils.dp(32f);
            // When the content is taller than the view, the spacing is 0 and the children stack
            // with only the fixed gaps.
            spacingHeight = spacingHeight < 0 ? 0 : spacingHeight;

            // Two fifths go above the logo, two fifths between description and button, and the
            // last fifth between button and caption. At 1 px per dp with height 1000, logo 200,
            // title 100, description 100, button 60 and caption 40, spacing is 438 and this is
            // 175.2. That gives logo 175, title 391, description 507 to 607, button 782 to 842 and
            // caption 930 to 970.
            float spacingConst = spacingHeight * 2f / 5;

            int top = (int) spacingConst;
            int left = centerX - logoImage.getMeasuredWidth() / 2;
            int bottom = top + logoImage.getMeasuredHeight();
            int right = left + logoImage.getMeasuredWidth();

            logoImage.layout(left, top, right, bottom);

            top = bottom + DimenUtils.dp(16f);
            left = centerX - welcomeTitle.getMeasuredWidth() / 2;
            bottom = top + welcomeTitle.getMeasuredHeight();
            right = left + welcomeTitle.getMeasuredWidth();

            welcomeTitle.layout(left, top, right, bottom);

            top = bottom + DimenUtils.dp(16f);
            left = centerX - welcomeDesc.getMeasuredWidth() / 2;
            bottom = top + welcomeDesc.getMeasuredHeight();
            right = left + welcomeDesc.getMeasuredWidth();

            welcomeDesc.layout(left, top, right, bottom);

            top = (int) (bottom + spacingConst);
            left = centerX - continueButton.getMeasuredWidth() / 2;
            bottom = top + continueButton.getMeasuredHeight();
            right = left + continueButton.getMeasuredWidth();

            continueButton.layout(left, top, right, bottom);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // super.onMeasure sets this layout's own size from the parent's specs; the children
            // are measured separately below.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // Text views may be up to 300 dp wide with unlimited height, the button is always
            // exactly 300 dp wide, and the logo keeps its natural size.
            int width = DimenUtils.dp(300f);
            int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int continueButtonSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

            termsText.measure(widthSpec, unspecified);
            welcomeTitle.measure(widthSpec, unspecified);
            welcomeDesc.measure(widthSpec, unspecified);
            continueButton.measure(continueButtonSpec, unspecified);
            logoImage.measure(unspecified, unspecified);
        }
    }
}
