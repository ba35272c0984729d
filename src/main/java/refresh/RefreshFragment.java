package refresh;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.R;

import app.base.Navigator;
import app.base2.ToolbarFragment;
import app.phone.PhoneVerificationFragment;
import app.settings.AppPreferences;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.Utils;

/**
 * The welcome shown on the first launch: logo, title, a short description, links to the terms
 * of use and the privacy policy, and continue, which goes on to sign-in by phone number.
 */
public class RefreshFragment extends ToolbarFragment {

    static final String TERMS_URL = "https://www.app.example/terms";
    static final String PRIVACY_URL = "https://www.app.example/privacy";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = Utils.dpToPxRounded(30);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(0xffffffff);

        root.addView(new View(context), new LinearLayout.LayoutParams(0, 0, 2f));

        ImageView logo = new AppCompatImageView(context);
        logo.setImageResource(R.drawable.splash_logo);
        root.addView(logo, new LinearLayout.LayoutParams(-2, -2));

        TextView title = new AppCompatTextView(context);
        title.setTypeface(Fonts.titleFont());
        title.setText(R.string.welcome_to_ondjoss);
        title.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_700));
        title.setTextSize(34f);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = Utils.dpToPxRounded(16);
        root.addView(title, titleParams);

        TextView description = new AppCompatTextView(context);
        description.setTypeface(Fonts.bodyTypeface());
        description.setText(R.string.welcome_desc_caption);
        description.setTextColor(ColorUtils.getResolvedColor(R.color.blue_grey_300));
        description.setTextSize(14f);
        description.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(-1, -2);
        descriptionParams.topMargin = Utils.dpToPxRounded(16);
        root.addView(description, descriptionParams);

        root.addView(new View(context), new LinearLayout.LayoutParams(0, 0, 2f));

        MaterialButton continueButton = new MaterialButton(context);
        continueButton.setText(R.string._continue);
        continueButton.setTextSize(20f);
        continueButton.setMinHeight(Utils.dpToPxRounded(54));
        continueButton.setCornerRadius(Utils.dpToPxRounded(30));
        continueButton.setOnClickListener(v -> onContinueClicked());
        root.addView(continueButton, new LinearLayout.LayoutParams(Utils.dpToPxRounded(300), -2));

        root.addView(new View(context), new LinearLayout.LayoutParams(0, 0, 1f));

        TextView terms = new AppCompatTextView(context);
        terms.setTextSize(10f);
        terms.setTextColor(ColorUtils.getResolvedColor(R.color.grey_600));
        terms.setGravity(Gravity.CENTER);
        terms.setText(buildTermsText());
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        root.addView(terms, new LinearLayout.LayoutParams(-1, -2));
        return root;
    }

    /** The caption with the two phrases as links; a phrase missing from the caption stays plain. */
    private CharSequence buildTermsText() {
        String privacy = getString(R.string.privacy_policy).toLowerCase();
        String terms = getString(R.string.terms_of_use).toLowerCase();
        String text = getString(R.string.terms_and_condition_caption, privacy, terms);
        SpannableString spannable = new SpannableString(text);
        addLink(spannable, text.indexOf(privacy), privacy.length(), PRIVACY_URL);
        addLink(spannable, text.indexOf(terms), terms.length(), TERMS_URL);
        return spannable;
    }

    private void addLink(SpannableString spannable, int start, int length, String url) {
        if (start < 0) {
            return;
        }
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUrl(url);
            }
        }, start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            showErrorCode(R.string.no_app_found_for_that);
        }
    }

    private void onContinueClicked() {
        // The welcome shows once; later launches go straight to sign-in.
        AppPreferences.getInstance().setFirstTimeAppLaunched(false);
        Navigator.open(getActivity(), PhoneVerificationFragment.class, null);
    }
}
