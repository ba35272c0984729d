/*
 * Hosts the security settings list and carries out the view side of the presenter's decisions:
 * refreshing rows, setting the window's secure flag, showing the choice sheet and auto-lock
 * picker, opening fingerprint enrollment and starting the lock screen. The presenter is created in
 * onCreate and passed to the adapter as both state source and action sink in onViewCreated, so
 * onCreate must run first. The lock screen's result comes back through onDataReceived and is
 * handed to the presenter.
 */
package app.security;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.MenuBottomSheet;
import com.cyvevo.ondjoss.components.ValuePicker;

import app.base.Navigator;
import app.base2.RecyclerFragment;
import app.lock.LockActivity;
import app.twofactor.TwoFactorSetupFragment;

import java.util.function.Consumer;

public class SecurityFragment extends RecyclerFragment implements SecurityView {
    private SecurityPresenter presenter;
    private SecurityAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SecurityPresenter(this);
        setTitle(R.string.security);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(null);
        adapter = new SecurityAdapter(presenter, presenter);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posts a full refresh on every resume so rows re-read state that may have changed while
        // the screen was hidden, such as after returning from enrollment settings or the lock
        // screen.
        recyclerView.post(this::notifyDataSetChangedDeferred);
    }

    private void notifyDataSetChangedDeferred() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setScreenSecure(boolean enable) {
        // The flag means screenshots are allowed, so false adds FLAG_SECURE and true clears it.
        if (!enable) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void showAutoLockPicker(int currAutoLockDelay, Consumer<Integer> listener) {
        ValuePicker valuePicker = new ValuePicker(getContext());
        valuePicker.setMinValue(0);
        valuePicker.setMaxValue(4);
        // Maps the stored delay to a picker index: 0 and 1 map to themselves, 60 to 2, 300 to 3
        // and any other value to 4. The presenter reverses this, turning index 4 into 1800.
        valuePicker.setValue(currAutoLockDelay == 0 || currAutoLockDelay == 1
                ? currAutoLockDelay : currAutoLockDelay == 60 ? 2
                : currAutoLockDelay == 300 ? 3 : 4);
        valuePicker.setFormatter(this::formatAutoLockDelay);
        androidx.appcompat.app.AlertDialog.Builder builder = DialogBuilder.create(getContext());
        builder.setTitle(R.string.auto_lock);
        builder.setView(valuePicker);
        builder.setPositiveButton(R.string.done, (dialog, which)
                -> listener.accept(valuePicker.getValue()));
        builder.show();
    }

    @Override
    public void notifyRowsChanged(int... positions) {
        for (int pos : positions) {
            // Each refresh is posted separately, so it runs after the current callback, such as a
            // switch's check-change handler, has returned.
            recyclerView.post(() -> notifyItemChangedDeferred(pos));
        }
    }

    @Override
    public void showChoiceSheet(int resId, Consumer<Integer> consumer) {
        // The consumer receives the selected item's position, which the presenter passes on
        // directly as a lock type.
        MenuBottomSheet menu = new MenuBottomSheet(getContext(), R.menu.security_set_sheet_dialog);
        menu.setOnPositionSelected(consumer);
        menu.setTitle(resId);
        menu.show();
    }

    private void notifyItemChangedDeferred(int position) {
        adapter.notifyItemChanged(position);
    }

    @Override
    public void onDataReceived(int requestId, boolean success, Bundle data) {
        super.onDataReceived(requestId, success, data);
        presenter.onLockSetupResult(requestId, success, data);
    }

    @Override
    public void openTwoFactorAuth() {
        openFragment(new TwoFactorSetupFragment());
    }

    private String formatAutoLockDelay(int value) {
        // Labels picker indices 0 to 4; indices 2, 3 and 4 use the minute plural with 1, 5 and 30.
        return value == 0 ? getString(R.string.disabled)
                : value == 1 ? getString(R.string.enabled)
                : value == 2 ? getResources().getQuantityString(R.plurals.after_d_minute_s, 1, 1)
                : value == 3 ? getResources().getQuantityString(R.plurals.after_d_minute_s, 5, 5)
                : getResources().getQuantityString(R.plurals.after_d_minute_s, 30, 30);
    }

    @Override
    public void enrollFingerprint(Consumer<Boolean> listener) {
        // Android P and later open fingerprint enrollment and M to O open the general security
        // settings. Older versions get no intent, and then the listener is never called.
        Intent i = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new Intent(Settings.ACTION_FINGERPRINT_ENROLL)
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Intent(Settings.ACTION_SECURITY_SETTINGS) : null;
        if (i != null) {
            try {
                startActivity(i);
                // true only means the settings screen was started, not that a fingerprint was
                // enrolled.
                listener.accept(true);
            } catch (Exception ignored) {
                listener.accept(false);
            }
        }
    }

    @Override
    public void launchLockScreen(int lockType) {
        Bundle extras = new Bundle();
        extras.putInt("lock_activity.extra_request_type", 1);
        extras.putInt("lock_activity.lock_type", lockType);
        // Request code 1 is the value onLockSetupResult checks before accepting a result; the
        // extras carry the chosen lock type.
        Navigator.startActivityForResult(getActivity(), LockActivity.class,
                extras, 1, this);
    }
}
