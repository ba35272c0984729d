/*
 * Starts an outgoing ixleza through IxlezaService. requestIxleza first refuses restricted users,
 * then requires connection state 3, pointing to airplane-mode settings when that mode is on. Only
 * then does startOrConfirm decide whether to start, reopen or replace a session. A running service
 * with another peer brings up a confirmation dialog that ends the current session and then
 * force-starts the new one. All start paths share lastStartTime, which drops repeat starts within
 * two seconds.
 */
package ixleza;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.service.ixleza.IxlezaService;
import com.cyvevo.ondjoss.ui.ixleza.IxlezaActivity;

import app.chat.message.User;

import app.util.AppLog;

import sessionmanager.NetworkManager;

/**
 * Starts a ixleza with a user, after checking restrictions, connectivity and any ixleza
 * already running.
 */
public class IxlezaLauncher {
    /**
     * Elapsed-realtime milliseconds of the last accepted start; shared by all calls and cleared by
     * forceStart.
     */
    public static long lastStartTime;

    /**
     * elapsedRealtime is monotonic, so wall-clock changes cannot skew the window; e.g. a start
     * accepted at 10000 ms blocks further starts until 12000 ms.
     */
    private static void startService(User user, Context context, Runnable callback) {
        if (context == null || user == null) return;
        // Ignore repeated requests within two seconds
        if (SystemClock.elapsedRealtime() - lastStartTime < 2000L)
            return;
        lastStartTime = SystemClock.elapsedRealtime();
        Intent intent = new Intent(context, IxlezaService.class);
        intent.putExtra("user_id", user.id);
        intent.putExtra("is_outgoing", true);
        intent.putExtra("start_ixleza_activity", true);
        try {
            // A failing startService call is only logged; the callback below still runs.
            context.startService(intent);
        } catch (Throwable t) {
            AppLog.logException(t);
        }
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * The same peer reopens the ixleza screen without starting anything. With no running service,
     * a start happens only when no pendingService exists; otherwise the request is dropped
     * silently.
     */
    private static void startOrConfirm(User user, Context context, Runnable callback) {
        if (context == null || user == null)
            return;
        IxlezaService service = IxlezaService.getInstance();
        if (service != null) {
            long expectedPeerId = user.id;
            if (service.getPeerInfo().id != expectedPeerId) {
                String existingPeer = service.getPeerInfo().getDisplayName();
                String requestedPeer = user.getDisplayName();
                DialogBuilder.create(context)
                        .setTitle("Ongoing Ixleza")
                        .setMessage("End Ixleza with " + existingPeer + " and start new Ixleza with " + requestedPeer + "?")
                        .setPositiveButton(R.string.yes, (dialogInterface, i) -> onConfirmEnd(user, context, callback, dialogInterface, i))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else {
                context.startActivity(new Intent(context, IxlezaActivity.class));
            }
        } else if (IxlezaService.pendingService == null) {
            startService(user, context, callback);
        }
    }

    /**
     * Clears the debounce so that a start requested right after ending the previous ixleza is not
     * dropped.
     */
    private static void forceStart(User user, Context context, Runnable callback) {
        lastStartTime = 0L;
        startService(user, context, callback);
    }

    /**
     * If the service is gone by the time the user confirms, the start happens directly; otherwise
     * the current session is ended first and the start runs from its completion callback.
     */
    private static void onConfirmEnd(User user, Context context, Runnable callback, DialogInterface dialogInterface, int i) {
        if (IxlezaService.getInstance() != null) {
            IxlezaService.getInstance().endCurrent(() -> forceStart(user, context, callback));
        } else {
            startService(user, context, callback);
        }
    }

    private static void startAirplaneSettings(Context context, Intent intent, DialogInterface dialogInterface, int i) {
        context.startActivity(intent);
    }

    public static void requestIxleza(Context context, User user, Runnable callback) {
        if (user.isRestricted()) {
            DialogBuilder.create(context)
                    .setTitle(R.string.unavailable)
                    .setMessage("You can not request a ixleza to " + user.getDisplayName())
                    .setPositiveButton("OK", null)
                    .setCancelable(true)
                    .show();
            return;
        }
        if (NetworkManager.getInstance().getConnectionState() != 3) {
            // Reads the global airplane-mode setting to choose the message; the settings shortcut
            // is added only if some activity can handle the airplane-mode settings intent.
            boolean airplaneMode = Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0) != 0;
            AlertDialog.Builder builder = DialogBuilder.create(context)
                    .setTitle(R.string.not_connected)
                    .setMessage(airplaneMode ? "You must disable airplane mode to continue" : "Please check your connection and retry")
                    .setCancelable(true)
                    .setPositiveButton("OK", null);
            if (airplaneMode) {
                Intent settingsIntent = new Intent("android.settings.AIRPLANE_MODE_SETTINGS");
                if (settingsIntent.resolveActivity(context.getPackageManager()) != null) {
                    builder.setNeutralButton(R.string.action_settings, (dialogInterface, i) ->
                            startAirplaneSettings(context, settingsIntent, dialogInterface, i));
                }
            }
            builder.show();
        } else {
            startOrConfirm(user, context, callback);
        }
    }
}
