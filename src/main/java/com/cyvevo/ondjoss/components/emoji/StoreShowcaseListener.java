/*
 * When the sticker-store hint is dismissed, clicks the panel's right-hand bottom-bar button, which
 * opens the sticker store while in sticker mode.
 */
package com.cyvevo.ondjoss.components.emoji;

import com.cyvevo.ondjoss.components.ttv.TapTargetView;

class StoreShowcaseListener extends TapTargetView.Listener {
    final EmojiPanel panel;

    StoreShowcaseListener(EmojiPanel emojiPanel) {
        panel = emojiPanel;
    }

    @Override
    public void onTargetDismissed(TapTargetView showcase) {
        super.onTargetDismissed(showcase);
        EmojiPanel.getBackspaceButton(panel)
                .performClick();
    }
}
