package app.reply;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Strip showing the message a composer answers; its host lays it out from the top edge, over the
 * status bar band.
 */
public class ReplyPreview extends FrameLayout {

    public ReplyPreview(Context context) {
        super(context);
    }
}
