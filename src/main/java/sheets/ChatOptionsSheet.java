package sheets;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cyvevo.ondjoss.R;

import app.session.ChatManager;

/**
 * Bottom sheet with the per-chat options: muting the chat's notifications, kept in the session
 * preferences under "mute_<chat id>".
 */
public class ChatOptionsSheet extends BottomSheetDialogFragment {

    private static final String TAG = "chat_options";

    public static void show(long chatId, FragmentManager fragmentManager) {
        ChatOptionsSheet sheet = new ChatOptionsSheet();
        Bundle args = new Bundle();
        args.putLong("chat_id", chatId);
        sheet.setArguments(args);
        sheet.show(fragmentManager, TAG);
    }

    static String muteKey(long chatId) {
        return "mute_" + chatId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        long chatId = requireArguments().getLong("chat_id");
        SharedPreferences preferences = ChatManager.getInstance().getPreferences();
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        CheckBox mute = new CheckBox(inflater.getContext());
        mute.setText(R.string.mute_notifications);
        mute.setChecked(preferences.getBoolean(muteKey(chatId), false));
        mute.setOnCheckedChangeListener((button, checked) ->
                preferences.edit().putBoolean(muteKey(chatId), checked).apply());
        layout.addView(mute);
        return layout;
    }
}
