package widgets;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.cyvevo.ondjoss.service.voip.VoIPService;

/**
 * The call header's status line: a state text, or the running call time once the timer is started,
 * with the signal strength as bars after it.
 */
public class MainContract extends TextView {

    private boolean timerRunning;
    private boolean reconnecting;
    private int signalBars = 4;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!timerRunning) {
                return;
            }
            VoIPService service = VoIPService.getSharedInstance();
            long seconds = service == null ? 0 : service.getCallDuration() / 1000;
            MainContract.super.setText(DateUtils.formatElapsedTime(seconds) + " " + bars(), BufferType.NORMAL);
            postDelayed(this, 1000);
        }
    };

    public MainContract(Context context) {
        super(context);
        setTextColor(0xffffffff);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
    }

    private String bars() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append(i < signalBars ? '\u25AE' : '\u25AF');
        }
        return sb.toString();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        timerRunning = false;
        removeCallbacks(tick);
        super.setText(text, type);
    }

    public void startTimer() {
        removeCallbacks(tick);
        timerRunning = true;
        tick.run();
    }

    /** While reconnecting the timer keeps running, dimmed. */
    public void setReconnecting(boolean value) {
        reconnecting = value;
        setAlpha(value ? 0.5f : 1f);
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    public void setSignalBarsCount(int count) {
        signalBars = Math.max(0, Math.min(4, count));
        if (timerRunning) {
            removeCallbacks(tick);
            tick.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(tick);
    }
}
