/*
 * A bar for stepping through search results in a conversation and jumping to a date. Child views
 * are looked up in onFinishInflate, so the inflated layout must contain the ids used there. open
 * shows the bar with the calendar button hidden, and setDateRange then builds the date picker and
 * reveals the button. Arrow taps and picked dates go to the Delegate. The host reports progress
 * through setLoading and results through setResults or setResultState. close dismisses a showing
 * dialog and clears the text.
 */
package com.cyvevo.ondjoss.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvevo.ondjoss.R;

import java.util.Calendar;

import app.util.Fonts;
import app.util.ThemeColors;

public class ConversationSearchNav extends FrameLayout {
    private ImageButton calendarButton;
    private ImageButton searchUpButton;
    private ImageButton searchDownButton;
    private TextView resultText;
    private ProgressBar progressBar;
    private DatePickerDialog datePickerDialog;

    private Delegate delegate;

    public ConversationSearchNav(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConversationSearchNav(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void onSearchUpClick(View v) {
        // Up maps to the next result, which setResults treats as the older one.
        delegate.onNextResult();
    }

    private void onSearchDownClick(View v) {
        delegate.onPreviousResult();
    }

    private void onCalendarClick(View v) {
        if (datePickerDialog != null) {
            datePickerDialog.show();
        }
    }

    /**
     * calendar is the instance captured by setDateRange and is reused on every pick. The picker's
     * zero-based month matches Calendar.MONTH. The time fields are zeroed so the jump lands at
     * local midnight at the start of the chosen day. Nothing happens when there is no delegate.
     */
    private void onDateSet(Calendar calendar, DatePicker datePicker, int year, int month, int day) {
        if (delegate != null) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            delegate.onJumpToDate(calendar.getTimeInMillis());
        }
    }

    /**
     * The neutral button jumps to the earliest allowed timestamp instead of a picked day.
     */
    private void onBeginningClick(long minimumTs, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (delegate != null) {
            delegate.onJumpToDate(minimumTs);
        }
    }

    private void setButtonEnabled(ImageButton button, boolean enabled) {
        button.setEnabled(enabled);
        // Disabled buttons are dimmed to 40% opacity.
        button.setAlpha(enabled ? 1.0F : 0.40F);
    }

    public void close() {
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }
        progressBar.setVisibility(View.GONE);
        setVisibility(GONE);
        resultText.setText("");
    }

    public void setDateRange(long minimumTs, long maximumTs) {
        // The picker opens on today's date and is limited to the range given.
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(System.currentTimeMillis());

        calendarButton.setVisibility(VISIBLE);

        datePickerDialog = new DatePickerDialog(getContext(), (datePicker, year, month, day) -> {
            onDateSet(currentDate, datePicker, year, month, day);
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMinDate(minimumTs);
        datePickerDialog.getDatePicker().setMaxDate(maximumTs);
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, getContext().getString(R.string.beginning),
                (dialog, which) -> {
                    onBeginningClick(minimumTs, dialog, which);
                });
    }

    public void open() {
        // The calendar button stays hidden until setDateRange is called.
        calendarButton.setVisibility(GONE);
        setVisibility(VISIBLE);
    }

    public void setLoading(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setBackgroundColor(ThemeColors.getThemeColor(ThemeColors.colorKeyHeader));

        calendarButton = findViewById(R.id.calendar_btn);
        searchUpButton = findViewById(R.id.search_up_ib);
        searchDownButton = findViewById(R.id.search_down_ib);
        resultText = findViewById(R.id.result_tv);
        progressBar = findViewById(R.id.progress_bar);

        calendarButton.setColorFilter(ThemeColors.getThemeColor(ThemeColors.colorKeyIcon), PorterDuff.Mode.SRC_IN);
        searchUpButton.setColorFilter(ThemeColors.getThemeColor(ThemeColors.colorKeyIcon), PorterDuff.Mode.SRC_IN);
        searchDownButton.setColorFilter(ThemeColors.getThemeColor(ThemeColors.colorKeyIcon), PorterDuff.Mode.SRC_IN);
        resultText.setTextColor(ThemeColors.getThemeColor(ThemeColors.colorKeyAccentText));

        // Both arrows start disabled until results arrive.
        setButtonEnabled(searchUpButton, false);
        setButtonEnabled(searchDownButton, false);
        resultText.setTypeface(Fonts.getTypeface());

        searchUpButton.setOnClickListener(this::onSearchUpClick);
        searchDownButton.setOnClickListener(this::onSearchDownClick);

        calendarButton.setOnClickListener(this::onCalendarClick);

        setButtonEnabled(searchUpButton, false);
        setButtonEnabled(searchDownButton, false);
    }

    // mask bit 1 enables the up button, bit 2 the down button; a negative total clears the text
    public void setResultState(int mask, int index, int total) {
        setButtonEnabled(searchUpButton, (mask & 1) != 0);
        setButtonEnabled(searchDownButton, (mask & 2) != 0);
        // A total below zero clears the text and a total of zero shows the no-result string.
        // Otherwise index+1 and the total fill the format, so index 2 of 7 is shown as 3 and 7.
        resultText.setText(total < 0 ? "" : total == 0 ? getContext().getString(R.string.no_result) : getContext().getString(R.string.__over__, index + 1, total));
    }

    /**
     * Results run from the newest match (index 0) to the oldest, so up steps to the next, older one.
     */
    public void setResults(int index, int count, int total) {
        // Up is enabled while older results remain, and down while newer ones remain. Index 0 of 5
        // enables only up, index 4 of 5 enables only down, and index -1 enables neither.
        int mask = (index >= 0 && index < count - 1 ? 1 : 0) | (index > 0 ? 2 : 0);
        setResultState(mask, index, total);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Callbacks from the bar to its host. The arrow handlers call the delegate directly, so it
     * must be set before results enable the arrows.
     */
    public interface Delegate {
        void onJumpToDate(long timestamp);

        void onJumpToMessage(long messageId);

        void onNextResult();

        void onPreviousResult();

        void onCloseSearch();
    }
}
