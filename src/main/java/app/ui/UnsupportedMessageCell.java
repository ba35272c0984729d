/*
 * Renders any message as an upgrade notice: setMessage rewrites the item into a text message
 * flagged unsupported before the parent binds it, and tapping the cell opens ObsoleteActivity.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.obsolete.ObsoleteActivity;

import app.chat.message.MessageItem;

@SuppressLint("ViewConstructor")
public class UnsupportedMessageCell extends MessageView
{
    public UnsupportedMessageCell(Context context, boolean ownMessage)
    {
        super(context, ownMessage);

        setOnClickListener(v ->
        {
            // The update screen leads to the new version.
            getContext().startActivity(new Intent(getContext(), ObsoleteActivity.class));
        });
    }

    @Override
    public void setMessage(MessageItem message, boolean showAvatar, boolean showTime)
    {
        // The item is mutated in place, so the rewrite stays on the passed MessageItem after
        // binding.
        message.setType(0);
        message.unsupported = true;

        message.message.text = "\u26a0\ufe0f\ufe0f" + AppShell.getLocalizedString(R.string.you_must_update_the_application_to_see_this_message);

        super.setMessage(message, showAvatar, showTime);
    }
}
