/*
 * Draws a recording clock as six separate digit views laid out as mm:ss.cc, with a colon and a dot
 * between the pairs, on an overlay background. It also holds two hint texts, a slide hint and a
 * release hint, which start hidden. The fragment's public methods show or hide the hints, zero the
 * digits, or split an elapsed time into digits. Each of these methods goes through timerView, so
 * they work only after onCreateView has created it.
 */
package story;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevo.ondjoss.R;

import java.util.Locale;

import app.base.BaseFragment;

import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;
import app.util.Fonts;

/**
 * Timer screen to display the current recording time.
 */

public class RecordingTimerFragment extends BaseFragment {

    /**
     * Builds the whole clock in its constructor. The fragment reaches the child views only through
     * the static getters below.
     */
    private static class TimerView extends FrameLayout {
        private final TextView
            minutesTens, minutesOnes,
            secondsTens, secondsOnes,
            centisTens, centisOnes,
            slideHint, releaseHint;

        TimerView(Context context) {
            super(context);
            setBackgroundColor(ThemeColors.color(ThemeColors.OVERLAY_BACKGROUND));

            LinearLayout container = new LinearLayout(context);
            // The digit row is centered in the frame with a 72dp bottom margin, which lifts it
            // above the exact center.
            addView(container, LayoutParamsFactory.createFrameParamsWithMargins(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER, 0, 0, 0, Utils.dpToPxRounded(72)));
            container.setOrientation(LinearLayout.HORIZONTAL);

            // Each digit gets a fixed 35dp slot and each separator a 26dp slot, so every digit
            // keeps its place whatever glyph it shows.
            minutesTens = new TextView(context);
            container.addView(minutesTens, LayoutParamsFactory.createLinearParams(
                    Utils.dpToPxRounded(35), ViewGroup.LayoutParams.MATCH_PARENT));
            styleDigit(minutesTens, true);

            minutesOnes = new TextView(context);
            container.addView(minutesOnes, LayoutParamsFactory.createLinearParams(
                    Utils.dpToPxRounded(35), ViewGroup.LayoutParams.MATCH_PARENT));
            styleDigit(minutesOnes, false);

            TextView spacerColon = new TextView(context);
            container.addView(spacerColon, LayoutParamsFactory.createLinearParams(
                    Utils.dpToPxRounded(26), ViewGroup.LayoutParams.MATCH_PARENT));
            styleSeparator(spacerColon);
            spacerColon.setText(":");

            secondsTens = new TextView(context);
            container.addView(secondsTens, LayoutParamsFactory.createLinearParams(
                    Utils.dpToPxRounded(35), ViewGroup.LayoutParams.MATCH_PARENT));
            styleDigit(secondsTens, true);

            secondsOnes = new TextView(context);
            container.addView(secondsOnes, LayoutParamsFactory.createLinearParams(
                    Utils.dpToPxRounded(35), ViewGroup.LayoutParams.MATCH_PARENT));
            styleDigit(secondsOnes, false);

            TextView spacerDot = new TextView(context);
            container.addView(spacerDot, LayoutParamsFactory.createLinearParams(
                    Utils.dpToPxRounded(26), ViewGroup.LayoutParams.MATCH_PARENT));
            styleSeparator(spacerDot);
            spacerDot.setText(".");

            centisTens = new TextView(context);
            container.addView(centisTens, LayoutParamsFactory.createLinearParams(
                    Utils.dpToPxRounded(35), ViewGroup.LayoutParams.MATCH_PARENT));
            styleDigit(centisTens, true);

            centisOnes = new TextView(context);
            container.addView(centisOnes, LayoutParamsFactory.createLinearParams(
                    Utils.dpToPxRounded(35), ViewGroup.LayoutParams.MATCH_PARENT));
            styleDigit(centisOnes, false);

            // The slide hint is centered with 32dp side margins and stays GONE until showTimer is
            // called.
            slideHint = new TextView(context);
            addView(slideHint, LayoutParamsFactory.createFrameParamsWithMargins(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER, Utils.dpToPxRounded(32), 0, Utils.dpToPxRounded(32), 0));
            slideHint.setText(R.string.slide_your_finger_to_cancel_record);
            slideHint.setTextColor(0xaaffffff);
            slideHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            slideHint.setGravity(Gravity.CENTER);
            slideHint.setTypeface(Fonts.bold());
            slideHint.setVisibility(View.GONE);

            // The release hint is a full-width band 48dp high, red text on white, and it also
            // starts GONE.
            releaseHint = new TextView(context);
            addView(releaseHint, LayoutParamsFactory.createFrameParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(48)));
            releaseHint.setGravity(Gravity.CENTER);
            releaseHint.setBackgroundColor(0xffffffff);
            releaseHint.setTextColor(0xffff0000);
            releaseHint.setTypeface(Fonts.black());
            releaseHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            releaseHint.setText(R.string.release_to_cancel);
            releaseHint.setVisibility(View.GONE);
        }

