/*
 * Holds the one sticker set behind the details screen and picks where it comes from. It may be
 * handed over through PendingStickerSet, looked up locally by short name or id, restored from
 * saved state, or fetched by RPC when the lookup finds nothing. The fragment calls loadIfNeeded
 * once its list exists, then sends install, uninstall and forward actions; results come back
 * through showLoading, refresh and showErrorCode.
 */
package stickers;

import android.os.Bundle;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.dispatch.ChatSyncManager;
import app.protocol.GroupData;
import app.protocol.NestedDataFactory;
import app.serialization.DateObject;
import app.serialization.TextObject;
import app.session.ChatManager;
import app.session.MessageSender;
import app.util.Utils;

import rpc.RpcError;

import serialization.BinaryReader;

import java.util.ArrayList;

public class StickerDetailsPresenter extends BasePresenter<StickerDetailsView> {
	private GroupData stickerSet;
	private long setId;
	private String shortName;
	private boolean hasData;
	private boolean loading;
	/**
	 * True when the set arrived as an object, from the handoff or from saved state; only then does
	 * saveState write it out, since a name or an id from the arguments can be looked up again.
	 */
	private boolean fromSyncData;

	public StickerDetailsPresenter(StickerDetailsView view, Bundle args, Bundle savedInstanceState) {
		super(view);
		// A handed-over set takes priority over the arguments and is taken out of
		// PendingStickerSet here.
		if (PendingStickerSet.hasPending()) {
			stickerSet = PendingStickerSet.takePending();
			hasData = stickerSet != null;
			fromSyncData = true;
		} else if (args == null) {
			hasData = false;
		} else {
			if (args.containsKey("short_name")) {
				shortName = args.getString("short_name");
				hasData = !Utils.isBlank(shortName);
				stickerSet = ChatSyncManager.getInstance().getStickerByHash(shortName);
			} else if (args.containsKey("set_id")) {
				setId = args.getLong("set_id", -1);
				hasData = setId > 0;
				stickerSet = ChatSyncManager.getInstance().getStickerById(setId);
			}
		}

		// Restores a saved set only when neither the handoff nor the arguments gave usable data; a
		// leading int is read first and passed to GroupData.read.
		if (!hasData && savedInstanceState != null && savedInstanceState.getByteArray("sdp:sticker_set") != null) {
			BinaryReader buffer = new BinaryReader(savedInstanceState.getByteArray("sdp:sticker_set"));
			stickerSet = GroupData.read(buffer, buffer.readInt(false), false);
			buffer.close();

			fromSyncData = true;
			hasData = true;
		}
	}

	private void onStickerSetLoaded(GroupData stickerSet) {
		loading = false;

		if (stickerSet != null) {
			this.stickerSet = stickerSet;

			updateView();
		} else {
			getView().refresh();
			getView().showErrorCode(R.string.error_when_process);
		}
	}

	private void onRpcResult(final GroupData stickerSet, RpcError error) {
		// The error is not inspected: a null set reaches onStickerSetLoaded, which shows the error
		// message.
		Utils.post(() -> onStickerSetLoaded(stickerSet));
	}

	private void fetchStickerSet() {
		// Prevents a second request while one is in flight; showLoading(false) rebinds the list so
		// the loading row appears.
		if (loading) {
			return;
		}
		loading = true;
		getView().showLoading(false);

		NestedDataFactory request = new NestedDataFactory();
		// A short name is sent as text; otherwise the numeric set id is sent.
		if (shortName != null) {
			TextObject object = new TextObject();
			object.text = shortName;
			request.payload = object;
		} else {
			DateObject object = new DateObject();
			object.date = setId;
			request.payload = object;
		}


		bindRequest(getDataManager().performRPCRequest(request, this::onRpcResult));
	}

	private void updateView() {
		if (stickerSet == null) {
			getView().refresh();
		} else {
			getView().showLoading(false);
		}
	}

	public void install() {
		ChatSyncManager.getInstance().setStickerSetInstalled(stickerSet, true);
		getView().showLoading(true);
	}

	public void onForwardClick() {
		if (stickerSet == null)
			return;

		getView().showForwardDialog();
	}

	public void uninstall() {
		ChatSyncManager.getInstance().setStickerSetInstalled(stickerSet, false);
		getView().showLoading(true);
	}

	public GroupData getStickerSet() {
		return stickerSet;
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean isInstalled() {
		// Only reached while binding the buttons row, which exists only when stickerSet is
		// non-null.
		return ChatSyncManager.getInstance().hasSticker(stickerSet.id);
	}

	public void forwardStickers(int requestCode, boolean success, Bundle data) {
		if (requestCode == 1 && success && data != null && stickerSet != null) {
			ArrayList<Long> dialogs = (ArrayList<Long>) data.getSerializable("ids");
			if (dialogs == null)
				return;

			// Every chosen dialog id gets the same sticker link, built from baseUrl and the set's
			// path.
			String url = ChatManager.getInstance().baseUrl + "/stickers/" + stickerSet.path;
			for (int i = 0; i < dialogs.size(); i++) {
				MessageSender.getInstance().sendSticker(url, dialogs.get(i), null, null, null, null, null, null, null, false, null, null, null, null, null, 0, 0xff00ffff, null, null);
			}
			getView().showErrorCode(R.string.forwarded);
		}
	}

	public void saveState(Bundle outState) {
		if (fromSyncData) {
			BinaryReader buffer = new BinaryReader();
			stickerSet.writeTo(buffer);
			outState.putByteArray("sdp:sticker_set", buffer.toByteArray());
			buffer.close();
		}
	}

	public void loadIfNeeded() {
		if (!hasData) {
			return;
		}
		if (stickerSet == null) {
			fetchStickerSet();
		} else {
			updateView();
		}
	}
}
