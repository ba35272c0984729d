package com.cyvevo.ondjoss.components.emoji;

import com.cyvevo.ondjoss.components.ttv.Showcase;

/**
 * Dismissing the store showcase clicks the highlighted button, opening the sticker store.
 */
class StoreShowcaseListener extends Showcase.ShowcaseListener {
    final EmojiPanel panel;

    StoreShowcaseListener(EmojiPanel emojiPanel) {
        panel = emojiPanel;
    }

    @Override
    public void onShowcaseDismissed(Showcase showcase) {
        super.onShowcaseDismissed(showcase);
        EmojiPanel.getBackspaceButton(panel)
                .performClick();
    }
}
