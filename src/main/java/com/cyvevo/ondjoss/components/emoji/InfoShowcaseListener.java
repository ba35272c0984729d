/*
 * When the sticker-info hint is dismissed, clicks the panel's toggle button, so closing the hint
 * switches between the emoji and sticker panels.
 */
package com.cyvevo.ondjoss.components.emoji;

import com.cyvevo.ondjoss.components.ttv.TapTargetView;

class InfoShowcaseListener extends TapTargetView.Listener {
    final EmojiPanel panel;

    InfoShowcaseListener(EmojiPanel emojiPanel) {
        panel = emojiPanel;
    }

    @Override
    public void onTargetDismissed(TapTargetView showcase) {
        super.onTargetDismissed(showcase);
        EmojiPanel.getToggleButton(panel).performClick();
    }
}
