package com.cyvevo.ondjoss.components.emoji;

import com.cyvevo.ondjoss.components.ttv.Showcase;

/**
 * Dismissing the info showcase clicks the toggle, switching to the other panel.
 */
class InfoShowcaseListener extends Showcase.ShowcaseListener {
    final EmojiPanel panel;

    InfoShowcaseListener(EmojiPanel emojiPanel) {
        panel = emojiPanel;
    }

    @Override
    public void onShowcaseDismissed(Showcase showcase) {
        super.onShowcaseDismissed(showcase);
        EmojiPanel.getToggleButton(panel).performClick();
    }
}
