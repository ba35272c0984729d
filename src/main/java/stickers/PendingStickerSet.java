/*
 * Holds one sticker set handed from StickerDetailsFragment.open to the next presenter; takePending
 * returns it and empties the slot.
 */
package stickers;

import app.protocol.GroupData;

public enum PendingStickerSet {
	INSTANCE;

	private GroupData pending;

	static GroupData takePending() {
		GroupData pending = INSTANCE.pending;
		INSTANCE.pending = null;
		return pending;
	}

	static boolean hasPending() {
		return INSTANCE.pending != null;
	}

	public static void setPending(GroupData data) {
		INSTANCE.pending = data;
	}
}
