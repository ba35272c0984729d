/*
 * Hosts a rating dialog that cannot be cancelled, over a blank view, with no open or close
 * animation. Picking a choice sends that rating for the call to the server and closes the
 * activity.
 */
package com.cyvevo.ondjoss.ui.voip;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.cyvevo.ondjoss.components.DialogBuilder;

import app.base.BaseActivity;
import net.lordatro.schema.CallAckUpdate;
import sessionmanager.NetworkManager;

public class VoIPRatingActivity extends BaseActivity {
    protected void showRatingDialog() {
        // -1 leaves no choice selected; since the dialog cannot be cancelled, it only closes when
        // a choice is picked.
        DialogBuilder.create(this).setTitle("Rate call").setCancelable(false).setSingleChoiceItems(new CharSequence[]{"BAD \uD83D\uDC4E", "GOOD \uD83D\uDC4D", "VERY GOOD \uD83E\uDD29"}, -1, (dialog, which) -> onRatingSelected(dialog, which)).show();
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animations make closing instant; onCreate does the same for opening.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        setContentView(new View(this));
        showRatingDialog();
    }

    private void onRatingSelected(DialogInterface dialog, int which) {
        // The rating (1 to 3) goes to the server for the call that ended.
        CallAckUpdate rating = new CallAckUpdate();
        // The call id comes from the "call_id" extra, or 0 when that extra is absent.
        rating.timestamp = getIntent().getLongExtra("call_id", 0);
        // which is a 0-based index, so BAD → 1, GOOD → 2, VERY GOOD → 3.
        rating.count = which + 1;
        NetworkManager.getInstance().sendRequest(rating, (response, error) -> {
        });
        dialog.dismiss();
        // Finishes right after sending, without waiting for the reply.
        finish();
    }
}
