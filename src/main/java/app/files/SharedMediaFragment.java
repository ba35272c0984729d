/*
 * Shows one dialog's shared media of a single type in a RecyclerView inside a custom container
 * that also holds an empty-state view and a loading view. The FileListPresenter owns the item list
 * and drives the screen through the FileListView callbacks, while the adapter, span lookup and
 * click handlers all index straight into its getItems(). hideLoading installs the grid and
 * adapter; taps cancel a running download, ask for storage permission and then start one, or open
 * the file in the media viewer or another app. Long presses open a bottom sheet whose choices go
 * through onMenuItemSelected. onCreate must get valid arguments before onViewCreated asks the
 * presenter to load.
 */
package app.files;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;
import app.base.DataCallback;
import app.base.Navigator;
import app.chat.DefaultListCallback;
import app.chat.MediaViewer;
import app.chat.Suggestion;
import app.chat.message.MessageItem;
import app.download.DownloadManager2;
import serialization.BinaryReader;
import app.stories.ShareSelectFragment;
import app.ui.AudioMessageView;
import app.ui.ChatRowView;
import app.ui.MediaItemView;
import app.util.AppLog;
import app.util.ColorUtils;
import app.util.FileIntents;
import app.util.FileUris;
import app.util.LayoutParamsFactory;
import app.util.Utils;
import app.widget.InviteView;
import app.widget.LoadingView;
import app.wire.core.Variant;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.MenuBottomSheet;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.ui.RootActivity;
import com.cyvevo.ondjoss.widget.ElidedTextView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SharedMediaFragment extends BaseFragment implements FileListView {
    /**
     * Set in onCreateView; every view callback except onResume dereferences it directly, so the
     * presenter may call them only once the view exists.
     */
    private SharedMediaContainer container;
    /**
     * Built in onCreate from the fragment arguments; adapter positions are indexes into its
     * getItems() list.
     */
    private FileListPresenter<FileListView> mediaSource;

    /**
     * Target of the adapter's click listener, which PhotoHolder fires from the thumbnail frame; it
     * shares the row-tap handler.
     */
    private void onMediaClick(DateFormat timeFormat, View view, int position) {
        SharedMediaFragment.this.onItemClicked(timeFormat, view, position);
    }

    /**
     * Runs after storage permission is granted: it starts the download, then rebinds the view so
     * it shows download progress.
     */
    private static void bindPhotoRow(MessageItem item, View view) {
        DownloadManager2.getInstance().download(item.message);
        ((MediaItemView) view).bindMessage(item);
    }

    /**
     * Same post-permission step for an AudioMessageView row, which also needs the time format to
     * rebind.
     */
    private static void bindDocRow(MessageItem item, View view, DateFormat timeFormat) {
        DownloadManager2.getInstance().download(item.message);
        ((AudioMessageView) view).bindMessage(item, timeFormat);
    }

    /**
     * Same post-permission step for a ChatRowView row.
     */
    private static void bindAudioRow(MessageItem item, View view, DateFormat timeFormat) {
        DownloadManager2.getInstance().download(item.message);
        ((ChatRowView) view).bindMessage(item, timeFormat);
    }

    /**
     * Handles a bottom-sheet choice for one item; share, forward and open-with return early, while
     * download and cancel fall through to a list refresh.
     */
    private void onMenuItemSelected(MessageItem item, View view, MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_show_in_chat) {
            Intent intent = new Intent(getContext(), RootActivity.class);
            // Appending the dialog id makes the action string differ for each dialog.
            intent.setAction("com.example.ondjoss.openchat" + item.getDialogId());
            long peerId = item.getDialogId();
            long targetId = item.getDialogId();
            // Positive ids are users, negative ids are chats.
            if (peerId > 0) {
                intent.putExtra("user_id", (int) targetId);
            } else {
                // A negative dialog id such as -42 becomes chat id 42 and stays a long, whereas
                // user_id is cast to int.
                intent.putExtra("chat_id", -targetId);
            }
            intent.putExtra("message_id", item.getId());
            view.getContext().startActivity(intent);
        } else {
            if (itemId == R.id.action_download) {
                DownloadManager2.getInstance().download(item.message);
            } else if (itemId != R.id.action_cancel_download) {
                // Open-with checks the path on disk first and shows a file-not-found error when
                // nothing is there.
                if (itemId == R.id.action_open_with) {
                    File file = new File(item.getFilePath());
                    if (file.exists()) {
                        FileIntents.openFile(getContext(), item, file);
                        return;
                    } else {
                        showErrorCode(R.string.file_not_found);
                        return;
                    }
                }
                // Share and forward are passed to the presenter, and no refresh follows.
                if (itemId == R.id.action_share) {
                    mediaSource.openFile(item);
                } else if (itemId == R.id.action_forward) {
                    mediaSource.bindItem(item);
                }
                return;
            } else {
                DownloadManager2.getInstance().cancel(item.message.media);
            }
            // Reached only after download or cancel, so rows rebind with the new download state.
            showList();
        }
    }

    /**
     * onCreate rejects the defaults -1 and 0, so the dialog id must be non-zero and mediaType must
     * be one of 1 to 5, the only values showLoading accepts.
     */
    public static SharedMediaFragment newInstance(int mediaType, long dialogId) {
        Bundle args = new Bundle();
        args.putInt("media_type", mediaType);
        args.putLong("dialog_id", dialogId);
        SharedMediaFragment fragment = new SharedMediaFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Dispatches on the row's view class, with the same order in each branch: cancel a running
     * download and rebind; if there is no path yet, ask the parent ChatFilesFragment for storage
     * permission and download in its callback; if the file exists, preview it or open it
     * externally. Any other case falls to the file-not-found error, and other view classes are
     * ignored. The parent must be a ChatFilesFragment, or the cast throws.
     */
    private void onItemClicked(DateFormat timeFormat, View view, int position) {
        SharedMediaFragment fragment = this;
        if (view instanceof MediaItemView) {
            ArrayList<MessageItem> items = fragment.mediaSource.getItems();
            MessageItem item = items.get(position);
            MediaItemView mediaView = (MediaItemView) view;
            if (mediaView.isProgressShowing()) {
                DownloadManager2.getInstance().cancel(item.message.media);
                mediaView.bindMessage(item);
                return;
            } else if (Utils.isBlank(item.getFilePath())) {
                ((ChatFilesFragment) fragment.getParentFragment()).requestStoragePermission(() -> bindPhotoRow(item, view));
                return;
            } else if (new File(item.getFilePath()).exists()) {
                // Passes the pressed thumbnail so the viewer can animate out of it.
                fragment.startPreviewTransition(mediaView.getThumbnailIv(), item, items.indexOf(item), items);
                return;
            }
        } else if (view instanceof AudioMessageView) {
            ArrayList<MessageItem> items = fragment.mediaSource.getItems();
            MessageItem item = items.get(position);
            AudioMessageView messageView = (AudioMessageView) view;
            if (messageView.isDownloading()) {
                DownloadManager2.getInstance().cancel(item.message.media);
                messageView.bindMessage(item, timeFormat);
                return;
            } else if (Utils.isBlank(item.getFilePath())) {
                ((ChatFilesFragment) fragment.getParentFragment()).requestStoragePermission(() -> bindDocRow(item, view, timeFormat));
                return;
            } else if (new File(item.getFilePath()).exists()) {
                fragment.startPreviewTransition(messageView.getThumbnailIv(), item, items.indexOf(item), items);
                return;
            }
        } else if (view instanceof ChatRowView) {
            MessageItem item = fragment.mediaSource.getItems().get(position);
            ChatRowView rowView = (ChatRowView) view;
            if (rowView.isDownloading()) {
                DownloadManager2.getInstance().cancel(item.message.media);
                rowView.bindMessage(item, timeFormat);
                return;
            } else if (Utils.isBlank(item.getFilePath())) {
                ((ChatFilesFragment) fragment.getParentFragment()).requestStoragePermission(() -> bindAudioRow(item, view, timeFormat));
                return;
            }
            File file = new File(item.getFilePath());
            if (file.exists()) {
                // Document rows open in an external app rather than the media viewer.
                FileIntents.openFile(fragment.getContext(), item, file);
                return;
            }
        } else {
            return;
        }
        // Reached when a path is set but no file exists there.
        fragment.showErrorCode(R.string.file_not_found);
    }

    /**
     * Builds the action sheet from the file and download state. Share and open-with appear only
     * when the file exists, and show-in-chat only for ids above 0. Download and cancel appear only
     * when the file is missing, and then only one of them: a missing file that is downloading
     * shows cancel but not download. A null item returns false and shows no sheet.
     */
    private boolean onItemLongClicked(View view, int position) {
        MessageItem item = mediaSource.getItems().get(position);
        if (item == null) {
            return false;
        }
        MenuBottomSheet sheet = new MenuBottomSheet(view.getContext(), R.menu.shared_file_sheet_menu);
        boolean isFileMissing = Utils.isBlank(item.getFilePath()) || !new File(item.getFilePath()).exists();
        sheet.getMenu().findItem(R.id.action_share).setVisible(!isFileMissing);
        sheet.getMenu().findItem(R.id.action_open_with).setVisible(!isFileMissing);
        sheet.getMenu().findItem(R.id.action_show_in_chat).setVisible(item.getId() > 0);
        if (isFileMissing) {
            if (DownloadManager2.getInstance().isDownloading(item.getFileKey())) {
                sheet.getMenu().findItem(R.id.action_download).setVisible(false);
                sheet.getMenu().findItem(R.id.action_cancel_download).setVisible(true);
            } else {
                sheet.getMenu().findItem(R.id.action_download).setVisible(true);
                sheet.getMenu().findItem(R.id.action_cancel_download).setVisible(false);
            }
        } else {
            sheet.getMenu().findItem(R.id.action_download).setVisible(false);
            sheet.getMenu().findItem(R.id.action_cancel_download).setVisible(false);
        }
        sheet.setOnItemSelected(menuItem -> SharedMediaFragment.this.onMenuItemSelected(item, view, menuItem));
        sheet.show();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 and 0 are the fallbacks used when the arguments are missing, so a fragment not built
        // with newInstance throws here.
        int mediaType = getArguments().getInt("media_type", -1);
        long dialogId = getArguments().getLong("dialog_id", 0L);
        if (mediaType == -1 || dialogId == 0) {
            throw new IllegalStateException();
        }
        mediaSource = new FileListPresenter<>(this, mediaType, dialogId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The incoming parent is reassigned; the fragment's own root is a new
        // SharedMediaContainer, also kept in the field.
        container = new SharedMediaContainer(getContext());
        this.container = (SharedMediaContainer) container;
        return this.container;
    }

    /**
     * Opens the MediaViewer on a copy of the list, starting at indexOf. The callback maps viewer
     * items back to on-screen thumbnails for the transitions. The cast succeeds for the
     * GridLayoutManager from hideLoading because it extends LinearLayoutManager; with no manager
     * nothing opens.
     */
    public void startPreviewTransition(ImageView thumbnail, MessageItem item, int indexOf, List<MessageItem> items) {
        LinearLayoutManager manager = (LinearLayoutManager) container.recyclerView.getLayoutManager();
        if (manager == null) {
            return;
        }
        MediaViewer.getInstance().attachActivity(requireContext());
        MediaViewer.getInstance().open(new ArrayList<>(items), indexOf, item.getDialogId(), new DefaultListCallback() {
            // The opening item always maps to the pressed thumbnail. Others are found by identity
            // among the attached AudioMessageView or MediaItemView children only, so a row
            // scrolled off screen gives null.
            private ImageView findThumbnail(Suggestion message) {
                if (message == item) {
                    return thumbnail;
                }
                int count = container.recyclerView.getChildCount();
                for (int i = 0; i < count; i++) {
                    View v = container.recyclerView.getChildAt(i);
                    boolean isAudio = v instanceof AudioMessageView;
                    if (!isAudio && !(v instanceof MediaItemView)) {
                        continue;
                    }
                    if ((isAudio ? ((AudioMessageView) v).getMessage()
                            : ((MediaItemView) v).getMessage()) == message) {
                        return isAudio ? ((AudioMessageView) v).getIv()
                                : ((MediaItemView) v).getThumbnailIv();
                    }
                }
                return null;
            }

            @Override
            public void onItemUpdated(int index, Suggestion message) {
                // Scrolls the list as the viewer pages, so the current item's thumbnail can be on
                // screen; the index argument is ignored in favour of its position in the list.
                int i = items.indexOf((MessageItem) message);
                if (i < 0) {
                    return;
                }
                manager.scrollToPosition(i);
            }

            @Override
            public void onItemChanged(Suggestion item, int index, boolean animated) {
                View view = findThumbnail(item);
                if (view != null) {
                    // Alpha 1 when animated is true and 0 when it is false.
                    view.setAlpha(animated ? 1.0f : 0.0f);
                }
            }

            @Override
            public boolean onTouchTarget(Suggestion item, int type, Rect srcRect, int[] pos,
                    Rect dstRect) {
                // srcRect gets the thumbnail's screen bounds and dstRect the list's bounds. For
                // example, a 100x100 thumbnail at screen (10,200) gives srcRect (10,200,110,300).
                // The result is false when no thumbnail is attached.
                View view = findThumbnail(item);
                if (view != null) {
                    int[] coord = new int[2];
                    view.getLocationOnScreen(coord);
                    srcRect.set(coord[0], coord[1], coord[0] + view.getWidth(),
                            coord[1] + view.getHeight());
                    View recyclerView = container.recyclerView;
                    int[] coord2 = new int[2];
                    recyclerView.getLocationOnScreen(coord2);
                    dstRect.set(coord2[0], coord2[1], coord2[0] + recyclerView.getWidth(),
                            coord2[1] + recyclerView.getHeight());
                    return true;
                }
                return false;
            }

            @Override
            public Drawable getIcon(Suggestion item, int position) {
                // Lets the viewer draw the thumbnail's current bitmap while the full image loads;
                // null if it is not on screen.
                ImageView imageView = findThumbnail(item);
                if (imageView != null) {
                    return imageView.getDrawable();
                }
                return null;
            }
        });
    }

    @Override
    public void showFileOpener(File file, String filepath, String filename, ArrayList<Variant> formattedTextArrayList) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType(filename);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                uri = FileUris.getFileUri(file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ex) {
                uri = Uri.fromFile(file);
            }
        } else {
            uri = Uri.fromFile(file);
        }
        intent.putExtra("android.intent.extra.STREAM", uri);
        if (!Utils.isBlank(filepath)) {
            intent.putExtra("android.intent.extra.TEXT", filepath);
            if (formattedTextArrayList != null) {
                // The entry count is written first, then each Variant, so a reader knows how many
                // entries follow in the od_fmt bytes.
                BinaryReader w = new BinaryReader();
                w.writeInt(formattedTextArrayList.size());
                for (Variant b : formattedTextArrayList) {
                    b.writeTo(w);
                }
                intent.putExtra("od_fmt", w.toByteArray());
                w.close();
            } else {
                intent.removeExtra("od_fmt");
            }
        }
        try {
            // With no app able to handle the chooser, the exception is logged and an error is
            // shown instead of crashing.
            startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
        } catch (ActivityNotFoundException e) {
            AppLog.logException(e);
            showErrorCode(R.string.no_app_found_for_that);
        }
    }

    @Override
    public void showEmptyState() {
        container.emptyView.show();
        container.progressView.hide();
    }

    @Override
    public void onResume() {
        // Rebinds every row on return so download and file states caught up while away are shown.
        // The null checks cover a resume before the view or adapter exists, and any throwable is
        // only printed.
        super.onResume();
        try {
            if (container == null) {
                return;
            }
            RecyclerView.Adapter adapter = container.recyclerView.getAdapter();
            if (adapter == null) {
                return;
            }
            adapter.notifyDataSetChanged();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public void showList() {
        if (container.recyclerView.getAdapter() != null) {
            container.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void setShareEnabled(boolean b) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("need_story_row", b);
        bundle.putBoolean("only_select", true);
        bundle.putString("android.intent.extra.TITLE", getString(R.string.forward));
        Navigator.openForResult(requireActivity(), ShareSelectFragment.class, bundle, 47,
                new DataCallback() {
                    @Override
                    public void onDataReceived(int requestCode, boolean success, Bundle bundle) {
                        SharedMediaFragment.this.mediaSource.handleForwardResult(requestCode, success, bundle);
                    }
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only here because the presenter's callbacks touch container, which
        // onCreateView has just built.
        mediaSource.loadItems();
    }

    @Override
    public void hideEmptyState() {
        container.emptyView.hide();
        container.progressView.hide();
    }

    @Override
    public void showLoading(int mediaType) {
        int i;
        switch (mediaType) {
            case 1:
                i = R.string.no_photos_shared;
                break;
            case 2:
                i = R.string.no_videos_shared;
                break;
            case 3:
                i = R.string.no_audios_shared;
                break;
            case 4:
                i = R.string.no_voice_notes_shared;
                break;
            case 5:
                i = R.string.no_documents_shared;
                break;
            default:
                throw new
                        AssertionError("Unknown position " + mediaType);
        }
        int drawItem = 0;
        switch (mediaType) {
            case 1:
                drawItem = R.drawable.ic_crop_original_black_48dp;
                break;
            case 2:
                drawItem = R.drawable.outline_videocam_black_48;
                break;
            case 3:
                drawItem = R.drawable.ic_audiotrack_black_48dp;
                break;
            case 4:
                drawItem = R.drawable.ic_settings_voice_black_48dp;
                break;
            case 5:
                drawItem = R.drawable.ic_insert_drive_file_black_48dp;
                break;
        }
        container.emptyView.setAlpha(0.8f);
        container.emptyView.getTitle().setText(i);
        container.emptyView.getSubtitle()
                .setText(R.string.shared_files_will_be_displayed_here);
        container.emptyView.getImage().setImageResource(drawItem);
        container.emptyView.hide();
        container.progressView.show();
        container.progressView.setText(getString(R.string.loading));
    }

    @Override
    public void hideLoading(int mediaType) {
        DateFormat timeFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm",
                Locale.getDefault());
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Photos and videos form a three-column grid, headers and other types take a full row.
                return (mediaType == 1 || mediaType == 2)
                        && mediaSource.getItems().get(position).getType() != -1 ? 1 : 3;
            }
        });
        container.recyclerView.setLayoutManager(gridLayoutManager);
        container.recyclerView
                .setAdapter(new MediaAdapter(mediaType, (view, position) -> onMediaClick(timeFormat, view, position)));
        // Only list types 3 to 5 get row tap and long-press listeners; photo and video cells are
        // clicked through PhotoHolder and have no action sheet.
        if (mediaType != 2 && mediaType != 1) {
            container.recyclerView.setHasFixedSize(true);
            container.recyclerView.setInstantClick(true);
            container.recyclerView.setOnItemClickListener((view, position) -> onMediaTap(timeFormat, view, position));
            container.recyclerView
                    .setOnItemLongClickListener((view, position) -> SharedMediaFragment.this.onItemLongClicked(view, position));
        }
    }

    private void onMediaTap(DateFormat timeFormat, View view, int position) {
        SharedMediaFragment.this.onItemClicked(timeFormat, view, position);
    }

    /**
     * Called with the row view and its adapter position, which indexes the presenter's item list.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int i);
    }

    /**
     * Stacks the list with two centred overlays, an empty-state view and a loading view, and
     * measures and lays out each overlay only while it is visible.
     */
    private static class SharedMediaContainer extends ViewGroup {
        private final InviteView emptyView;
        private final ODRecyclerView recyclerView;
        private final LoadingView progressView;

        /**
         * The empty view gets placeholder text and icon that showLoading overwrites, and its
         * button stays hidden. Both overlays start hidden, and list animations are off so rebinds
         * do not animate.
         */
        SharedMediaContainer(Context context) {
            super(context);
            recyclerView = new ODRecyclerView(context);
            addView(recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setLayoutAnimation(null);
            recyclerView.setItemAnimator(null);
            emptyView = new InviteView(context);
            addView(emptyView);
            emptyView.getTitle().setText(R.string.app_name);
            emptyView.getSubtitle().setText(R.string.app_name);
            emptyView.getImage().setImageResource(R.mipmap.ic_launcher);
            emptyView.getImage().setColorFilter(ColorUtils.getResolvedColor(R.color.blue_grey_400),
                    PorterDuff.Mode.SRC_IN);
            emptyView.getButton().setText(R.string.refresh);
            emptyView.getButton().setVisibility(GONE);
            emptyView.hide();
            progressView = new LoadingView(context);
            addView(progressView);
            progressView.hide();
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            recyclerView.layout(getPaddingLeft(), getPaddingTop(), recyclerView.getMeasuredWidth(),
                    recyclerView.getMeasuredHeight());
            int cx = (r - l) / 2;
            int cy = (b - t) / 2;
            if (emptyView.getVisibility() == View.VISIBLE) {
                int w = emptyView.getMeasuredWidth();
                int h = emptyView.getMeasuredHeight();
                emptyView.layout(cx - w / 2, cy - h / 2, w + (cx - w / 2), h + (cy - h / 2));
            }
            if (progressView.getVisibility() == View.VISIBLE) {
                int w = progressView.getMeasuredWidth();
                int h = progressView.getMeasuredHeight();
                progressView.layout(cx - w / 2, cy - h / 2, w + (cx - w / 2), h + (cy - h / 2));
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The list gets the exact width and at most the full height; the progress view is
            // measured unspecified so it keeps its natural size. The container always takes the
            // whole size it is offered.
            int realWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int realHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            recyclerView.measure(View.MeasureSpec.makeMeasureSpec(realWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(realHeight, View.MeasureSpec.AT_MOST));
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.measure(widthMeasureSpec, heightMeasureSpec);
            }
            if (progressView.getVisibility() == View.VISIBLE) {
                int unspec = LayoutParamsFactory.unspecifiedMeasureSpec;
                progressView.measure(unspec, unspec);
            }
            setMeasuredDimension(realWidth, realHeight);
        }
    }

    /**
     * Reads the presenter's list live on every call, so changes show after a notifyDataSetChanged.
     * View type 1 is a month header (item type -1) and 2 is media, and stable ids come from
     * message ids.
     */
    class MediaAdapter extends RecyclerAdapters.AdapterDelegate {
        private final DateFormat monthFormat;
        private final OnItemClickListener listener;
        private final DateFormat timeFormat;
        private final int mediaType;

        MediaAdapter(int mediaType2, OnItemClickListener listener2) {
            super();
            this.timeFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
            this.monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
            setHasStableIds(true);
            mediaType = mediaType2;
            listener = listener2;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // Only media rows (view type 2) are enabled, so headers do not react.
            return holder.getItemViewType() == 2;
        }

        @Override
        public int getItemCount() {
            return mediaSource.getItems().size();
        }

        @Override
        public long getItemId(int i) {
            // With stable ids on, each id, headers included, has to be unique in the list.
            return mediaSource.getItems().get(i).getId();
        }

        @Override
        public int getItemViewType(int i) {
            return mediaSource.getItems().get(i).getType() == -1 ? 1 : 2;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Reads by the holder's adapter position and stores it in sortOrder. A header converts
            // the message date from seconds to milliseconds, then formats it as an upper-case
            // month and year.
            MessageItem item = mediaSource.getItems().get(holder.getAdapterPosition());
            item.sortOrder = holder.getAdapterPosition();
            if (holder instanceof PhotoHolder) {
                ((PhotoHolder) holder).bindPhoto(item);
            } else if (holder instanceof VideoHolder) {
                ((VideoHolder) holder).bindVideo(item);
            } else if (holder instanceof FileHolder) {
                ((FileHolder) holder).bindFile(item);
            } else {
                ((ElidedTextView) holder.itemView).setText(monthFormat.format(item.message.date * 1000L).toUpperCase());
            }
        }

        class PhotoHolder extends RecyclerView.ViewHolder {
            MediaItemView photoView;

            PhotoHolder(View view) {
                super(view);
                photoView = (MediaItemView) view;
                // The thumbnail frame's click is the only click path for photo and video cells.
                photoView.getContentFl().setOnClickListener(view1 -> onPhotoClicked(view1));
            }

            private void onPhotoClicked(View view) {
                listener.onItemClick(photoView, getAdapterPosition());
            }

            public void bindPhoto(MessageItem item) {
                photoView.bindMessage(item);
            }
        }

        class VideoHolder extends RecyclerView.ViewHolder {
            AudioMessageView videoView;

            VideoHolder(View view) {
                super(view);
                videoView = (AudioMessageView) view;
            }

            void bindVideo(MessageItem item) {
                videoView.bindMessage(item, timeFormat);
            }
        }

        class FileHolder extends RecyclerView.ViewHolder {
            ChatRowView fileView;

            FileHolder(View view) {
                super(view);
                fileView = (ChatRowView) view;
            }

            void bindFile(MessageItem item) {
                fileView.bindMessage(item, timeFormat);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                int viewType) {
            View view;
            RecyclerView.LayoutParams params;
            if (viewType == 1) {
                ElidedTextView view2 = new ElidedTextView(SharedMediaFragment.this.getContext(),
                        Utils.dpToPxRounded(16.0f));
                return new RecyclerView.ViewHolder(view2) {
                };
            } else if (mediaType == 1 || mediaType == 2) {
                view = new MediaItemView(viewGroup.getContext());
                ViewGroup.MarginLayoutParams params2 = new RecyclerView.LayoutParams(-1, -2);
                params2.leftMargin = Utils.dpToPxRounded(2.0f);
                params2.rightMargin = Utils.dpToPxRounded(2.0f);
                params2.bottomMargin = Utils.dpToPxRounded(2.0f);
                params2.topMargin = Utils.dpToPxRounded(2.0f);
                view.setLayoutParams(params2);
                return new PhotoHolder(view);
            } else if (mediaType == 3 || mediaType == 4) {
                view = new AudioMessageView(viewGroup.getContext());
                params = new RecyclerView.LayoutParams(-1, Utils.dpToPxRounded(64.0f));
                view.setLayoutParams(params);
                return new VideoHolder(view);
            } else {
                view = new ChatRowView(viewGroup.getContext());
                params = new RecyclerView.LayoutParams(-1, Utils.dpToPxRounded(70.0f));
                view.setLayoutParams(params);
                return new FileHolder(view);
            }
        }
    }
}
