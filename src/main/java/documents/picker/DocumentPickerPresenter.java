/*
 * Drives the document picker: it loads up to the 1000 most recently added document files from the
 * MediaStore on a background queue and keeps them as the unfiltered list. Search filters that list
 * by name. The presenter resolves the chat or user being sent to and holds the selection-mode flag
 * that the fragment reads while binding rows. Single taps, multi-selections and files from the
 * system chooser each pass a confirmation before reaching the view's onDocumentsSelected. Only
 * updateDocumentsUi checks getView() for null.
 */
package documents.picker;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.chat.message.Chat;
import app.chat.message.User;
import app.session.ChatManager;
import app.util.AppLog;
import app.util.DateFormatter;
import app.util.MediaFiles;
import app.util.Utils;

import db.cache.ChatStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class DocumentPickerPresenter<V extends DocumentPickerView> extends BasePresenter<V> {
	/**
	 * Column order is relied on: queryDocuments reads by index, 0 id, 1 data path, 2 date added, 3
	 * size, 4 title, 5 MIME type.
	 */
	public static final String[] projection = new String[] {
		FileColumns._ID,
		FileColumns.DATA,
		FileColumns.DATE_ADDED,
		FileColumns.SIZE,
		FileColumns.TITLE,
		FileColumns.MIME_TYPE
	};

	/**
	 * The negative chat id for a chat, the user id for a recipient, and 0 when neither was
	 * resolved; e.g. chat 42 gives -42.
	 */
	private long conversationId;

	private User recipient;
	private Chat chat;
	private List<FileItem> documents = new ArrayList<>();
	private boolean selectionMode;


	/**
	 * A chat id wins over a recipient id when both are set. Each lookup tries the ChatManager
	 * cache, then ChatStore, and caches a loaded object back. If nothing is found, the view is
	 * told to refresh and construction stops early, leaving conversationId 0.
	 */
	DocumentPickerPresenter(V view, long originChatId, int recipientId) {
		super(view);

		if (originChatId != 0L) {
			this.chat = ChatManager.getInstance().getChat(originChatId);

			if (this.chat == null) {
				this.chat = ChatStore.getInstance().loadChat(originChatId);

				if (this.chat == null) {
					this.getView().refresh();
					return;
				}

				ChatManager.getInstance().putChat(this.chat, true);
			}

			this.conversationId = -originChatId;
		} else if (recipientId != 0) {
			this.recipient = ChatManager.getInstance().getUser(recipientId);

			if (this.recipient == null) {
				this.recipient = ChatStore.getInstance().loadUser(recipientId);

				if (this.recipient == null) {
					this.getView().refresh();
					return;
				}

				ChatManager.getInstance().putUser(this.recipient, true);
			}

			this.conversationId = recipientId;
		}

		if (this.conversationId == 0) {
			this.getView().refresh();
		}
	}

	private void showDocumentsOrEmpty() {
		if (this.documents.size() == 0) {
			getView().showEmptyMessage(R.string.empty_documents, null);
		} else {
			getView().showDocuments(this.documents);
		}
	}

	private void sendDocument(FileItem fileItem) {
		ArrayList<FileItem> singleItemList = new ArrayList<>();
		singleItemList.add(fileItem);

		getView().onDocumentsSelected(singleItemList);
	}

	/**
	 * The query arrives already lowercased, and the item's path field is lowercased here. A plain
	 * substring hit wins, e.g. "rep" in "report". Otherwise the transliterated name must contain
	 * the transliterated query, and a null on either side means no match.
	 */
	private static boolean matchesQuery(String query, String queryTranslitToEn, FileItem gifItem) {
		String fileName = gifItem.path.toLowerCase();

		if (fileName.contains(query)) {
			return true;
		}

		String translitName = DateFormatter.getInstance()
			.toTranslit(fileName);

		return queryTranslitToEn != null && translitName != null &&
			translitName.contains(queryTranslitToEn);
	}

	private void sendDocuments(ArrayList<FileItem> items) {
		getView().onDocumentsSelected(items);
	}

	/**
	 * Runs on Utils.globalQueue: the MediaStore query happens on that thread, and showing the
	 * result is posted through Utils.post.
	 */
	private void updateDocumentsUi() {
		if (getView() == null) return;

		this.documents = queryDocuments();

		// The list is dropped only once the screen is gone.
		if (getView().getViewLifecycleOwner().getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
			AppLog.logMessage("SKIP update BECAUSE DESTROYED- COOL");
			return;
		}

		AppLog.logMessage("Updating ui " + getView().getViewLifecycleOwner().getLifecycle().getCurrentState());
		Utils.post(this::showDocumentsOrEmpty);
	}

	/**
	 * items.size() is passed as the dialog's count and again as a format argument, followed by the
	 * recipient name wrapped in <b> tags. The send runs only from the confirm callback.
	 */
	private void confirmSend(ArrayList<FileItem> items) {
		getView().showDialog(true, items.size(), 0, R.plurals.send_d_document_to_s_, R.string.send, R.string.cancel, () -> {
			sendDocuments(items);
		}, items.size(), String.format("<b>%s</b>", getRecipientName()));
	}

	/**
	 * Uses the recipient only when there is no chat, so recipient must then be non-null.
	 */
	private String getRecipientName() {
		return chat != null ? chat.title : recipient.getDisplayName();
	}

	/**
	 * Called by the fragment's setSelectionMode after it resets the selection, then rebinds the
	 * visible rows against the new flag.
	 */
	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;

		getView().refreshAll();
	}

	/**
	 * An empty set ends selection mode, with the flag cleared before the view call; e.g.
	 * unchecking the last of 2 selected rows gives size 0 and slides the bar away.
	 */
	public void onSelectionChanged(Set<FileItem> selectedItems) {
		if (selectedItems.size() == 0) {
			this.selectionMode = false;
			getView().setSelectionMode(false, null);
		} else {
			getView().showSelectedCount(selectedItems.size());
		}
	}

	/**
	 * Long-press handler: outside selection mode it starts the mode with this item selected;
	 * inside it acts like a tap and toggles the item.
	 */
	public void onItemClick(FileItem fileItem, int position) {
		if (this.selectionMode) {
			openDocument(fileItem, position); // add to selection
		} else {
			this.getView().setSelectionMode(true, fileItem);
		}
	}

	public void onCloseSelection() {
		this.getView().setSelectionMode(false, null);
	}

	/**
	 * Copies the set so the confirmed send keeps its own list, apart from later changes to the
	 * adapter's selection.
	 */
	public void onSendSelected(Set<FileItem> selectedItems) {
		ArrayList<FileItem> items = new ArrayList<>(selectedItems);
		confirmSend(items);
	}

	/**
	 * In selection mode a tap only toggles the row. Otherwise file.name holds the data path, and
	 * the file must exist and be readable before a single-file send is offered.
	 */
	public void openDocument(FileItem file, int position) {
		if (this.selectionMode) {
			this.getView().refreshItem(file, position);
			return;
		}

		File documentFile = new File(file.name);

		if (documentFile.exists() && documentFile.canRead()) {
			this.getView().showConfirm(true, 0, R.string.send_document_confirmation_txt, R.string.send, R.string.cancel, () -> sendDocument(file)
			);
		} else {
			this.getView().setTitleRes(R.string.error_when_process);
		}
	}

	public List<FileItem> queryDocuments() {
		ContentResolver resolver = AppShell.getResolver();

		List<FileItem> docs = new ArrayList<>();
		Uri uri = MediaStore.Files.getContentUri("external");
		// Keeps rows with a non-zero size whose MIME type is in MediaFiles.documentMimeTypes,
		// joined into a quoted IN clause; e.g. types a and b give IN ('a','b').
		String where = FileColumns.SIZE + "!=0 AND " + FileColumns.MIME_TYPE + " IN ('"
			+ TextUtils.join("','", MediaFiles.documentMimeTypes) + "')";

		// On API 26 and up, sorting, the 1000-row limit and the selection go in a query-args
		// Bundle. Older versions append LIMIT to the sort-order string instead.
		final Bundle bndl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Bundle() : null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			bndl.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[] {FileColumns.DATE_ADDED});
			bndl.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
			bndl.putInt(ContentResolver.QUERY_ARG_LIMIT, 1000);
			bndl.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, where);
		}

		// try-with-resources closes the cursor; a null cursor yields an empty list.
		try (Cursor cursor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
			resolver.query(uri, projection, bndl, null)
			: resolver.query(uri, projection, where, null, FileColumns.DATE_ADDED + " DESC LIMIT 1000")) {
			if (cursor != null) {
				AppLog.logMessage("RESULT COUNT " + cursor.getCount());
				while (cursor.moveToNext()) {
					String path = cursor.getString(1);
					String mimeType = cursor.getString(5);
					AppLog.logMessage(mimeType);

					// Rows without a data path are skipped, so every item has a name for
					// openDocument to check.
					if (Utils.isBlank(path)) {
						AppLog.logMessage("EMPTY DATA SKIPPING");
						continue;
					}

					FileItem document = new FileItem();
					document.id = cursor.getLong(0);
					// As the row and the compose bar read them: name the file's path, path its
					// title, size the date and dateModified the byte count.
					document.name = path;
					// DATE_ADDED is in seconds; times 1000 gives milliseconds, e.g. 1200 becomes
					// 1200000.
					document.size = cursor.getLong(2) * 1000L;
					document.dateModified = cursor.getLong(3);
					document.path = cursor.getString(4);
					document.mimeType = mimeType;

					docs.add(document);
				}
			}
		} catch (Exception e) {
			// Any failure while querying or reading is logged, and the rows read so far are
			// returned.
			AppLog.logException(e);
		}

		return docs;
	}

	/**
	 * Accepts only request code 1 with RESULT_OK. Multiple picks arrive as ClipData, a single one
	 * as getData; when ClipData is present, getData is ignored. Each item carries only its uri,
	 * and an empty result sends nothing.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
			ArrayList<Uri> uriList = new ArrayList<>();

			if (data.getClipData() != null) {
				for (int i = 0; i < data.getClipData().getItemCount(); i++) {
					ClipData.Item item = data.getClipData().getItemAt(i);
					uriList.add(item.getUri());
				}
			} else {
				Uri uri = data.getData();
				if (uri != null) {
					uriList.add(uri);
				}
			}

			if (uriList.size() == 0) return;

			ArrayList<FileItem> items = new ArrayList<>();
			for (Uri uri : uriList) {
				FileItem item = new FileItem();
				item.uri = uri;
				items.add(item);
			}

			confirmSend(items);
		}
	}

	/**
	 * Lets a back press end selection mode. It returns false when the mode was not active, so the
	 * screen can close.
	 */
	public boolean clearSelectionIfActive() {
		if (this.selectionMode) {
			getView().setSelectionMode(false, null);
			return true;
		}

		return false;
	}

	/**
	 * A blank query shows the full list again. Otherwise the query is lowercased and
	 * transliterated once, then every document is tested. An empty result shows no_result_for
	 * filled with the query as typed.
	 */
	public void filterDocuments(String query) {
		if (Utils.isBlank(query)) {
			if (this.documents.size() == 0) {
				this.getView().showEmptyMessage(R.string.empty_documents, null);
			} else {
				this.getView().showDocuments(this.documents);
			}
		} else {
			String lowerQuery = query.toLowerCase();
			String translitQuery = DateFormatter.getInstance()
				.toTranslit(lowerQuery);

			Stream<FileItem> items = this.documents.stream()
				.filter(item -> matchesQuery(lowerQuery, translitQuery, item));

			List<FileItem> filteredGifs = items.collect(Collectors.toList());
			if (filteredGifs.size() == 0) {
				this.getView().showEmptyMessage(R.string.no_result_for, query);
			} else {
				this.getView().showDocuments(filteredGifs);
			}
		}
	}

	/**
	 * Shows the loading message first, then queues the MediaStore query off the calling thread.
	 */
	public void startLoading() {
		this.getView().showEmptyMessage(R.string.loading, null);
		Utils.globalQueue.execute(this::updateDocumentsUi);
	}

	public boolean isSelectionMode() {
		return this.selectionMode;
	}
}