        /**
         * Separators use the same 56dp size and bottom gravity as the digits, so all the
         * characters share one baseline.
         */
        private void styleSeparator(TextView view) {
            view.setTypeface(Fonts.bold());
            view.setTextColor(0xffffffff);
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 56);
            view.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        }

        /**
         * Tens digits align to END and ones digits to START, which pushes the two digits of each
         * pair together across the edge between their slots. Every digit starts at "0".
         */
        private void styleDigit(TextView view, boolean tens) {
            view.setTypeface(Fonts.regular());
            view.setTextColor(0xffffffff);
            view.setText("0");
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 56);
            view.setGravity((tens ? (Gravity.END | Gravity.BOTTOM) : Gravity.START | Gravity.BOTTOM));
        }

        /**
         * Static getters that give the fragment access to the TimerView's private child views.
         */
        static TextView getSlideHint(TimerView timer) {
            return timer.slideHint;
        }

        static TextView getCentisOnes(TimerView timer) {
            return timer.centisOnes;
        }

        static TextView getCentisTens(TimerView timer) {
            return timer.centisTens;
        }

        static TextView getMinutesOnes(TimerView timer) {
            return timer.minutesOnes;
        }

        static TextView getMinutesTens(TimerView timer) {
            return timer.minutesTens;
        }

        static TextView getReleaseHint(TimerView timer) {
            return timer.releaseHint;
        }

        static TextView getSecondsOnes(TimerView timer) {
            return timer.secondsOnes;
        }

        static TextView getSecondsTens(TimerView timer) {
            return timer.secondsTens;
        }
    }


    /**
     * Null until onCreateView runs; every public method below reads it.
     */
    private TimerView timerView;


    /**
     * Show the slide-to-cancel hint
     */
    public void showTimer() {
        TimerView.getSlideHint(timerView).setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return timerView = new TimerView(requireContext());
    }

    /**
     * The release hint takes the opposite of the argument: true sets it GONE, and false makes it
     * VISIBLE.
     */
    public void setCancelHintVisible(boolean visible) {
        if (visible) {
            TimerView.getReleaseHint(timerView).setVisibility(View.GONE);
        } else {
            TimerView.getReleaseHint(timerView).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide all timer legend
     */
    public void hideTimer() {
        // Hides both hint texts and leaves the digits as they are.
        TimerView.getSlideHint(timerView).setVisibility(View.GONE);
        TimerView.getReleaseHint(timerView).setVisibility(View.GONE);
    }

    /**
     * Reset the timer to 00:00:00
     */
    public void resetTimer() {
        // Restores the "0" that styleDigit puts in each digit view at construction.
        TimerView.getMinutesTens(timerView).setText("0");
        TimerView.getMinutesOnes(timerView).setText("0");
        TimerView.getSecondsTens(timerView).setText("0");
        TimerView.getSecondsOnes(timerView).setText("0");
        TimerView.getCentisTens(timerView).setText("0");
        TimerView.getCentisOnes(timerView).setText("0");
    }

    /**
     * Update the time on the display
     * @param time      The elapsed time in milliseconds.
     * @param progress  Not used.
     */
    public void updateTimer(long time, double progress) {
        // Example: a time of 75430 gives totalSeconds 75, which is minutes 1 and seconds 15. The
        // centiseconds are 430 / 10 = 43, so the digits string is "011543".
        long totalSeconds = time / 1000; // Whole seconds elapsed.
        int minutes = (int)(totalSeconds / 60), seconds = (int)(totalSeconds % 60), centiseconds = (int)(time % 1000) / 10;
        // %02d pads each field to at least two characters. The digits are then read at fixed
        // offsets 0 to 5, so the display assumes minutes stay below 100.
        String digits = String.format(Locale.US, "%02d%02d%02d", minutes, seconds, centiseconds);
        // Characters 0 and 1 are the minutes, 2 and 3 the seconds, and 4 and 5 the centiseconds.
        TimerView.getMinutesTens(timerView).setText(String.valueOf(digits.charAt(0)));
        TimerView.getMinutesOnes(timerView).setText(String.valueOf(digits.charAt(1)));

        TimerView.getSecondsTens(timerView).setText(String.valueOf(digits.charAt(2)));
        TimerView.getSecondsOnes(timerView).setText(String.valueOf(digits.charAt(3)));

        TimerView.getCentisTens(timerView).setText(String.valueOf(digits.charAt(4)));
        TimerView.getCentisOnes(timerView).setText(String.valueOf(digits.charAt(5)));
    }

}
