/*
 * Screen for editing one recipient's capability bitmask in a chat, joining a PermissionsAdapter to
 * a PermissionsPresenter. onCreate builds the presenter from the fragment arguments and
 * onViewCreated builds the adapter; loading starts only after the adapter exists, so showChatInfo
 * and showPermissions have a target. Toggles flow from the adapter to the presenter, which drives
 * the done action and any forced changes to other rows. Done returns the final bitmask as a result
 * and navigates back.
 */
package chat.permissions;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.NullSafePair;

import app.base.Navigator;
import app.base2.RecyclerFragment;
import app.contacts.Contact;
import app.util.ThemeColors;

import java.util.List;

public class PermissionsFragment extends RecyclerFragment implements PermissionsView {

    private PermissionsPresenter<PermissionsView> presenter;
    private MenuItem doneItem;
    private PermissionsAdapter adapter;


    private boolean onDoneClicked(MenuItem item) {
        presenter.onDone();
        return true;
    }

    private void onPermissionToggled(NullSafePair<Boolean, PermissionsAdapter.PermissionItem> item) {
        presenter.onPermissionToggled(item);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments fall back to chat id 0 and to -1 for the recipient and the
        // capabilities. A -1 recipient makes the presenter show an error instead of the list.
        long chatId = getArguments().getLong("chat_id", 0);
        int recipientId = getArguments().getInt("recipient_id", -1);
        int capabilities = getArguments().getInt("extra_capabilities", -1);
        presenter = new PermissionsPresenter<>(this, chatId, recipientId, capabilities);
        setHasOptionsMenu(true);
        setTitle(R.string.user_permissions);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        doneItem = menu.add(R.string.done);
        doneItem.setIcon(R.drawable.ic_done_white_24dp);
        // mutate gives this item its own drawable state, so the tint does not change other uses of
        // the same icon. Black is used on the dark theme.
        doneItem.getIcon().mutate().setColorFilter(presenter.isDarkTheme() ? Color.BLACK : ThemeColors.resolve(ThemeColors.ICON_TINT), PorterDuff.Mode.SRC_IN);
        doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Hidden until the presenter reports that capabilities differ from their initial value.
        doneItem.setVisible(false);
        doneItem.setOnMenuItemClickListener(this::onDoneClicked);

    }

    @Override public void showPermissions(List<PermissionsAdapter.PermissionItem> permissions) {

        adapter.setPermissions(permissions);
    }

    @Override public void showChatInfo(Contact chatInfo) {
        adapter.setChatInfo(chatInfo);
    }

    @Override
    public void finishWithResult(long recipientId, int capabilities) {

        // Result extras are recipient_id as a long and result_capabilities as the edited bitmask,
        // sent as a successful result before going back.
        Intent intent = new Intent();
        intent.putExtra("recipient_id", recipientId);
        intent.putExtra("result_capabilities", capabilities);

        dispatchResult(true, intent.getExtras());
        Navigator.goBack(this);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);


        adapter = new PermissionsAdapter(this::onPermissionToggled);
        recyclerView.setAdapter(adapter);


        // Runs on every view creation; the presenter sends chat info and the permission list each
        // time, and sets capabilities only once.
        presenter.loadPermissions();
    }

    @Override
    public void onCapabilitiesChanged(int capabilities) {
        adapter.updateCapabilities(capabilities);
    }

    @Override public void setDoneVisible(boolean visible) {

        // The presenter may call this before the options menu has been created.
        if (doneItem == null) return;
        doneItem.setVisible(visible);
    }



}
