/*
 * Builds the body of the permission rationale dialog: a tinted header row of icons joined by "+"
 * signs, above the themed message text. It is wrapped in an AlertDialog.Builder that the caller
 * finishes with buttons and shows.
 */
package app.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevo.ondjoss.R;

import app.util.ColorUtils;
import app.util.Fonts;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

class RationaleDialogBuilder {
    /**
     * rationaleIcons are drawable resource ids. An empty array leaves the header holding only its
     * 40dp padding on each side.
     */
    static AlertDialog.Builder buildRationaleDialog(Context context, String rationaleMessage, int... rationaleIcons) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout iconsLayout = new LinearLayout(container.getContext());
        // The header is added before the message, so it sits on top in the vertical container.
        container.addView(iconsLayout, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        iconsLayout.setBackgroundColor(ThemeColors.getColor(ThemeColors.HEADER_BACKGROUND));
        iconsLayout.setGravity(Gravity.CENTER);
        iconsLayout.setOrientation(LinearLayout.HORIZONTAL);
        iconsLayout.setPadding(Utils.dp(40), Utils.dp(40), Utils.dp(40), Utils.dp(40));

        TextView messageText = new TextView(context);
        container.addView(messageText, LayoutParamsFactory.createLinearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Adds 1 pixel of extra spacing and uses 1.3 times the normal line height.
        messageText.setLineSpacing(1.f, 1.3f);
        messageText.setPadding(Utils.dp(16), Utils.dp(16), Utils.dp(16), Utils.dp(8));
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.f);
        messageText.setTextColor(ColorUtils.getColor(R.color.primary_text));
        messageText.setTypeface(Fonts.getTextTypeface());
        messageText.setText(rationaleMessage);

        for (int i = 0; i < rationaleIcons.length; i++) {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(context.getResources().getDrawable(rationaleIcons[i]));
            icon.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            iconsLayout.addView(icon);

            // A "+" goes only between neighbours, so n icons get n - 1 signs; three icons give
            // icon + icon + icon.
            if (i != rationaleIcons.length - 1) {
                TextView plusText = new TextView(context);
                plusText.setText("+");
                // Sized in dp rather than sp, so the user's font scale does not change the sign.
                plusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                plusText.setTextColor(0xFFFFFFFF);

                LinearLayout.LayoutParams iconsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin = Utils.dp(20);
                // 20dp of space on each side of the sign.
                iconsParams.setMargins(margin, 0, margin, 0);
                plusText.setLayoutParams(iconsParams);

                iconsLayout.addView(plusText);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RationaleDialog);
        // The dialog cannot be cancelled, so back presses and outside taps do not dismiss it; the
        // user must pick one of the buttons the caller adds.
        builder.setCancelable(false);
        builder.setView(container);
        return builder;
    }
}
