/*
 * Runs one chat screen. It builds its whole view tree in code and implements the ChatView
 * callbacks through which a ChatPresenter drives the message list, the input panel, the badges,
 * the banners and the dialogs. onCreate makes the presenter from the fragment arguments,
 * onCreateView builds the views and copies references to them into fields, and onViewCreated wires
 * the reverse-ordered RecyclerView, the listeners and the theme before calling
 * presenter.onViewReady. Most user actions go straight to the presenter, which calls back into the
 * methods here. A long press starts a selection action mode on an overlay toolbar, and
 * ActionModeCallback keeps that toolbar's menu in step with the selection. markVisibleRead and
 * getScrollAnchor inspect the attached children to report reads and scroll anchors back to the
 * presenter and ChatManager.
 */
package chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.MenuBottomSheet;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.FeedbackDialog;
import com.cyvevo.ondjoss.components.InfoDialog;
import com.cyvevo.ondjoss.components.LazyView;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.components.ProgressBanner;
import com.cyvevo.ondjoss.components.RecyclerAdapters;
import com.cyvevo.ondjoss.components.camera.CameraEvents;
import com.cyvevo.ondjoss.components.camera.CameraUtils;
import com.cyvevo.ondjoss.components.camera.QuickAttachmentDrawer;
import com.cyvevo.ondjoss.service.voip.VoipCallLauncher;
import com.cyvevo.ondjoss.ui.RootActivity;
import com.cyvevo.ondjoss.ui.main.stories.show.PendingStory;
import com.cyvevo.ondjoss.ui.main.stories.show.StoryViewerFragment;
import com.cyvevo.ondjoss.widget.CallBannerView;
import com.cyvevo.ondjoss.widget.ChatRootView;
import com.cyvevo.ondjoss.widget.ConversationSearchNav;
import com.cyvevo.ondjoss.widget.CustomDateView;
import com.cyvevo.ondjoss.widget.HeaderRowView;
import com.cyvevo.ondjoss.widget.InputPanel;
import com.cyvevo.ondjoss.widget.KeyboardLayout;
import com.cyvevo.ondjoss.widget.MenuBarView;
import com.cyvevo.ondjoss.widget.WidgetHelper;

import net.tl.ListPayload;
import net.tl.WebPage;
import app.base.BackHandler;
import app.base.BaseActivity;
import app.base.Navigator;
import app.base.SystemBarColorTarget;
import app.io.BinaryWriter;
import app.ui.MessageView;
import app.ui.ServiceMessageView;
import contactinfo.ContactInfoFragment;
import dialogs.ChatDialog;
import extras.ExtrasFragment;
import app.favorites.FavoritesFragment;
import app.files.ChatFilesFragment;
import app.wire.core.Variant;
import app.base2.ToolbarFragment;
import app.groupjoin.GroupPreviewFragment;
import media.MediaItem;
import app.mention.MentionPickerFragment;
import app.chat.message.Chat;
import app.chat.message.MessageItem;
import app.chat.message.User;
import calls.CallSnapshot;
import app.permission.RuntimePermissions;
import app.stories.ShareSelectFragment;
import popup.MessagePopup;
import app.chat.detail.PendingHolder;
import app.chat.detail.ChatDetailFragment;
import app.session.ChatManager;
import app.chatsettings.ChatSettingsFragment;
import app.contacts.AppDataStore;
import sheets.ChatOptionsSheet;
import stickers.StickerDetailsFragment;
import app.util.ViewAnimations;
import app.util.AppLog;
import app.util.ColorUtils;
import app.util.FileIntents;
import app.util.FileUris;
import app.util.Fonts;
import util.Languages;
import app.util.LayoutParamsFactory;
import app.util.SystemServices;
import app.util.ThemeColors;
import app.util.Utils;
import app.util.KeyboardUtils;
import app.chat.DefaultListCallback;
import app.chat.ListCallback;
import media.MediaItem;
import app.chat.MediaViewer;
import app.chat.Suggestion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Besides ChatView, it serves as the input panel delegate, the quick attachment drawer listener,
 * the mention picker listener and the back handler. The view fields below are assigned in
 * onCreateView and onViewCreated, so the callbacks that touch them expect the view to exist.
 */
public class ConversationFragment extends ToolbarFragment
        implements ChatView,
        InputPanel.Delegate,
        QuickAttachmentDrawer.Listener,
        MentionPickerFragment.MentionPickerListener,
        BackHandler {

    protected HeaderRowView headerView;
    private KeyboardLayout keyboardLayout;
    private QuickAttachmentDrawer attachmentDrawer;
    protected InputPanel inputPanel;
    /**
     * Search bar that is only built on first get(). isResolved tells whether it exists yet, and
     * the result and loading updates check it so that they never build the bar themselves.
     */
    private LazyView<ConversationSearchNav> searchNavHolder;
    private ODRecyclerView messageList;
    private CustomDateView dateHeader;
    private FrameLayout scrollDownFrame;
    private ImageButton scrollDownButton;
    private FrameLayout mentionFrame;
    private ImageButton mentionButton;
    private MessageListAdapter messageAdapter;
    private ChatPresenter<ChatView> presenter;
    private LinearLayoutManager layoutManager;
    /**
     * Container for the mention picker, built on demand. It must exist before
     * showMentionSuggestions commits a transaction into R.id.mention_suggestion_container.
     */
    private LazyView<View> mentionSuggestionHolder;
    private TextView scrollDownBadge;
    private TextView mentionBadge;
    /**
     * Assigned each time onCreateOptionsMenu rebuilds the menu. setReplyMessage reads it to
     * collapse an open search.
     */
    private MenuItem searchMenuItem;
    /**
     * Created in onViewCreated. It is attached to the SearchView only while the search item is
     * expanded and detached again on collapse.
     */
    private SearchView.OnQueryTextListener searchQueryListener;
    /**
     * The text field of the SearchView built most recently. It is disabled while search results
     * load and enabled again on collapse.
     */
    private EditText searchEditText;
    /**
     * Non-null only while a selection action mode runs. The click listeners check it, and
     * onDestroyActionMode clears it.
     */
    private MenuBarView.ActionMode actionMode;
    private List<Integer> lastMentionIds = new ArrayList<>();
    private CallBannerView audioBanner;
    private View progressOverlay;
    private ConversationLayout layoutRoot;
    /**
     * Root of the fragment's view. It stacks layoutRoot, the app bar and the overlay action
     * toolbar, in that order.
     */
    private ChatRootView rootView3;
    private Toolbar toolbar3;
    private AppBarLayout appBarLayout3;
    /**
     * Action mode bar drawn over the app bar. Its alpha decides which of the two bars receives
     * touches.
     */
    private MenuBarView overlayToolbar;
    /**
     * Created the first time suggestions are shown and reused for every later update.
     */
    private MentionPickerFragment mentionSuggestionFragment;

    /**
     * One callback instance serves every action mode, so its MenuItem fields hold the items from
     * the latest onCreateActionMode.
     */
    private final ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Passed to MediaViewer.openAt so that the viewer can locate the on-screen bubble of the item
     * being shown, hide its photo and take bounds for the transition.
     */
    private final ListCallback photoTransitionListener = new DefaultListCallback() {
        // Scans only the attached children and compares messages by reference, not by id. It
        // returns null once the row has scrolled away or been rebound to another message.
        private MessageView findMessageView(Suggestion item) {
            int childCount = messageList.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = messageList.getChildAt(i);
                if (child instanceof MessageView) {
                    MessageView messageView = (MessageView) child;
                    if (messageView.getMessage() == item) {
                        return messageView;
                    }
                }
            }
            return null;
        }

        @Override
        public void onItemChanged(Suggestion item, int index, boolean visible) {
            // Toggles the photo inside the matching bubble, so the viewer's copy and the bubble's
            // copy are not both visible.
            MessageView messageView = findMessageView(item);
            if (messageView != null) {
                messageView.setPhotoVisible(visible);
            }
        }

        @Override
        public boolean onTouchTarget(Suggestion item, int index, Rect photoRect, int[] radii, Rect clipRect) {
            MessageView messageView = findMessageView(item);
            if (messageView != null) {
                messageView.getPhotoBounds(photoRect);
                int[] photoRadii = messageView.getPhotoRadii();
                if (photoRadii != null) {
                    // Copies radii.length entries, so the view's radii array must be at least that
                    // long. When the view has no radii, the caller's values stay as they were.
                    System.arraycopy(photoRadii, 0, radii, 0, radii.length);
                }
                View view = messageList;
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                int left = location[0];
                // The clip rectangle is the list's rectangle on screen. For example, a screen
                // location of (0, 200) and a list of 1080 by 1600 give (0, 200, 1080, 1800).
                clipRect.set(left, location[1], view.getWidth() + left, location[1] + view.getHeight());
                return true;
            }
            return false;
        }

        @Override
        public Drawable getIcon(Suggestion item, int index) {
            MessageView messageView = findMessageView(item);
            if (messageView != null) {
                // Wraps the bubble's current photo bitmap in a new drawable on each call.
                return new BitmapDrawable(ConversationFragment.this.getResources(), messageView.getPhotoBitmap());
            }
            return null;
        }
    };

    /**
     * A long press toggles the row when a selection is already running, and otherwise goes through
     * onMessageLongClick, which can start the selection or show the cancel dialog.
     */
    private final RecyclerAdapters.LongClickListener longClickListener =
            new RecyclerAdapters.LongClickListener() {
                @Override
                public void onTouchReleased() {}

                @Override
                public void onMove(float x, float y) {}

                @Override
                public boolean onItemLongClick(View view, int position, float x, float y) {
                    // Marks that the user has interacted, so that refreshVisibleMessages stops
                    // scrolling back to the presenter's scroll target.
                    presenter.userInteracted = true;
                    if (actionMode != null && presenter.isSelectionMode()) {
                        toggleSelection(view);
                    } else {
                        onMessageLongClick(view, false);
                    }
                    // Always consumes the long press, so no plain click follows it.
                    return true;
                }
            };

    /**
     * A plain tap only does something here in selection mode, where it toggles the row.
     */
    private final RecyclerAdapters.ClickListener clickListener =
            new RecyclerAdapters.ClickListener() {
                @Override
                public void onItemClick(View view, int position, float x, float y) {
                    if (actionMode != null && presenter.isSelectionMode()) {
                        toggleSelection(view);
                    }
                }
            };

    /**
     * Set as soon as showProgressBanner is asked to show. hideProgressBanner leaves the banner
     * alone until this has been set.
     */
    private boolean progressBannerShown = false;

    /**
     * Stores the trimmed composer text as the draft. onPause calls it, so leaving the screen keeps
     * unsent text.
     */
    private void saveDraft() {
        presenter.saveDraft(inputPanel.editText.getTextTrimmed());
    }

    /**
     * Installs the delegate only on the call that first builds the bar, so later calls keep the
     * existing delegate. Every navigation action in the delegate is forwarded to the presenter.
     */
    private void setupSearchNav() {
        if (!searchNavHolder.isResolved()) {
            searchNavHolder.get().setDelegate(new ConversationSearchNav.Delegate() {
                @Override
                public void onJumpToDate(long date) {
                    presenter.jumpToDate(date);
                }

                @Override
                public void onJumpToMessage(long messageId) {
                    presenter.jumpToMessage(messageId);
                }

                @Override
                public void onNextResult() {
                    presenter.nextSearchResult();
                }

                @Override
                public void onPreviousResult() {
                    presenter.previousSearchResult();
                }

                @Override
                public void onCloseSearch() {
                    presenter.closeSearch();
                }
            });
        }
    }

    private SearchView createSearchView() {
        SearchView view = new SearchView(requireActivity());
        view.setSubmitButtonEnabled(false);
        // Restyles the inner text field, which is found through the appcompat id search_src_text,
        // with the app font, no padding and the theme colors.
        EditText text = (EditText) view.findViewById(R.id.search_src_text);
        text.setHint(R.string.action_search);
        text.setTypeface(Fonts.getRegular());
        text.setPadding(0, 0, 0, 0);
        text.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_PRIMARY));
        text.setHintTextColor(ColorUtils.getColor(R.color.grey_500));
        // Keeps a reference to the field so that setSearchLoading and the collapse handler can
        // disable and enable it.
        searchEditText = text;
        return view;
    }

    /**
     * Reports true to the caller once the runtime request grants the contacts permission.
     */
    private static void onContactsPermissionGranted(Consumer<Boolean> consumer) {
        consumer.accept(Boolean.TRUE);
    }

    private void onCancelSendClicked(MessageItem message, DialogInterface dialog, int which) {
        presenter.cancelSending(message);
    }

    private boolean onCallMenuClicked(MenuItem item) {
        presenter.startCall(requireActivity());
        return true;
    }

    private boolean onDetailsMenuClicked(MenuItem item) {
        // When the header is disabled a toast is shown instead of opening details, and the click
        // is still reported as handled.
        if (!headerView.isEnabled()) {
            showToast(R.string.unavailable);
            return true;
        }
        presenter.openDetails();
        return true;
    }

    private boolean onSharedFilesMenuClicked(MenuItem item) {
        presenter.openSharedFiles();
        return true;
    }

    private boolean onShareContactMenuClicked(MenuItem item) {
        presenter.shareMyContact();
        return true;
    }

    private boolean onAddToHomeMenuClicked(MenuItem item) {
        presenter.addToHomeScreen();
        return true;
    }

    private boolean onImportantMessagesMenuClicked(MenuItem item) {
        presenter.openImportantMessages();
        return true;
    }

    private void onBackClicked(View view) {
        goBack();
    }

    private void onHeaderClicked(View view) {
        presenter.onHeaderClicked();
    }

    private void onScrollDownClicked(View view) {
        presenter.scrollToBottom();
    }

    private boolean onScrollDownLongClicked(View view) {
        // The presenter's answer decides whether the long press is consumed.
        return presenter.onScrollDownLongClicked();
    }

    private void onMentionClicked(View view) {
        presenter.jumpToNextMention();
    }

    private void onAudioBannerClicked(MessageItem message) {
        presenter.onAudioBannerClicked(message);
    }

    private static void onLanguageSelected(Consumer<String> consumer, DialogInterface dialog, int which) {
        // which indexes Languages.LANGUAGES, whose order matches the names array built in
        // chooseTranslationLanguage.
        consumer.accept(Languages.LANGUAGES.get(which).code);
        dialog.dismiss();
    }

    private void onCopyTranslationClicked(String text, DialogInterface dialog, int which) {
        showToast(R.string.copied_to_clipboard);
        // Puts the translated text on the clipboard as a plain-text clip labelled "translated",
        // after the toast is shown.
        ClipData data = ClipData.newPlainText("translated", text);
        SystemServices.getClipboardManager().setPrimaryClip(data);
    }

    private void onReplaceInputClicked(String text, DialogInterface dialog, int which) {
        replaceInput(text);
    }

    private static void onCallTypeSelected(Consumer<Boolean> consumer, MenuBottomSheet sheet, Integer item) {
        // Positions 0 and 1 pass a boolean (true for 1) to the consumer and leave the sheet open.
        // Any other position only dismisses the sheet.
        if (item != 0 && item != 1) {
            sheet.dismiss();
        } else {
            consumer.accept(item == 1);
        }
    }

    /**
     * Reload used by the posted path of notifyMessagesChanged, so that it runs on the list's next
     * message-loop turn.
     */
    private void notifyAdapterChanged() {
        messageAdapter.reload();
    }

    private void onCameraPermissionDenied() {
        showToast(R.string.ondjoss_needs_camera_permission_to_record_desc);
    }

    private void updateProgressBanner(boolean show, int progress, int color) {
        // Runs 100 ms after showProgressBanner, so it checks isAdded first. Only a RootActivity
        // host has the status banner.
        if (isAdded()) {
            FragmentActivity activity = requireActivity();
            if (activity instanceof RootActivity) {
                ProgressBanner banner = ((RootActivity) activity).getStatusBar();
                if (show) {
                    if (banner == null) {
                        return;
                    }
                    // -1 means the progress is unknown, so the waiting animation is shown
                    if (progress == -1) {
                        banner.setBallsColor(color);
                        banner.setWaiting(Integer.MAX_VALUE);
                    } else {
                        // A known progress paints the fill with a translucent form of color and
                        // the text with color itself, and animates to the new value.
                        banner.setProgressColor(ColorUtils.withAlpha(color, 40));
                        banner.setProgressTextColor(color);
                        banner.setProgress(progress, true);
                    }
                } else {
                    hideProgressBanner();
                }
            }
        }
    }

    private void onListScale(float scale) {
        // Pinch-scale gestures on the list reach this only after enableScaleGesture has installed
        // it.
        presenter.onListScale(scale);
    }

    private static void onDeleteOptionChecked(SparseBooleanArray array, DialogInterface dialog, int which, boolean checked) {
        // Keys are row indexes in the order that showDeleteDialog added its labels, so each toggle
        // overwrites that row's value in the array later handed to the consumer.
        array.put(which, checked);
    }

    private static void onDeleteConfirmed(Consumer<SparseBooleanArray> consumer, SparseBooleanArray array, DialogInterface dialog, int which) {
        // Passes the same array that the checkbox callback has been updating, including the
        // initial values of rows that were never touched.
        consumer.accept(array);
    }

    private static void onMagicDialogClose(InfoDialog dialog, View view) {
        dialog.dismiss();
    }

    private void saveScrollPosition() {
        // The layout is reversed, so the last visible position is the row nearest the top of the
        // screen. Its bottom pixel is saved with its position so that the presenter can restore
        // the scroll.
        int position = layoutManager.findLastVisibleItemPosition();
        RecyclerView.ViewHolder holder = messageList.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            presenter.saveScrollPosition(position, holder.itemView.getBottom());
        } else {
            // When that row has no laid-out holder, both values go to the presenter as -1.
            presenter.saveScrollPosition(-1, -1);
        }
    }

    private void toggleSelection(View view) {
        if (view instanceof MessageView) {
            MessageItem message = ((MessageView) view).getMessage();
            // The view is updated only when the presenter accepts the toggle. The action mode
            // title and menu are then refreshed from the new selection.
            if (presenter.toggleSelection(message)) {
                view.setActivated(presenter.isSelected(message));
                updateActionMode(presenter.getSelected());
            }
        }
    }

    private void setupMessageList() {
        // The third argument reverses the layout, so adapter position 0 sits at the bottom. This
        // is why scrollToBottom and the anchor search count from 0.
        layoutManager = new LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, true) {
            @Override
            public void smoothScrollToPosition(RecyclerView view, RecyclerView.State state, int position) {
                // Smooth scrolls always use a plain LinearSmoothScroller aimed at the requested
                // position.
                RecyclerView.SmoothScroller scroller = new androidx.recyclerview.widget.LinearSmoothScroller(view.getContext());
                scroller.setTargetPosition(position);
                startSmoothScroll(scroller);
            }

            @Override
            public boolean supportsPredictiveItemAnimations() {
                // Predictive item animations are switched off, matching the null item animator set
                // below.
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        messageList.setNestedScrollingEnabled(false);
        messageList.setInstantClick(true);
        messageList.setDisableHighlightState(true);
        messageList.setTag(Integer.valueOf(1));
        messageList.setVerticalScrollBarEnabled(true);
        // With clipping to padding off, rows draw through the 8dp bottom padding that
        // ConversationLayout gives the list.
        messageList.setClipToPadding(false);
        messageList.setScrollBarStyle(33554432);
        messageList.setLayoutManager(layoutManager);
        // With no item animator and no layout animation, inserts, removals and changes appear at
        // once.
        messageList.setItemAnimator(null);
        messageList.setLayoutAnimation(null);
        messageList.setOnItemClickListener(clickListener);
        messageList.setOnItemLongClickListener(longClickListener);
        // The adapter shares the presenter, so it reads the same message list that markVisibleRead
        // and getScrollAnchor index into.
        messageList.setAdapter(messageAdapter = new MessageListAdapter(requireActivity(), presenter));
        // Attaches swipe handling, driven by SwipeReplyCallback and the presenter, to every row of
        // the list.
        new ItemTouchHelper(new SwipeReplyCallback(presenter)).attachToRecyclerView(messageList);
        messageList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // One animator per listener, so show and hide requests for the date header share a
            // single pending-hide flag.
            private final DateHeaderAnimator dateAnimator = new DateHeaderAnimator(dateHeader, ConversationFragment.this.requireActivity());

            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                // The presenter is null when onCreate found no arguments.
                if (presenter == null) {
                    return;
                }
                presenter.onScrollStateChanged(newState);
                // Entering state 1 while the list can still scroll upward shows the date header,
                // and state 0 schedules its hide. Other states leave the header alone.
                if (newState == 1 && view.canScrollVertically(-1)) {
                    dateAnimator.show();
                } else if (newState == 0) {
                    dateAnimator.scheduleHide();
                }
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Redraws on every scroll step, even before the presenter check.
                messageList.invalidate();
                if (presenter == null) {
                    return;
                }
                presenter.onScrolled(dx, dy);
                // Each scroll step reports reads. Passing true makes markVisibleRead post the
                // presenter callbacks through the UI-thread runner instead of calling them inline.
                markVisibleRead(true);
            }
        });
    }

    @Override
    public void openPrivateChat(MessageItem message, int userId) {
        Bundle bundle = new Bundle();
        bundle.putInt("recipient_id", userId);
        // The Bundle carries only the user id, so the message travels through the static
        // PendingMessage holder.
        PendingMessage.setMessage(message);
        openFragmentWithArgs(new ConversationFragment(), bundle);
    }

    /**
     * Finds the row that should stay in place when messages are added or reloaded, and reports
     * (message id, bottom offset) to the consumer. It reports (0, 0) when the list sits at the
     * bottom, when the row is not laid out, when the nearest real message below is incoming and
     * unread, or when the row's id is not positive.
     */
    @Override
    public void getScrollAnchor(List<MessageItem> messages, BiConsumer<Long, Integer> consumer) {
        LinearLayoutManager manager = this.layoutManager;
        int offset = 0;
        long anchorId = 0L;
        if (manager != null) {
            int first = manager.findFirstVisibleItemPosition();
            // Position 0 visible means the bottom of the chat is on screen, so no anchor is kept.
            if (first != 0) {
                RecyclerView.ViewHolder holder = messageList.findViewHolderForAdapterPosition(first);
                if (holder != null) {
                    View itemView = holder.itemView;
                    long id;
                    if (itemView instanceof MessageView) {
                        id = ((MessageView) itemView).getMessage().getId();
                    } else if (!(itemView instanceof ServiceMessageView)) {
                        id = 0L;
                    } else {
                        id = ((ServiceMessageView) itemView).getMessage().getId();
                    }
                    // A row without a message id, such as a date or header row, is replaced by the
                    // next row up, first + 1, because the layout is reversed.
                    if (id == 0L) {
                        holder = messageList.findViewHolderForAdapterPosition(first + 1);
                    }
                    // The anchor is only kept when the nearest real message below is not an unread incoming one
                    boolean unreadBelow = true;
                    // Walks downward from the row below the anchor, toward position 0. Row numbers
                    // are turned into indexes in messages by subtracting the adapter's messages
                    // start.
                    int row = first - 1;
                    while (true) {
                        int start = messageAdapter.getMessagesStart();
                        if (row >= start) {
                            int index = row - start;
                            if (index < 0 || index >= messages.size()) {
                                // Rows past the end of messages are skipped one at a time.
                                row--;
                                continue;
                            }
                            MessageItem message = messages.get(index);
                            // Messages with id 0 are skipped, so the test lands on the nearest
                            // message that has an id.
                            if (message.getId() == 0L) {
                                row--;
                                continue;
                            }
                            if (!message.isOutgoing() && message.isUnread()) {
                                break;
                            }
                        }
                        unreadBelow = false;
                        break;
                    }
                    if (holder != null && !unreadBelow) {
                        View anchorView = holder.itemView;
                        long anchor;
                        if (anchorView instanceof MessageView) {
                            anchor = ((MessageView) anchorView).getMessage().getId();
                        } else if (!(anchorView instanceof ServiceMessageView)) {
                            anchor = 0L;
                        } else {
                            anchor = ((ServiceMessageView) anchorView).getMessage().getId();
                        }
                        // Only positive ids can serve as an anchor.
                        if (anchor > 0L) {
                            // The offset is the row's bottom minus the list height, which is zero
                            // or negative while the row is on screen. For example, a bottom of 900
                            // in a list 1600 high gives -700.
                            offset = holder.itemView.getBottom() - messageList.getMeasuredHeight();
                            anchorId = anchor;
                        }
                    }
                }
            }
        }
        consumer.accept(anchorId, offset);
    }

    @Override
    public void hideProgressOverlay() {
        progressOverlay.setVisibility(View.GONE);
    }

    @Override
    public void updateActivatedState(MessageItem message, View view) {
        // Rebinds the highlighted state of a recycled row from the presenter's selection.
        view.setActivated(presenter.isSelected(message));
    }

    @Override
    public void showInputNotice(String text, Runnable action) {
        // Text replaces the input and action rows with a notice that runs action. null restores
        // both rows and hides the notice.
        if (text != null) {
            inputPanel.inputContainer.setVisibility(View.GONE);
            inputPanel.actionsContainer.setVisibility(View.GONE);
            inputPanel.showNotice(text, action);
        } else {
            inputPanel.inputContainer.setVisibility(View.VISIBLE);
            inputPanel.actionsContainer.setVisibility(View.VISIBLE);
            inputPanel.hideNotice();
        }
    }

    @Override
    public void showFeedbackDialog(String text, int first, int second) {
        // Shows text in a feedback dialog.
        FeedbackDialog dialog = new FeedbackDialog(requireActivity(), true);
        dialog.setMessage(text);
        dialog.show();
    }

    @Override
    public void openMediaViewer(List<MessageItem> messages, int index, MessageView view, int position) {
        // The viewer needs the activity before openAt. photoTransitionListener lets it work with
        // the bubble of each message it shows.
        MediaViewer.getInstance().setParentActivity(requireActivity());
        MediaViewer.getInstance().openAt(messages, index, presenter.getChatId(), photoTransitionListener, null);
    }

    @Override
    public void setScrollDownBadgeText(String text) {
        scrollDownBadge.setText(text);
    }

    @Override
    public void showTranslation(String text, String title, boolean canReplace) {
        AlertDialog.Builder builder = DialogBuilder.create(requireActivity());
        builder.setTitle(title);
        builder.setMessage(text);
        // Copy copies without closing through its own code, Close dismisses, and Replace input is
        // added only when canReplace is true.
        builder.setNeutralButton(R.string.copy, (dialog, which) -> onCopyTranslationClicked(text, dialog, which));
        builder.setNegativeButton(R.string.close, null);
        if (canReplace) {
            builder.setPositiveButton(R.string.replace_input, (dialog, which) -> onReplaceInputClicked(text, dialog, which));
        }
        Dialog dialog = builder.create();
        // Touches outside the dialog do not close it, so it is left through its buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Video calls also ask for the camera on top of audio recording and phone state. The runnable
     * runs only after a grant.
     */
    @Override
    public void requestCallPermissions(boolean video, Runnable runnable) {
        (video ? RuntimePermissions.with(this).rationale(getString(R.string.requires_call_permissions))
                .permissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA",
                "android.permission.READ_PHONE_STATE")
                : RuntimePermissions.with(this).rationale(getString(R.string.requires_call_permissions))
                .permissions("android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE"))
                .onGranted(runnable).request();
    }

    @Override
    public void invalidateMenu() {
        // The menu lives on toolbar3, not on the activity's options menu, so it is rebuilt by
        // hand. Clearing first keeps onCreateOptionsMenu from adding duplicate items.
        toolbar3.getMenu().clear();
        onCreateOptionsMenu(toolbar3.getMenu(), new MenuInflater(requireActivity()));
    }

    @Override
    public void openMediaFile(String path, boolean isVideo, long messageId, int index, String title, ListCallback callback) {
        presenter.openMediaFile(path, isVideo, messageId, index, title, callback);
    }

    @Override
    public void scrollToPositionAnimated(int position, int offset, boolean animated) {
        // The animated path ignores offset and scrolls smoothly to the position. The direct path
        // lands the row at the given offset.
        if (animated) messageList.smoothScrollToPosition(position); else layoutManager.scrollToPositionWithOffset(position, offset);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments the fragment closes and the presenter stays null, and onViewCreated
        // checks for that.
        if (arguments == null) {
            close();
            return;
        }
        presenter = new ChatPresenter<>(this, arguments);
    }

    @Override
    public boolean isInputLocked() {
        return presenter.isInputLocked();
    }

    @Override
    public int getListPaddingTop() {
        return messageList.getPaddingTop();
    }

    @Override
    public void hideProgressBanner() {
        // Does nothing until a show has been requested. It then hides the RootActivity status
        // banner if there is one.
        if (progressBannerShown) {
            FragmentActivity activity = requireActivity();
            if (activity instanceof RootActivity) {
                RootActivity rootActivity = (RootActivity) activity;
                ProgressBanner banner = rootActivity.getStatusBar();
                if (banner != null) banner.hide();
            }
        }
    }

    @Override
    public void requestStoragePermission(Runnable runnable) {
        // SDK 23 to 29 asks for the storage permission with a rationale and runs the runnable only
        // on a grant. Other versions ask without a rationale and register the runnable through
        // onFinish.
        int sdk = Build.VERSION.SDK_INT;
        (sdk >= 23 && sdk <= 29
                ? RuntimePermissions.with(this).permissions("android.permission.WRITE_EXTERNAL_STORAGE")
                .rationale(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio))
                .onGranted(runnable)
                : RuntimePermissions.with(this).permissions("android.permission.WRITE_EXTERNAL_STORAGE").onFinish(runnable))
                .request();
    }

    @Override
    public void notifyRowChanged(int position) {
        messageAdapter.notifyRowChanged(position);
    }

    @Override
    public void onMentionSelected(String username) {
        presenter.insertMention(username);
    }

    @Override
    public void onMentionSelected(int mentionId) {
        // Resolves the id through ChatManager and inserts that user's pseudo as a username
        // mention. An unknown id inserts nothing.
        User user = ChatManager.getInstance().getUser(mentionId);
        if (user != null) {
            onMentionSelected(user.pseudo);
        }
    }

    /** Explains @magic with the names of the members offered last. */
    @Override
    public void onHelpRequested() {
        // Users that cannot be resolved or that have no pseudo are skipped. If none remain, no
        // dialog is shown.
        List<String> names = new ArrayList<>();
        for (Integer id : lastMentionIds) {
            User user = ChatManager.getInstance().getUser(id);
            if (user != null && user.pseudo != null) {
                names.add(user.pseudo);
            }
        }
        if (!names.isEmpty()) {
            showMagicMention(names);
        }
    }

    @Override
    public boolean isDarkMode() {
        return !presenter.isLightTheme();
    }

    @Override
    public boolean canShowTooltip() {
        // Tooltips are allowed only while the fragment is resumed.
        return isResumed();
    }

    @Override
    public void requestCameraPermission(Runnable runnable) {
        RuntimePermissions.with(this).permissions("android.permission.CAMERA")
                .rationale(getString(R.string.denieded_allow_app_camera_access_desc))
                .onGranted(runnable)
                .onDenied(this::onCameraPermissionDenied)
                .request();
    }

    @Override
    public void onCameraUnavailable() {
        // Shows the unavailable toast, collapses the attachment drawer and resets the composer's
        // attachment icon.
        showToast(R.string.quick_camera_unavailable);
        attachmentDrawer.collapse(false);
        inputPanel.attachmentIcon.reset();
    }

    @Override
    public void refreshVoiceMessages(long id) {
        // Every attached voice message refreshes its playback state, whatever its id.
        for (int i = 0; i < messageList.getChildCount(); i++) {
            View child = messageList.getChildAt(i);
            if (child instanceof MessageView) {
                MessageView messageView = (MessageView) child;
                if (messageView.getMessage().isVoice()) {
                    messageView.updatePlayback();
                }
            }
        }
    }

    @Override
    public int getListHeight() {
        return messageList.getHeight();
    }

    @Override
    public int getTopRow() {
        return messageAdapter.getTopRow();
    }

    /**
     * Builds, in this order: call (only when presenter.canCall), details, search as a collapsible
     * action view, shared files, share my contact (only when presenter.canShare), add to home
     * screen and important messages. invalidateMenu runs it again after clearing the menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (presenter.canCall()) {
            MenuItem item = menu.add(R.string.call);
            item.setIcon(R.drawable.outline_call_black_24);
            // mutate gives this item its own icon state, so tinting it does not tint other users
            // of the same drawable.
            item.getIcon().mutate().setColorFilter(ThemeColors.getColor(ThemeColors.ACTION_ICON), PorterDuff.Mode.SRC_IN);
            item.setShowAsAction(2);
            item.setOnMenuItemClickListener(this::onCallMenuClicked);
        }
        menu.add(R.string.details).setOnMenuItemClickListener(this::onDetailsMenuClicked).setShowAsAction(0);
        searchMenuItem = menu.add(R.string.action_search);
        SearchView searchView = createSearchView();
        // Sets a 10dp left margin and no right margin on the search edit frame, and clears the
        // plate background, so the field blends into the toolbar.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ((LinearLayout) searchView.findViewById(R.id.search_edit_frame))
                .getLayoutParams();
        layoutParams.leftMargin = Utils.dp(10.0F);
        layoutParams.rightMargin = 0;
        searchView.findViewById(R.id.search_plate).setBackgroundColor(0);
        searchMenuItem.setActionView(searchView);
        searchMenuItem.setShowAsAction(8);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            private void focusSearchView(SearchView view) {
                KeyboardUtils.showKeyboard(view);
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchView.setOnQueryTextListener(null);
                if (searchNavHolder.isResolved()) {
                    searchNavHolder.get().close();
                }
                inputPanel.setVisibility(View.VISIBLE);
                presenter.setSearchQuery(null);
                if (searchEditText != null) {
                    searchEditText.setEnabled(true);
                }
                invalidateMenu();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Search is only offered when the list has rows
                boolean expand = messageAdapter.getItemCount() > 0;
                // When the list is empty, expansion is refused. Otherwise the input panel is
                // hidden, the search bar is built and opened, and every other menu item is hidden
                // while searching.
                if (expand) {
                    searchView.setOnQueryTextListener(searchQueryListener);
                    inputPanel.setVisibility(View.GONE);
                    setupSearchNav();
                    searchNavHolder.get().open();
                    for (int i = 0; i < menu.size(); i++) {
                        if (!menu.getItem(i).equals(searchMenuItem)) {
                            menu.getItem(i).setVisible(false);
                        }
                    }
                    // The keyboard is requested on a later UI-thread run, once the action view has
                    // been expanded.
                    Utils.runOnUiThread(() -> focusSearchView(searchView));
                }
                return expand;
            }
        });
        // Orders 99 to 101 place these three items after the items added without an order,
        // including important messages, which is added later.
        menu.add(0, 99, 99, R.string.shared_files).setOnMenuItemClickListener(this::onSharedFilesMenuClicked)
                .setShowAsAction(0);
        if (presenter.canShare()) {
            menu.add(0, 100, 100, R.string.share_my_contact)
                    .setOnMenuItemClickListener(this::onShareContactMenuClicked).setShowAsAction(0);
        }
        menu.add(0, 101, 101, R.string.add_to_home_screen)
                .setOnMenuItemClickListener(this::onAddToHomeMenuClicked).setShowAsAction(0);
        MenuItem importantItem = menu.add(R.string.important_messages);
        importantItem.setShowAsAction(0);
        importantItem.setOnMenuItemClickListener(this::onImportantMessagesMenuClicked);
        // The header sits inside toolbar3, so its parent's overflow icon gets the same action icon
        // tint as the call icon.
        ViewParent parent = headerView.getParent();
        if (parent instanceof Toolbar) {
            Drawable overflowIcon = ((Toolbar) parent).getOverflowIcon();
            if (overflowIcon != null) {
                overflowIcon.mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.ACTION_ICON), PorterDuff.Mode.SRC_IN));
            }
        }
    }

    @Override
    public long getChatId() {
        return presenter.getChatId();
    }

    @Override
    public void openFavorites(long chatId) {
        Bundle bundle = new Bundle();
        // The chat id goes under the extra key that FavoritesFragment reads.
        bundle.putLong("favorite_activity.extra_chat_id", chatId);
        openFragmentWithArgs(new FavoritesFragment(), bundle);
    }

    @Override
    public void addMessage(MessageItem message) {
        messageAdapter.addMessage(message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ChatRootView holds three children: the full-size conversation layout, an app bar sized
        // to its content, and the overlay action bar of action-bar height placed above both.
        rootView3 = new ChatRootView(requireActivity());
        // After every layout pass it reports reads, so rows that appear without any scrolling,
        // such as after a resize or the first layout, are still marked read.
        layoutRoot = new ConversationLayout(requireActivity()) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                markVisibleRead(true);
            }
        };
        rootView3.addView(layoutRoot, LayoutParamsFactory.createFrame(-1, -1));
        appBarLayout3 = new AppBarLayout(rootView3.getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Touches go to the action mode bar while it is shown
                if (overlayToolbar.getAlpha() != 0.0F) {
                    return false;
                }
                return super.dispatchTouchEvent(event);
            }
        };
        rootView3.addView(appBarLayout3, LayoutParamsFactory.createFrame(-1, -2));
        overlayToolbar = new MenuBarView(rootView3.getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (overlayToolbar.getAlpha() != 1.0F) {
                    return false;
                }
                return super.dispatchTouchEvent(event);
            }
        };
        // The overlay starts at alpha 0, so the app bar receives touches until an action mode
        // shows it.
        overlayToolbar.setAlpha(0.0F);
        overlayToolbar.setPopupTheme(presenter.isLightTheme() ? R.style.ThemeOverlay_AppCompat_Light
                : R.style.ThemeOverlay_AppCompat_Dark);
        rootView3.addView(overlayToolbar, LayoutParamsFactory.createFrame(-1, KeyboardUtils.getActionBarSize(rootView3.getContext())));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The highest possible elevation draws the overlay above its elevated siblings.
            overlayToolbar.setElevation(Float.MAX_VALUE);
        }
        Toolbar toolbar = new Toolbar(appBarLayout3.getContext());
        toolbar3 = toolbar;
        appBarLayout3.addView(toolbar, LayoutParamsFactory.createLinear(-1, KeyboardUtils.getActionBarSize(toolbar.getContext())));
        headerView = new HeaderRowView(requireActivity());
        headerView.setOnBackClickListener(this::onBackClicked);
        headerView.setOnClickListener(this::onHeaderClicked);
        toolbar3.addView(headerView);
        toolbar3.setContentInsetsAbsolute(0, 0);
        toolbar3.setPopupTheme(!presenter.isLightTheme() ? R.style.ThemeOverlay_AppCompat_Dark
                : R.style.ThemeOverlay_AppCompat_Light);
        // From here the fields only alias the child views that ConversationLayout created, so they
        // share the same instances.
        audioBanner = layoutRoot.audioBanner;
        keyboardLayout = layoutRoot;
        inputPanel = layoutRoot.inputPanel;
        // The factories run on the first get(), so the search bar and the mention container are
        // only added to the tree when needed.
        searchNavHolder = new LazyView<>(layoutRoot.searchNavFactory);
        attachmentDrawer = layoutRoot.attachmentDrawer;
        messageList = layoutRoot.messageList;
        dateHeader = layoutRoot.dateView;
        // createFloatingButton adds the ImageButton before the badge, so child 0 is the button.
        scrollDownButton = (ImageButton) (scrollDownFrame = layoutRoot.scrollDownFrame).getChildAt(0);
        scrollDownBadge = layoutRoot.scrollDownBadge;
        mentionButton = (ImageButton) (mentionFrame = layoutRoot.mentionFrame).getChildAt(0);
        mentionBadge = layoutRoot.mentionBadge;
        mentionSuggestionHolder = new LazyView<>(layoutRoot.mentionContainerFactory);
        progressOverlay = layoutRoot.progressBar;
        return rootView3;
    }

    @Override
    public void setMentionBadgeText(String text) {
        mentionBadge.setText(text);
    }

    @Override
    public void setSecureWindow(boolean secure) {
        // true adds a window flag to the host activity's window and false clears the same flag.
        if (secure) {
            requireActivity().getWindow().addFlags(8192);
        } else {
            requireActivity().getWindow().clearFlags(8192);
        }
    }

    @Override
    public void onDestroy() {
        // The input panel is released even when the presenter is null, then the presenter is
        // detached before the base teardown.
        inputPanel.release();
        if (presenter != null) presenter.detach();
        super.onDestroy();
    }

    @Override
    public void openFile(MessageItem message, File file) {
        FileIntents.openFile(requireActivity(), message, file);
    }

    @Override
    public void showChatDialog(long id, String text) {
        ChatDialog.show(requireActivity(), null, text, id);
    }

    @Override
    protected void openFragment(Fragment fragment) {
        // Hides the keyboard before any navigation away from the chat. openFragmentWithArgs does
        // the same.
        hideKeyboard();
        super.openFragment(fragment);
    }

    /**
     * Shares one file through the system chooser. Any non-empty text goes along with it, plus its
     * formatting entities serialized under od_fmt when entities are given.
     */
    @Override
    public void shareFile(File file, String text, String mimeType, ArrayList<Variant> entities) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType(mimeType);
        Uri uri = null;
        boolean resolved = false;
        // From Android N, the file is wrapped in a provider URI with flag 1 added. If that throws,
        // or on older versions, the raw file URI is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                uri = FileUris.getFileUri(file);
                intent.addFlags(1);
                resolved = true;
            } catch (Exception e) {
                // falls back to a file URI below
            }
        }
        if (!resolved) {
            uri = Uri.fromFile(file);
        }
        intent.putExtra("android.intent.extra.STREAM", uri);
        if (!Utils.isEmpty(text)) {
            intent.putExtra("android.intent.extra.TEXT", text);
            if (entities != null) {
                // The byte layout is the entity count as an int, followed by each entity's own
                // serialization in list order.
                BinaryWriter writer = new BinaryWriter();
                writer.writeInt(entities.size());
                for (Variant entity : entities) {
                    entity.writeTo(writer);
                }
                intent.putExtra("od_fmt", writer.toByteArray());
                writer.release();
            } else {
                intent.removeExtra("od_fmt");
            }
        }
        try {
            // When no app can handle the chooser, the error is logged and a toast is shown.
            startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
        } catch (ActivityNotFoundException e) {
            AppLog.logError(e);
            showToast(R.string.no_app_found_for_that);
        }
    }

    @Override
    public void clearActivatedViews() {
        for (int i = 0; i < messageList.getChildCount(); i++) {
            // Clears the highlighted state on every attached row without asking the presenter.
            messageList.getChildAt(i).setActivated(false);
        }
    }

    @Override
    public void setReplyMessage(MessageItem message, User user) {
        // A null message only hides the reply bar.
        if (message == null) {
            inputPanel.hideReply();
            return;
        }
        // An expanded search hides the input panel, so it is collapsed first to make the reply bar
        // visible.
        MenuItem item = this.searchMenuItem;
        if (item != null && item.isActionViewExpanded()) {
            this.searchMenuItem.collapseActionView();
        }
        inputPanel.showReply(message, user, true);
        inputPanel.editText.requestFocus();
        KeyboardUtils.showKeyboard(inputPanel.editText);
    }

    @Override
    public void openMediaEditor(ArrayList<MediaItem> entries, String title, CharSequence caption, ListCallback callback) {
        // An empty caption falls back to the trimmed composer text, or to null when that is empty
        // too.
        if (Utils.isEmpty(caption)) {
            if (!Utils.isEmpty(inputPanel.editText.getTextTrimmed())) {
                caption = inputPanel.editText.getTextTrimmed().toString();
            } else {
                caption = null;
            }
        }
        // The caption goes on the first entry only, so entries must not be empty.
        entries.get(0).caption = caption;
        // A viewer that is already open is closed first, so the editor opens fresh. It is opened
        // with chat id 0.
        if (MediaViewer.getInstance().isAttached()) {
            MediaViewer.getInstance().close(false, false);
        }
        MediaViewer.getInstance().setParentActivity(requireActivity());
        MediaViewer.getInstance().openAt(entries, 0, 0L, callback, title);
    }

    @Override
    protected void openFragmentWithArgs(Fragment fragment, Bundle args) {
        hideKeyboard();
        super.openFragmentWithArgs(fragment, args);
    }

    @Override
    public boolean isLightTheme() {
        return presenter.isLightTheme();
    }

    @Override
    public int getListChildCount() {
        return messageList.getChildCount();
    }

    @Override
    public void scrollListTo(int position) {
        messageList.smoothScrollToPosition(position);
    }

    @Override
    public void setWebPage(boolean visible, WebPage preview) {
        InputPanel panel = inputPanel;
        // Link preview updates can arrive before the view exists, so a null panel is skipped.
        if (panel != null) {
            panel.setLinkPreview(visible, preview);
        }
    }

    @Override
    public int getMessageAreaHeight() {
        return messageList.getHeight();
    }

    @Override
    public void notifyRowInserted(int position) {
        messageAdapter.notifyRowInserted(position);
    }

    @Override
    public void closeInputPanels() {
        inputPanel.closePanels();
    }

    @Override
    public void notifyRowsInserted(int start, int count) {
        messageAdapter.notifyRowsInserted(start, count);
    }

    @Override
    public void setMentionBadgeVisible(boolean visible) {
        if (visible) {
            // Hiding uses INVISIBLE, so the badge keeps its place in its frame.
            if (mentionBadge.getVisibility() == 0) {
                return;
            }
            mentionBadge.setVisibility(View.VISIBLE);
        } else {
            if (mentionBadge.getVisibility() == 4) {
                return;
            }
            mentionBadge.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showMessagePopup(MessageView view, String first, String second) {
        // MessagePopup.show receives second before first, and the list is passed as the last
        // argument.
        MessagePopup.show(requireContext(), view, second, first, messageList);
    }

    @Override
    public void setSearchDateRange(long from, long to) {
        // Only touches a search bar that has already been built, and checks its visibility first.
        if (searchNavHolder.isResolved() && searchNavHolder.get().getVisibility() == 0) {
            searchNavHolder.get().setDateRange(from, to);
        }
    }

    @Override
    public void setDrawerCaption(String caption) {
        attachmentDrawer.setCaption(caption);
    }

    @Override
    public void cancelEdit() {
        inputPanel.cancelEdit();
    }

    @Override
    public void setSubtitle(String subtitle, int color) {
        HeaderRowView header = headerView;
        if (header != null) {
            header.setSubtitle(subtitle, color);
        }
    }

    @Override
    public void updateMessage(MessageItem message) {
        ViewGroup group = messageList;
        // Rebinds the attached view showing this exact instance and keeps its grouping flags. When
        // no attached view matches, the adapter handles the update. Nothing happens before the
        // list and adapter exist.
        if (group != null && messageAdapter != null) {
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = messageList.getChildAt(i);
                if (child instanceof MessageView) {
                    MessageView messageView = (MessageView) child;
                    if (messageView.getMessage() == message) {
                        messageView.bind(message, messageView.isGroupedTop(), messageView.isGroupedBottom());
                        return;
                    }
                }
            }
            messageAdapter.updateMessage(message);
        }
    }

    /** The dialog id's sign tells a group (chat_id, negated) from a user (recipient_id). */
    @Override
    public void openChatFiles(long chatId) {
        // sheet_choice 1 is passed to the files screen together with the peer key.
        Bundle bundle = new Bundle();
        bundle.putInt("sheet_choice", 1);
        if (chatId < 0L) {
            bundle.putLong("chat_id", -chatId);
        } else {
            // Positive ids are narrowed to int for recipient_id.
            bundle.putInt("recipient_id", (int) chatId);
        }
        openFragmentWithArgs(new ChatFilesFragment(), bundle);
    }

    @Override
    public void openCamera() {
        CameraEvents.open(this);
    }

    @Override
    public void showProgressBanner(boolean show, int color, int progress) {
        if (show) {
            // The flag is set at once, but the banner itself changes 100 ms later in
            // updateProgressBanner, for both show and hide requests.
            progressBannerShown = true;
        }
        Utils.runDelayed(() -> updateProgressBanner(show, progress, color), 100L);
    }

    @Override
    public void resetInput() {
        inputPanel.reset();
    }

    @Override
    public void openAttachmentMenu(long chatId) {
        // Same call as in onViewCreated, with this fragment as both delegate and listener and
        // keyboardLayout as the host.
        inputPanel.openAttachmentMenu(this, keyboardLayout, this);
    }

    @Override
    public void openExtras() {
        openFragment(new ExtrasFragment());
    }

    @Override
    public void scrollToPosition(int position, int offset) {
        layoutManager.scrollToPositionWithOffset(position, offset);
    }

    @Override
    public void openLocation(MessageItem message) {
        // media must be a net.tl.Media, or the cast throws.
        String longitude = String.valueOf(((net.tl.Media) message.message.media).longitude);
        String latitude = String.valueOf(((net.tl.Media) message.message.media).latitude);
        // Latitude and longitude fill both the position and the query. For example, 48.85 and 2.35
        // give geo:48.85,2.35?q=48.85,2.35.
        Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        try {
            // Any exception from starting the map intent is logged and shown as a toast.
            startActivity(intent);
        } catch (Exception e) {
            AppLog.logError(e);
            showToast(R.string.no_app_found_for_that);
        }
    }

    @Override
    public void openChatSettings(long peerId) {
        Bundle bundle = new Bundle();
        // Negative ids are group chats, positive ids are users
        if (peerId < 0L) {
            // A zero peer id puts neither key in the bundle.
            bundle.putLong("chat_id", -peerId);
        } else if (peerId > 0L) {
            bundle.putInt("recipient_id", (int) peerId);
        }
        openFragmentWithArgs(new ChatSettingsFragment(), bundle);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Suspends the input panel and pauses the drawer's camera preview, then saves the draft,
        // each time the fragment leaves the foreground.
        inputPanel.suspend(true);
        attachmentDrawer.onPause();
        saveDraft();
    }

    @Override
    public final void updateAudioBanner() {
        ConversationLayout layout = layoutRoot;
        // Audio state changes can arrive before onCreateView or after teardown, so both the layout
        // and the banner are null-checked.
        if (layout != null && layout.audioBanner != null) {
            layoutRoot.audioBanner.refreshMode();
        }
    }

    @Override
    public void showStickerSet(String name, long id) {
        StickerDetailsFragment.open(requireActivity(), null, name, id);
    }

    @Override
    public void setStatus(CharSequence status, int color) {
        HeaderRowView header = headerView;
        if (header != null) {
            header.setStatus(status, color);
        }
    }

    @Override
    public void onInputFocused() {
        presenter.onInputFocused();
    }

    @Override
    public void showChatOptions(long chatId) {
        ChatOptionsSheet.show(chatId, getChildFragmentManager());
    }

    @Override
    public void scrollToBottom(boolean smooth) {
        // Smooth scrolling is used only within 50 rows of the bottom. For example, a first visible
        // position of 30 scrolls smoothly, while 200 jumps straight to position 0.
        if (smooth && layoutManager.findFirstVisibleItemPosition() < 50) {
            messageList.smoothScrollToPosition(0);
        } else {
            layoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    @Override
    public void openCameraWithMedia(List paths, String caption, List entities) {
        CameraEvents.openWithMedia(this, paths, caption, entities);
    }

    @Override
    public void notifyMessagesChanged(boolean immediate) {
        MessageListAdapter adapter = messageAdapter;
        // Does nothing before the adapter exists. Otherwise it reloads now or posts the reload to
        // the list.
        if (adapter != null) {
            if (immediate) {
                adapter.reload();
            } else {
                messageList.post(this::notifyAdapterChanged);
            }
        }
    }

    @Override
    public void openMessageInfo(MessageItem message) {
        // The message goes through PendingMessage, because ConversationFragment2 gets no arguments
        // here.
        PendingMessage.setMessage(message);
        openFragment(new ConversationFragment2());
    }

    @Override
    public int getLastVisiblePosition() {
        return layoutManager.findLastVisibleItemPosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        attachmentDrawer.onResume();
    }

    @Override
    public void onEmojiButtonClicked() {
        presenter.onEmojiButtonClicked();
    }

    @Override
    public int getRowCount() {
        return messageAdapter.getItemCount();
    }

    @Override
    public void openForwardPicker(boolean needStoryRow) {
        // Opens the share picker in select-only mode, with or without the story row. The result
        // comes back to this fragment under request code 9.
        hideKeyboard();
        Bundle bundle = new Bundle();
        bundle.putBoolean("need_story_row", needStoryRow);
        bundle.putBoolean("only_select", true);
        bundle.putString("android.intent.extra.TITLE", getString(R.string.forward));
        Navigator.openForResult(requireActivity(), ShareSelectFragment.class, bundle, 9, this);
    }

    @Override
    public void onKeyboardButtonClicked(int button) {
        presenter.onKeyboardButtonClicked(button);
    }

    @Override
    public int getTypingRow() {
        // The adapter's header index is the typing row. getLoadMoreRow returns its footer index.
        return messageAdapter.headerIndex;
    }

    @Override
    public void openMessageInChat(long messageId, long peerId) {
        Bundle bundle = new Bundle();
        // Any id that is not positive goes out as a negated chat_id, so 0 becomes chat_id 0. The
        // start_msg_id key asks the new chat to open at that message.
        if (peerId > 0L) {
            bundle.putInt("recipient_id", (int) peerId);
        } else {
            bundle.putLong("chat_id", -peerId);
        }
        bundle.putLong("start_msg_id", messageId);
        openFragmentWithArgs(new ConversationFragment(), bundle);
    }

    @Override
    public boolean isBlocked() {
        return presenter.isBlocked();
    }

    @Override
    public void openProfile(long peerId, boolean fromChat, CallSnapshot info) {
        Bundle bundle = new Bundle();
        // from_chat is only written when true. The call snapshot goes through the static
        // PendingHolder.
        if (fromChat) {
            bundle.putBoolean("from_chat", true);
        }
        if (peerId < 0L) {
            bundle.putLong("chat_id", -peerId);
        } else if (peerId > 0L) {
            bundle.putInt("recipient_id", (int) peerId);
        }
        PendingHolder.setPending(info);
        openFragmentWithArgs(new ChatDetailFragment(), bundle);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the scroll position each time the fragment stops, so the chat can reopen at the
        // same place.
        saveScrollPosition();
    }

    @Override
    public void onMessageLongClick(View view, boolean showPopup) {
        MessageItem message = ((MessageView) view).getMessage();
        // An outgoing message that is still being sent can only be cancelled
        if (message.isOutgoing() && message.getId() < 0L && !message.isFailed()) {
            // A message that is outgoing, still has a negative id and has not failed can only be
            // cancelled, so a one-item dialog replaces selection.
            DialogBuilder.create(requireActivity()).setCancelable(true)
                    .setItems(new CharSequence[]{getString(R.string.cancel_send)},
                    (dialog, which) -> onCancelSendClicked(message, dialog, which)).show();
            return;
        }
        // Without showPopup, the first accepted toggle starts a new action mode on the overlay
        // toolbar and marks the row.
        if (!showPopup) {
            if (presenter.toggleSelection(message)) {
                actionMode = overlayToolbar.startActionMode(actionModeCallback);
                view.setActivated(presenter.isSelected(message));
                updateActionMode(presenter.getSelected());
            }
        } else {
            // With showPopup, a one-item menu with the app name opens at the row. Its gravity
            // differs for outgoing and incoming messages.
            PopupMenu popup = new PopupMenu(requireActivity(), view);
            popup.getMenu().add(R.string.app_name);
            popup.setGravity((message.isOutgoing() ? 8388613 : 8388611) | 0x30);
            popup.show();
        }
    }

    @Override
    public void openSingleMediaEditor(String path, boolean isVideo, String title, int orientation, CharSequence caption, ListCallback callback) {
        // Wraps one path in a single MediaItem and goes through openMediaEditor, which fills the
        // caption.
        MediaItem entry = new MediaItem(0, 0, 0L, path, orientation, isVideo);
        ArrayList<MediaItem> entries = new ArrayList<>();
        entries.add(entry);
        openMediaEditor(entries, title, caption, callback);
    }

    @Override
    public void stopScrolling() {
        // Stops list flinging and closes the input panel popups together.
        messageList.stopScroll();
        inputPanel.hidePopups();
    }

    @Override
    public void showMentionSuggestions(String query, List<Integer> userIds) {
        // Committing a transaction after the state is saved would throw, so suggestions are
        // dropped then.
        if (getChildFragmentManager().isStateSaved()) {
            return;
        }
        // The first call builds the container, commits the picker into it and runs pending
        // transactions right away, so the fragment exists before updateMentions.
        if (this.mentionSuggestionFragment == null) {
            if (!mentionSuggestionHolder.isResolved()) {
                mentionSuggestionHolder.get();
            }
            getChildFragmentManager().beginTransaction().replace(R.id.mention_suggestion_container, this.mentionSuggestionFragment = new MentionPickerFragment(), MentionPickerFragment.TAG).commit();
            getChildFragmentManager().executePendingTransactions();
        }
        MentionPickerFragment fragment = this.mentionSuggestionFragment;
        if (fragment == null) {
            return;
        }
        // Remembers the ids for onHelpRequested before passing them to the picker.
        lastMentionIds = userIds;
        fragment.updateMentions(query, userIds);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No presenter means onCreate already closed the fragment, so no wiring happens.
        if (presenter == null) {
            return;
        }
        appBarLayout3.setBackground(new ColorDrawable(ThemeColors.getColor(ThemeColors.APP_BAR)));
        // The menu is built here rather than through the activity, after the app bar background is
        // set.
        invalidateMenu();
        setupMessageList();
        // Dark themes swap the floating button backgrounds and tint both badge backgrounds with
        // the accent color. badgeColor is assigned inside the first call and reused for the
        // second.
        if (!presenter.isLightTheme()) {
            scrollDownButton.setBackgroundResource(R.drawable.fast_scroll_btn_dark_background);
            mentionButton.setBackgroundResource(R.drawable.fast_scroll_btn_dark_background);
            int badgeColor;
            scrollDownBadge.getBackground().mutate()
                    .setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(badgeColor = ThemeColors.ACCENT), PorterDuff.Mode.SRC_IN));
            mentionBadge.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(badgeColor), PorterDuff.Mode.SRC_IN));
        }
        keyboardLayout.setCustomBackground(ThemeColors.getChatBackground(requireActivity()));
        // With a camera, the drawer listener and the camera button handler are set. Without one,
        // the button is hidden and disabled.
        if (CameraUtils.isCameraAvailable(requireActivity())) {
            attachmentDrawer.setListener(this);
            inputPanel.cameraButton.setOnClickListener(new CameraButtonListener());
        } else {
            inputPanel.cameraButton.setVisibility(View.GONE);
            inputPanel.cameraButton.setEnabled(false);
        }
        scrollDownButton.setOnClickListener(this::onScrollDownClicked);
        scrollDownButton.setOnLongClickListener(this::onScrollDownLongClicked);
        mentionButton.setOnClickListener(this::onMentionClicked);
        inputPanel.openAttachmentMenu(this, keyboardLayout, this);
        // Called once the list, adapter and button listeners exist, so the presenter's first
        // callbacks find them.
        presenter.onViewReady();
        searchQueryListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing of its own. The presenter receives the query on every
                // change instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                presenter.setSearchQuery(query);
                return true;
            }
        };
        audioBanner.setAudioBannerClickConsumer(this::onAudioBannerClicked);
    }

    @Override
    public void openMessageText(String subject, String title, MessageItem message) {
        Bundle bundle = new Bundle();
        bundle.putString("android.intent.extra.SUBJECT", subject);
        bundle.putString("android.intent.extra.TITLE", title);
        // Subject and title go in the bundle. The message itself goes through PendingMessage.
        PendingMessage.setMessage(message);
        openFragmentWithArgs(new MessageDetailFragment(), bundle);
    }

    @Override
    public MessageItem getMessageAt(int index) {
        // index is a child index among attached views, not an adapter position. Rows that are not
        // message views give null.
        View child = messageList.getChildAt(index);
        if (child instanceof MessageView) {
            return ((MessageView) child).getMessage();
        }
        if (child instanceof ServiceMessageView) {
            return ((ServiceMessageView) child).getMessage();
        }
        return null;
    }

    @Override
    public void refreshVisibleMessages() {
        ChatPresenter<ChatView> current = presenter;
        int indexOf;
        int targetRow;
        // A target row is only computed while the user has not interacted, a scroll target exists,
        // the list has been measured and the target is in the presenter's messages.
        if (!current.userInteracted && current.scrollTarget != null && messageList.getMeasuredHeight() != 0
                && (indexOf = presenter.getMessages().indexOf(presenter.scrollTarget)) >= 0) {
            targetRow = messageAdapter.getMessagesStart() + indexOf;
        } else {
            targetRow = -1;
        }
        int childCount = messageList.getChildCount();
        // Rebinds every attached row. Message rows get their highlighted state, blink state and
        // search highlight, and service rows re-set their message.
        for (int i = 0; i < childCount; i++) {
            View child = messageList.getChildAt(i);
            if (child instanceof MessageView) {
                MessageView messageView = (MessageView) child;
                MessageItem message = messageView.getMessage();
                if (presenter.isSelectionMode()) {
                    child.setActivated(presenter.isSelected(message));
                } else {
                    child.setActivated(false);
                }
                messageView.bind(messageView.getMessage(), messageView.isGroupedTop(), messageView.isGroupedBottom());
                messageView.setBlinked(presenter.isHighlighted(message.getId()));
                String highlight;
                if (presenter.isSearchMatch(message.getId())) {
                    highlight = presenter.getSearchQuery();
                    // A search match with an empty query leaves the view's current highlight as it
                    // is.
                    if (Utils.isEmpty(highlight)) {
                        continue;
                    }
                } else {
                    highlight = null;
                }
                messageView.setHighlightedText(highlight);
            } else if (child instanceof ServiceMessageView) {
                ServiceMessageView serviceView = (ServiceMessageView) child;
                serviceView.setMessage(serviceView.getMessage());
            }
        }
        messageList.invalidate();
        if (targetRow != -1) {
            // Puts the target row just under the top. For example, a 1600px list with 24px bottom
            // padding, no top padding and 29dp of 87px gives an offset of 1489.
            int offset = messageList.getMeasuredHeight() - messageList.getPaddingBottom() - messageList.getPaddingTop() - Utils.dp(29.0F);
            layoutManager.scrollToPositionWithOffset(targetRow, offset);
        }
    }

    @Override
    public void setScrollDownBadgeVisible(boolean visible) {
        if (visible) {
            if (scrollDownBadge.getVisibility() == 0) {
                return;
            }
            scrollDownBadge.setVisibility(View.VISIBLE);
        } else {
            if (scrollDownBadge.getVisibility() == 4) {
                return;
            }
            scrollDownBadge.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void invalidateList() {
        messageList.invalidate();
    }

    @Override
    public void setGroupCall(Chat.GroupCall call) {
        layoutRoot.groupCallBar.setCall(call);
        View view = layoutRoot.groupCallBar;
        // The bar's visibility follows whether a call is present, after the bar has been given the
        // call.
        view.setVisibility(call == null ? 8 : 0);
    }

    @Override
    public void chooseCallType(Consumer<Boolean> consumer) {
        // The sheet's items come from menu_chat_call_sheet, and its selection goes through
        // onCallTypeSelected.
        MenuBottomSheet sheet = new MenuBottomSheet(requireActivity(), R.menu.menu_chat_call_sheet);
        sheet.setTitle(getString(R.string.call_dialog_question_prompt));
        sheet.setOnPositionSelected(item -> onCallTypeSelected(consumer, sheet, item));
        sheet.show();
    }

    @Override
    public void onDataReceived(int requestCode, boolean success, Bundle data) {
        super.onDataReceived(requestCode, success, data);
        InputPanel panel = inputPanel;
        // success becomes -1 and failure 0. The input panel handles the result first, and the
        // presenter only gets results the panel did not claim.
        if (!panel.onActivityResult(requestCode, success ? -1 : 0, data)) {
            presenter.onActivityResult(requestCode, !success ? 0 : -1, data);
        }
    }

    @Override
    public void onPhotoCaptured(String path) {
        // The presenter receives the photo first, then the drawer collapses.
        presenter.onPhotoCaptured(path);
        attachmentDrawer.collapse(true);
    }

    @Override
    public void chooseTranslationLanguage(Consumer<String> consumer) {
        // Names are built in Languages.LANGUAGES order, so the dialog's which indexes straight
        // back into that list.
        String[] names = new String[Languages.LANGUAGES.size()];
        for (int i = 0; i < Languages.LANGUAGES.size(); i++) {
            names[i] = Languages.LANGUAGES.get(i).name;
        }
        DialogBuilder.create(requireActivity()).setTitle(R.string.translate_to).setItems(names, (dialog, which) -> onLanguageSelected(consumer, dialog, which))
                .setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    public void enableScaleGesture() {
        messageList.setOnScaleListener(this::onListScale);
    }

    @Override
    public void insertText(String text, int position) {
        inputPanel.editText.insertText(text, position);
    }

    @Override
    public void openGroup(long id) {
        GroupPreviewFragment.openById(requireActivity(), id, true);
    }

    /**
     * message.message.media must be a ContactAttachment, or the cast throws. The contact travels
     * to the next screen as serialized bytes.
     */
    @Override
    public void openContact(MessageItem message) {
        ListPayload contact = (ListPayload) message.message.media;
        // The contact goes to the next screen as bytes under the contact key, and the writer is
        // released after toByteArray.
        BinaryWriter writer = new BinaryWriter();
        contact.writeTo(writer);
        Bundle bundle = new Bundle();
        bundle.putByteArray("contact", writer.toByteArray());
        writer.release();
        openFragmentWithArgs(new ContactInfoFragment(), bundle);
    }

    @Override
    public void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        // The browser application-id extra carries this package's name. A missing handler is only
        // logged as a warning.
        intent.putExtra("com.android.browser.application_id", requireActivity().getPackageName());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("URLSpan", "Activity was not found for intent, " + intent);
        }
    }

    @Override
    public int getRowBottom(int position) {
        View view = layoutManager.findViewByPosition(position);
        if (view == null) {
            // Integer.MIN_VALUE tells the caller the row is not laid out.
            return Integer.MIN_VALUE;
        }
        return view.getBottom();
    }

    /**
     * names must not be empty, because nextInt throws for a bound of 0. One random name fills the
     * first paragraph, and with two or more names a second name fills another.
     */
    @Override
    public void showMagicMention(List<String> names) {
        InfoDialog dialog = new InfoDialog(requireActivity(), true);
        dialog.setTitle("@magic");
        dialog.setHeaderIcon(R.drawable.baseline_auto_awesome_white_48);
        dialog.getCloseButton().setOnClickListener(view -> onMagicDialogClose(dialog, view));
        int index = new Random().nextInt(names.size());
        String name = names.get(index);
        String mention = "@" + name;
        Spannable spannable = new SpannableString(KeyboardUtils.formatText(getString(R.string.magic_mention_desc, name, mention), 2));
        // The last "@magic" in the text is colored; 6 is the length of that token.
        int magicIndex = spannable.toString().lastIndexOf("@magic");
        if (magicIndex >= 0) {
            spannable.setSpan(new ForegroundColorSpan(ThemeColors.getColor(ThemeColors.LINK)), magicIndex, magicIndex + 6, 33);
        }
        int mentionIndex = spannable.toString().indexOf(mention);
        if (mentionIndex >= 0) {
            spannable.setSpan(new ForegroundColorSpan(ThemeColors.getColor(ThemeColors.LINK)), mentionIndex, mention.length() + mentionIndex, 33);
        }
        if (names.size() > 1) {
            // The second name is entry 0, or entry 1 when entry 0 was the random pick. For
            // example, [ann, bob] with pick 0 gives bob, and with pick 1 gives ann.
            String otherName = names.get(index != 0 ? 0 : 1);
            String otherMention = "@" + otherName;
            Spannable second = KeyboardUtils.formatText(getString(R.string.magic_mention_desc2, otherName, otherMention), 0);
            int otherIndex = second.toString().indexOf(otherMention);
            if (otherIndex >= 0) {
                second.setSpan(new ForegroundColorSpan(ThemeColors.getColor(ThemeColors.LINK)), otherIndex, otherMention.length() + otherIndex, 33);
            }
            SpannableStringBuilder builder = new SpannableStringBuilder(spannable);
            builder.append(second);
            spannable = builder;
        }
        dialog.setMessageText(spannable);
        dialog.getMessageView().setGravity(Gravity.START);
        dialog.getMessageView().setLineSpacing(Utils.dp(4.0F), 1.0F);
        dialog.show();
    }

    @Override
    public void openGroupLink(String link) {
        GroupPreviewFragment.openByLink(requireActivity(), link);
    }

    @Override
    public int getLoadMoreRow() {
        return messageAdapter.footerIndex;
    }

    @Override
    public boolean isReadOnly() {
        return presenter.isReadOnly();
    }

    @Override
    public void onMessageClicked(MessageItem message) {
        presenter.onMessageClicked(message);
    }

    /**
     * From Tiramisu, image and video read permissions are asked; earlier versions ask for external
     * storage read. Both show the same rationale and run the runnable on a grant.
     */
    @Override
    public void requestMediaPermission(Runnable runnable) {
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? RuntimePermissions.with(this).permissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
                : RuntimePermissions.with(this).permissions("android.permission.READ_EXTERNAL_STORAGE"))
                .rationale(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio))
                .onGranted(runnable).request();
    }

    @Override
    public void notifyRowsChanged(int start, int count) {
        messageAdapter.notifyRowsChanged(start, count);
    }

    @Override
    public boolean onBackPressed() {
        // Back closes the first thing open, in this order: keyboard panel, voice recording (which
        // sends the preview), selection, expanded search. Only then does it navigate back. It
        // always returns true, so the host never handles back itself.
        if (keyboardLayout.isPanelOpen()) {
            keyboardLayout.closePanel(inputPanel.editText);
        } else if (inputPanel.isRecording()) {
            InputPanel panel = inputPanel;
            panel.sendAudio(panel.getPreviewAudioMessage());
        } else if (presenter.isSelectionMode()) {
            finishActionMode();
        } else if (toolbar3.hasExpandedActionView()) {
            toolbar3.collapseActionView();
        } else {
            Navigator.goBack(this);
        }
        return true;
    }

    @Override
    public int getChildBottom(int index) {
        // index is a child index and must be within the attached children.
        return messageList.getChildAt(index).getBottom();
    }

    @Override
    public Activity getHostActivity() {
        return requireActivity();
    }

    @Override
    public int getBottomRow() {
        return messageAdapter.getBottomRow();
    }

    @Override
    public void showMentionButton(boolean show, boolean animated) {
        // Shows the mention frame, fading it in from 0 over 200 ms when animated. Hiding fades it
        // out and only then sets it INVISIBLE, so the fade stays visible.
        if (show) {
            if (mentionFrame.getVisibility() != 0) {
                mentionFrame.setVisibility(View.VISIBLE);
                if (animated) {
                    mentionFrame.setAlpha(0.0F);
                    ObjectAnimator.ofFloat(mentionFrame, "alpha", 1.0F).setDuration(200L).start();
                }
            }
        } else if (mentionFrame.getVisibility() == 0) {
            View view = mentionFrame;
            if (animated) {
                Animator animator = ObjectAnimator.ofFloat(view, "alpha", 0.0F).setDuration(200L);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        mentionFrame.setVisibility(View.INVISIBLE);
                    }
                });
                animator.start();
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onVideoCaptured(File file, int duration) {
        presenter.onVideoCaptured(file, duration);
        attachmentDrawer.collapse(true);
    }

    @Override
    public boolean isMessageVisible(MessageItem target) {
        // Compares by id rather than by reference, across both message and service rows.
        int childCount = messageList.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = messageList.getChildAt(i);
            if (child instanceof MessageView) {
                MessageItem message = ((MessageView) child).getMessage();
                if (message != null && message.getId() == target.getId()) {
                    return true;
                }
            } else if (child instanceof ServiceMessageView) {
                MessageItem message = ((ServiceMessageView) child).getMessage();
                if (message != null && message.getId() == target.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getFirstCompletelyVisiblePosition() {
        return layoutManager.findFirstCompletelyVisibleItemPosition();
    }

    @Override
    public void onDrawerStateChanged(QuickAttachmentDrawer.State state) {
        // Every state change goes to the presenter as a code. A collapse also tells the keyboard
        // layout to hide the drawer.
        presenter.onDrawerStateChanged(state.getStateCode());
        if (state == QuickAttachmentDrawer.State.COLLAPSED) {
            keyboardLayout.hideDrawer(true);
        }
    }

    @Override
    public void setChatTitle(String title, boolean verified) {
        if (headerView != null) {
            AppLog.log("UPDATING TITLE WITH " + title);
            headerView.setTitle(title, verified);
        }
    }

    @Override
    public void showWidgetPicker() {
        WidgetHelper.pinChatShortcut(this);
    }

    @Override
    public void setSearchLoading(boolean loading) {
        // Acts only on a search bar that is already built, and disables the search field while
        // loading.
        if (searchNavHolder.isResolved()) {
            setupSearchNav();
            searchNavHolder.get().setLoading(loading);
            View searchInput = this.searchEditText;
            if (searchInput != null) {
                searchInput.setEnabled(!loading);
            }
        }
    }

    @Override
    public int getListPaddingBottom() {
        return messageList.getPaddingBottom();
    }

    @Override
    public void showProgressOverlay() {
        progressOverlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void replaceInput(CharSequence text) {
        CharSequence current = inputPanel.editText.getText();
        // An empty composer gets the text with the caret at its end. Otherwise the whole editable
        // range is replaced in place.
        if (Utils.isEmpty(current)) {
            inputPanel.editText.setText(text);
            inputPanel.editText.setSelection(text.length());
        } else {
            inputPanel.editText.getEditableText().replace(0, current.length(), text);
        }
    }

    @Override
    public void openStory(MessageItem message) {
        // The story viewer gets a one-entry uid_list with the sender and the single flag. The
        // message goes through PendingStory.
        ArrayList<Integer> userIds = new ArrayList<>();
        userIds.add(Integer.valueOf(message.message.fromId));
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("uid_list", userIds);
        bundle.putBoolean("single", true);
        PendingStory.setStory(message);
        openFragmentWithArgs(new StoryViewerFragment(), bundle);
    }

    @Override
    public long getDialogId() {
        return presenter.getChatId();
    }

    @Override
    public void onComposerReset() {}

    @Override
    public void requestFilesPermission(Runnable runnable) {
        // Asks for read and write storage together, and registers the runnable through onFinish.
        RuntimePermissions.with(this).permissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                .onFinish(runnable).request();
    }

    @Override
    public void applyChatRights(Chat chat) {
        // A chat the user can write to shows the composer and dims every button the chat forbids
        // to 0.3 alpha. Button 0 follows the sticker right, button 4 follows the poll right, and
        // the other buttons, the emoji bar and the camera follow the media right.
        if (chat.canWrite()) {
            inputPanel.hideNotice();
            inputPanel.actionsContainer.setVisibility(View.VISIBLE);
            inputPanel.inputContainer.setVisibility(View.VISIBLE);
            inputPanel.attachBar.buttons[0].setAlpha(chat.canSendStickers() ? 1.0F : 0.3F);
            inputPanel.attachBar.buttons[1].setAlpha(chat.canSendMedia() ? 1.0F : 0.3F);
            inputPanel.attachBar.buttons[2].setAlpha(chat.canSendMedia() ? 1.0F : 0.3F);
            inputPanel.attachBar.buttons[3].setAlpha(chat.canSendMedia() ? 1.0F : 0.3F);
            inputPanel.attachBar.buttons[4].setAlpha(chat.canSendPolls() ? 1.0F : 0.3F);
            inputPanel.attachBar.buttons[5].setAlpha(chat.canSendMedia() ? 1.0F : 0.3F);
            inputPanel.attachBar.buttons[6].setAlpha(chat.canSendMedia() ? 1.0F : 0.3F);
            inputPanel.emojiBar.button.setAlpha(chat.canSendMedia() ? 1.0F : 0.3F);
            inputPanel.cameraButton.setAlpha(!chat.canSendMedia() ? 0.3F : 1.0F);
        } else {
            inputPanel.inputContainer.setVisibility(View.GONE);
            // When the lowest bit of restrictions is set, the notice says the admins restricted
            // the user; otherwise it says writing is not allowed. For example, 3 picks the first
            // message and 2 the second.
            int text = (chat.restrictions & 1) == 0 ? R.string.writing_messages_is_not_allowed_in_this_group
                    : R.string.the_admins_of_this_group_have_restricted_you_from_writing_here;
            inputPanel.showNotice(getString(text), null);
            inputPanel.actionsContainer.setVisibility(View.GONE);
            // Without write access the input panel is suspended with false, unlike onPause, which
            // passes true.
            inputPanel.suspend(false);
        }
    }

    @Override
    public void notifyRowRemoved(int position) {
        messageAdapter.notifyRowRemoved(position);
    }

    @Override
    public void refreshMessage(long id) {
        // Only the first attached view whose message has this id is refreshed. It copies the send
        // state and attachment path from the presenter's edited message, and it stops at that
        // match even when no edited message exists.
        for (int i = 0; i < messageList.getChildCount(); i++) {
            View child = messageList.getChildAt(i);
            if (child instanceof MessageView) {
                MessageView messageView = (MessageView) child;
                MessageItem message = messageView.getMessage();
                if (message != null && message.getId() == id) {
                    MessageItem updated = presenter.getEditedMessage();
                    if (updated != null) {
                        message.message.sendState = updated.message.sendState;
                        message.message.attachPath = updated.message.attachPath;
                        messageView.refresh();
                    }
                    return;
                }
            }
        }
    }

    @Override
    public int getFirstVisiblePosition() {
        return layoutManager.findFirstVisibleItemPosition();
    }

    @Override
    public void showScrollDownButton(boolean show, boolean animated) {
        // Shows the frame from its hidden state, fading it in over 200 ms when animated. Hiding
        // waits for the fade to end before setting INVISIBLE.
        if (show) {
            if (scrollDownFrame.getVisibility() == 4) {
                scrollDownFrame.setVisibility(View.VISIBLE);
                if (animated) {
                    scrollDownFrame.setAlpha(0.0F);
                    ObjectAnimator.ofFloat(scrollDownFrame, "alpha", 1.0F).setDuration(200L).start();
                }
            }
        } else if (scrollDownFrame.getVisibility() == 0) {
            View view = scrollDownFrame;
            if (animated) {
                Animator animator = ObjectAnimator.ofFloat(view, "alpha", 0.0F).setDuration(200L);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        scrollDownFrame.setVisibility(View.INVISIBLE);
                    }
                });
                animator.start();
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public String getChatTitle() {
        return headerView.getTitle();
    }

    @Override
    public MessageItem getReplyMessage() {
        return inputPanel.getReplyMessage();
    }

    @Override
    public void updateActionMode(LongSparseArray<MessageItem> selected) {
        // Outside an action mode this does nothing. Inside one, the title becomes the selected
        // count and the menu is re-filtered.
        MenuBarView.ActionMode mode = this.actionMode;
        if (mode == null) {
            return;
        }
        mode.setTitle(String.valueOf(selected.size()));
        actionModeCallback.update(selected);
    }

    @Override
    public void reloadMessages() {
        messageAdapter.reload();
    }

    @Override
    public void onInputTextChanged(CharSequence text) {
        presenter.onInputTextChanged(text);
    }

    @Override
    public void setHeaderEnabled(boolean enabled) {
        headerView.setEnabled(enabled);
    }

    @Override
    public void requestContactsPermission(Consumer<Boolean> consumer) {
        // The consumer receives true only when the permission was just granted
        if (RuntimePermissions.hasPermissions(requireActivity(), "android.permission.READ_CONTACTS")) {
            // Already granted yields false, because there was nothing new to grant; the phone book
            // is read unless it already was.
            AppDataStore.getInstance().loadContacts();
            consumer.accept(Boolean.FALSE);
            return;
        }
        // Without the permission, a request with a rationale is made, and only a grant reports
        // true. No denial callback is registered here.
        RuntimePermissions.with(this).permissions("android.permission.READ_CONTACTS").onGranted(() -> onContactsPermissionGranted(consumer))
                .rationale(getString(R.string.permission_contact_sync_desc)).request();
    }

    @Override
    public void finishActionMode() {
        MenuBarView.ActionMode mode = this.actionMode;
        // Finishing the mode leads to onDestroyActionMode, which resets the adapter and clears
        // actionMode.
        if (mode == null) {
            return;
        }
        mode.finish();
    }

    @Override
    public void sendInvites(List<String> phoneNumbers) {
        // Numbers are joined with semicolons. For example, [111, 222] gives smsto:111;222.
        StringBuilder builder = new StringBuilder();
        for (String number : phoneNumbers) {
            if (builder.length() != 0) {
                builder.append(";");
            }
            builder.append(number);
        }
        String text = getString(R.string.invite_text);
        Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:" + builder));
        intent.putExtra("sms_body", text);
        // Starts the SMS chooser for a result with request code 255.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.send)), 255);
    }

    /**
     * Builds the delete confirmation with checkbox rows. The presenter's consumer receives each
     * row's final state keyed by row index, or an empty array when no rows were added.
     */
    @Override
    public void showDeleteDialog(String userName, int count, boolean revokeChecked, boolean hasFile, boolean canRevoke,
            ArrayList<Integer> userIds, boolean isChannel, Consumer<SparseBooleanArray> consumer) {
        AlertDialog.Builder builder = DialogBuilder.create(requireActivity()).setCancelable(true)
                .setTitle(getResources().getQuantityString(R.plurals.delete_message_confirmation_alert, count));
        List<Boolean> checkedValues = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // The revoke row comes first when revoke is checked or allowed and the chat is not a
        // channel. It names the user when a name is given.
        if ((revokeChecked || canRevoke) && !isChannel) {
            checkedValues.add(Boolean.valueOf(revokeChecked));
            labels.add(Utils.isEmpty(userName) ? getString(R.string.delete_for_everyone)
                    : getString(R.string.also_delete_for__, userName));
        }
        if (hasFile) {
            checkedValues.add(Boolean.FALSE);
            labels.add(getString(R.string.delete_file_from_my_phone));
        }
        // One row per user id offers removing that user from the group. Unknown users are labelled
        // "user". For example, revoke, a file and one user give keys 0, 1 and 2.
        if (userIds.size() > 0) {
            for (Integer userId : userIds) {
                checkedValues.add(Boolean.FALSE);
                User user = ChatManager.getInstance().getUser(userId);
                labels.add(getString(R.string.remove_s_from_group, user == null ? "user" : user.getDisplayName()));
            }
        }
        SparseBooleanArray array = new SparseBooleanArray();
        if (checkedValues.size() > 0) {
            boolean[] values = new boolean[checkedValues.size()];
            for (int i = 0; i < checkedValues.size(); i++) {
                // The array and the checked values start out identical, so rows that are never
                // touched still report their initial state.
                array.put(i, values[i] = checkedValues.get(i));
            }
            builder.setMultiChoiceItems(labels.toArray(new String[0]), values, (dialog, which, isChecked) -> onDeleteOptionChecked(array, dialog, which, isChecked));
        }
        builder.setPositiveButton(R.string.delete, (dialog, which) -> onDeleteConfirmed(consumer, array, dialog, which));
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    public void expandCaptions() {
        for (int i = 0; i < messageList.getChildCount(); i++) {
            View child = messageList.getChildAt(i);
            if (child instanceof MessageView) {
                MessageItem message = ((MessageView) child).getMessage();
                // Applies only to attached messages that are not type 0 and not voice, that have
                // text or are type 10, and whose caption is not empty. The flag is set without
                // rebinding the view.
                if (message.getType() != 0 && !message.isVoice() && (message.hasText() || message.getType() == 10)
                        && !Utils.isEmpty(message.message.media.caption)) {
                    message.showFullText = true;
                }
            }
        }
    }

    /**
     * Scans the attached rows once. It sets the date header from the topmost row and collects the
     * highest positive id, the lowest negative id and the newest date among incoming messages that
     * are unread or newer than the chat's last read id. It then marks those messages read in the
     * presenter's list and reports the read to ChatManager.
     */
    @Override
    public void markVisibleRead(boolean post) {
        int childCount = messageList.getChildCount();
        Long lastReadId = ChatManager.getInstance().lastReadIds.get(presenter.getChatId());
        // With no stored last-read id, 0 is used, so every positive id counts as newer.
        if (lastReadId == null) {
            lastReadId = 0L;
        }
        int topBottom = Integer.MAX_VALUE;
        View topView = null;
        long minPendingId = Long.MAX_VALUE;
        long maxId = Long.MIN_VALUE;
        int maxDate = Integer.MIN_VALUE;
        for (int i = 0; i < childCount; i++) {
            View child = messageList.getChildAt(i);
            MessageItem message;
            if (child instanceof MessageView) {
                message = ((MessageView) child).getMessage();
            } else if (child instanceof ServiceMessageView) {
                message = ((ServiceMessageView) child).getMessage();
            } else {
                message = null;
            }
            if (message != null && !message.isOutgoing() && (message.isUnread() || message.getId() > lastReadId)) {
                long id = message.getId();
                // Positive ids raise maxId and negative ids lower minPendingId, so each range
                // covers every unread id that reached the screen.
                if (id > 0L) {
                    maxId = Math.max(maxId, id);
                }
                if (id < 0L) {
                    minPendingId = Math.min(minPendingId, id);
                }
                maxDate = Math.max(maxDate, message.message.date);
            }
            // Keeps the child with the smallest bottom below the top padding, which is the topmost
            // visible row. Only message and service rows become topView.
            if (child.getBottom() > messageList.getPaddingTop()) {
                int bottom = child.getBottom();
                if (bottom < topBottom) {
                    if (!(child instanceof MessageView) && !(child instanceof ServiceMessageView)) {
                        topBottom = bottom;
                    } else {
                        topBottom = bottom;
                        topView = child;
                    }
                }
            }
        }
        if (topView != null) {
            MessageItem message = topView instanceof MessageView ? ((MessageView) topView).getMessage() : ((ServiceMessageView) topView).getMessage();
            // The date header shows the date of that topmost message row.
            dateHeader.setCustomDate(message.message.date);
        }
        ChatPresenter<ChatView> current = presenter;
        // While the presenter is loading, or ChatManager is syncing, only the date header is
        // updated.
        if (!current.loading && !current.loadingNewer && !ChatManager.getInstance().syncing) {
            if (maxId == Long.MIN_VALUE && minPendingId == Long.MAX_VALUE) {
                // Nothing unread is visible: clear the counter only when the list sits at the bottom
                if (presenter.readMarked || layoutManager.findFirstVisibleItemPosition() != 0) {
                    return;
                }
                ChatPresenter<ChatView> target = presenter;
                // Nothing unread is visible and the list is at the bottom, so the counter is
                // cleared and ChatManager marks the chat read up to the presenter's last message.
                target.unreadCount = 0;
                if (post) {
                    Utils.runOnUiThread(target::onUnreadCleared);
                } else {
                    target.onUnreadCleared();
                }
                ChatManager manager = ChatManager.getInstance();
                long chatId = presenter.getChatId();
                ChatPresenter<ChatView> state = presenter;
                manager.markRead(chatId, state.lastMessageId, state.lastMessageDate, false, 0, true);
            } else {
                int readCount = 0;
                // Marks read every incoming unread message with a positive id up to maxId, and
                // every unread pending message from minPendingId up to 0. For example, maxId 120
                // also marks unread 118 and 119.
                for (int i = 0; i < presenter.getMessages().size(); i++) {
                    MessageItem message = (MessageItem) presenter.getMessages().get(i);
                    long id = message.getId();
                    if (maxId != Long.MIN_VALUE && id > 0L && id <= maxId && message.isUnread() && !message.isOutgoing()) {
                        message.markRead();
                        readCount++;
                    }
                    if (minPendingId != Long.MAX_VALUE && id < 0L && id >= minPendingId && message.isUnread()) {
                        message.markRead();
                        readCount++;
                    }
                }
                ChatPresenter<ChatView> target = presenter;
                // The count drops to 0 when the list is at the end and maxId is the last message,
                // or when minPendingId is the last message. Otherwise it drops by readCount,
                // clamped at 0. For example, 5 unread minus 3 read leaves 2.
                if (target.scrolledToEnd && maxId == target.lastMessageId || minPendingId == target.lastMessageId
                        || (target.unreadCount -= readCount) < 0) {
                    target.unreadCount = 0;
                }
                if (post) {
                    Utils.runOnUiThread(target::onMessagesRead);
                } else {
                    target.onMessagesRead();
                }
                ChatManager manager = ChatManager.getInstance();
                long chatId = presenter.getChatId();
                long lastMessageId = presenter.lastMessageId;
                // Reports the highest id, its date and the number just marked. The last argument
                // is true when the read reached the chat's last message.
                manager.markRead(chatId, maxId, maxDate, false, readCount, maxId == lastMessageId || minPendingId == lastMessageId);
            }
            // Once this is set, later calls with nothing unread on screen return early instead of
            // clearing the counter again.
            presenter.readMarked = true;
        }
    }

    @Override
    public void updateSearchNav(int index, int count, int total) {
        // Result counts only reach a search bar that has already been built.
        if (searchNavHolder.isResolved()) {
            searchNavHolder.get().setResults(index, count, total);
        }
    }

    @Override
    public void sendMessage(CharSequence text, boolean silent, boolean scheduled) {
        presenter.sendMessage(text, silent, scheduled);
    }

    @Override
    public void sendCommand(CharSequence text) {
        presenter.sendCommand(text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent passes null extras. As in onDataReceived, the input panel gets the result
        // before the presenter.
        Bundle extras;
        if (data == null) {
            extras = null;
        } else {
            extras = data.getExtras();
        }
        if (!inputPanel.onActivityResult(requestCode, resultCode, extras)) {
            presenter.onActivityResult(requestCode, resultCode, extras);
        }
    }

    /**
     * Fills the overlay action bar's menu when a selection starts, shows or hides its items as the
     * selection changes, and sends taps to the presenter.
     */
    private class ActionModeCallback implements MenuBarView.ToolbarListener {
        private MenuItem deleteItem;
        private MenuItem forwardItem;
        private MenuItem replyItem;
        private MenuItem copyItem;
        private MenuItem favoriteItem;
        private MenuItem shareItem;
        private MenuItem infoItem;
        private MenuItem retryItem;
        private MenuItem replyPrivatelyItem;
        private MenuItem copyToDownloadsItem;
        private MenuItem translateItem;

        @Override
        public boolean onCreateActionMode(MenuBarView.ActionMode mode, Menu menu) {
            (replyItem = menu.add(0, R.id.chat_action_mode_reply, 0,
                    R.string.action_reply)).setIcon(R.drawable.ic_reply_black_24dp);
            // Reply, favorite, delete and share icons are mutated and tinted with color -1, so
            // other users of those drawables keep their own tint.
            Drawable drawable = replyItem.getIcon().mutate();
            drawable.setColorFilter(-1, PorterDuff.Mode.SRC_IN);
            replyItem.setShowAsAction(2);
            (favoriteItem = menu.add(0, R.id.chat_action_mode_fave, 0, R.string.favorite))
                    .setIcon(R.drawable.ic_star_white_24dp);
            favoriteItem.getIcon().mutate().setColorFilter(-1, PorterDuff.Mode.SRC_IN);
            favoriteItem.setShowAsAction(2);
            (copyItem = menu.add(0, R.id.chat_action_mode_copy, 0, R.string.copy))
                    .setIcon(R.drawable.ic_content_copy_white_24dp);
            copyItem.setShowAsAction(1);
            (deleteItem = menu.add(0, R.id.chat_action_mode_delete, 0, R.string.delete))
                    .setIcon(R.drawable.ic_delete_red_400_24dp);
            deleteItem.getIcon().mutate().setColorFilter(-1, PorterDuff.Mode.SRC_IN);
            deleteItem.setShowAsAction(2);
            deleteItem.setEnabled(true);
            (infoItem = menu.add(0, R.id.chat_action_mode_info, 0, R.string.info))
                    .setIcon(R.drawable.ic_info_outline_white_24dp);
            infoItem.setShowAsAction(2);
            (shareItem = menu.add(0, R.id.chat_action_mode_share, 0,
                    R.string.action_share)).setIcon(R.drawable.ic_share_black_24dp);
            shareItem.getIcon().mutate().setColorFilter(-1, PorterDuff.Mode.SRC_IN);
            shareItem.setShowAsAction(1);
            (forwardItem = menu.add(0, R.id.chat_action_mode_forward, 0, R.string.forward))
                    .setIcon(R.drawable.ic_action_forward);
            forwardItem.setShowAsAction(2);
            (retryItem = menu.add(0, R.id.chat_action_mode_retry, 0, R.string.retry))
                    .setIcon(R.drawable.ic_refresh_white_24dp);
            retryItem.setShowAsAction(2);
            // Reply privately is only added in groups, and translate only when the presenter
            // allows translation. Their fields stay null otherwise, which is why update
            // null-checks them.
            if (presenter.isGroup()) {
                (replyPrivatelyItem = menu.add(0, R.id.chat_action_mode_reply_privately, 0,
                        R.string.reply_in_privately)).setShowAsAction(0);
            }
            (copyToDownloadsItem = menu.add(0, R.id.chat_action_mode_copy_to_dl, 0,
                    R.string.copy_to_downloads)).setShowAsAction(0);
            if (presenter.canTranslate()) {
                (translateItem = menu.add(0, R.id.chat_action_mode_translate, 0,
                        R.string.translate)).setShowAsAction(0);
            }
            // Tints the eight action icons with the action mode icon color on dark themes, and
            // with -1 otherwise.
            KeyboardUtils.tintMenuItems(!presenter.isLightTheme() ? ThemeColors.getColor(ThemeColors.ACTION_MODE_ICON) : -1,
                    deleteItem, forwardItem, replyItem, copyItem, favoriteItem, shareItem, infoItem, retryItem);
            // The mode starts after the first message is selected, so the title begins at 1.
            mode.setTitle("1");
            presenter.onActionModeStarted();
            return true;
        }

        @Override
        public boolean onActionItemClicked(MenuItem item) {
            // Each id maps to one presenter action on the selection. Unknown ids return false.
            int itemId = item.getItemId();
            if (itemId == R.id.chat_action_mode_delete) {
                presenter.deleteSelected();
                return true;
            }
            if (itemId == R.id.chat_action_mode_forward) {
                presenter.forwardSelected();
                return true;
            }
            if (itemId == R.id.chat_action_mode_reply) {
                presenter.replyToSelected();
                return true;
            }
            if (itemId == R.id.chat_action_mode_copy) {
                presenter.copySelected();
                return true;
            }
            if (itemId == R.id.chat_action_mode_fave) {
                presenter.toggleFavoriteSelected();
                return true;
            }
            if (itemId == R.id.chat_action_mode_share) {
                presenter.shareSelected();
                return true;
            }
            if (itemId == R.id.chat_action_mode_retry) {
                presenter.retrySelected();
                return true;
            }
            if (itemId == R.id.chat_action_mode_info) {
                presenter.showSelectedInfo();
                return true;
            }
            if (itemId == R.id.chat_action_mode_reply_privately) {
                presenter.replyPrivately();
                return true;
            }
            if (itemId == R.id.chat_action_mode_copy_to_dl) {
                presenter.copySelectedToDownloads();
                return true;
            }
            if (itemId == R.id.chat_action_mode_translate) {
                presenter.translateSelected();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode() {
            // Reloading the adapter clears the row highlights. The presenter is told next, and
            // nulling actionMode makes taps stop toggling selection.
            messageAdapter.reload();
            presenter.onActionModeFinished();
            actionMode = null;
        }

        /**
         * With exactly one message, each item follows that message's own properties. Any other
         * count, including zero, goes through the combined flags below. With zero, allFailed and
         * allStarred stay true.
         */
        void update(LongSparseArray<MessageItem> selected) {
            int count = selected.size();
            if (count == 1) {
                MessageItem message = selected.valueAt(0);
                // Retry is offered only for a failed outgoing message, and info only for a sent
                // outgoing message that is not a service message.
                retryItem.setVisible(message.isOutgoing() && message.isFailed());
                replyItem.setVisible(!message.isService() && message.isSent() && !message.isProtected());
                infoItem.setVisible(message.isOutgoing() && message.isSent() && !message.isService());
                // Share needs a local file. It is shown as an always or an if-room action
                // depending on direction.
                shareItem.setVisible(!Utils.isEmpty(message.getFilePath())).setShowAsAction(message.isOutgoing() ? 1 : 2);
                favoriteItem.setVisible(!message.isService() && message.isSent() && message.getId() > 0L);
                // Copy is visible for type 0, or for a message that has text, is not secret and
                // has a non-empty caption. Messages that are not type 0 get the copy label title
                // and move to the overflow.
                copyItem.setVisible(message.getType() == 0 || message.hasText() && !message.isSecret() && !Utils.isEmpty(message.message.media.caption))
                        .setTitle(message.getType() != 0 ? R.string.copy_label : R.string.copy)
                        .setShowAsAction(message.getType() != 0 ? 0 : 2);
                forwardItem.setVisible(message.getId() > 0L && !message.isSecret() && !message.isService() && message.isSent()
                        && (message.isSentByMe() || !message.isProtected()));
                MenuItem translate = translateItem;
                if (translate != null) {
                    // Translate is offered exactly when copy is.
                    translate.setVisible(copyItem.isVisible());
                }
                if (favoriteItem.isVisible()) {
                    int color = !presenter.isLightTheme() ? ThemeColors.getColor(ThemeColors.ACTION_MODE_ICON) : -1;
                    // The favorite icon shows unstar for starred messages and is re-tinted,
                    // because setIcon replaces the tinted drawable.
                    favoriteItem.setIcon(message.isStarred() ? R.drawable.ic_action_unstar : R.drawable.ic_action_star);
                    KeyboardUtils.tintMenuItems(color, favoriteItem);
                }
                MenuItem replyPrivately = replyPrivatelyItem;
                if (replyPrivately != null) {
                    replyPrivately.setVisible(!message.isOutgoing());
                }
                // Needs a file path, and the message must either be type 14 or have media that is
                // neither a sticker nor a GIF.
                copyToDownloadsItem.setVisible(!(Utils.isEmpty(message.getFilePath())
                        || (!message.hasMedia() || message.isSticker() || message.isGif()) && message.getType() != 14));
            } else {
                // A single pass over the selection. allFailed and allStarred start true and drop
                // at the first counterexample, while the other flags start false and rise at the
                // first match.
                boolean allFailed = true;
                boolean anyPending = false;
                boolean anySecret = false;
                boolean anyService = false;
                boolean anyUnsent = false;
                boolean anyText = false;
                boolean anyFile = false;
                boolean allStarred = true;
                for (int i = 0; i < selected.size(); i++) {
                    MessageItem message = selected.valueAt(i);
                    if (message.isService()) {
                        anyService = true;
                    }
                    if (message.isSecret()) {
                        anySecret = true;
                    }
                    if (!message.isStarred()) {
                        allStarred = false;
                    }
                    if (!Utils.isEmpty(message.getFilePath())) {
                        anyFile = true;
                    }
                    if (message.getType() == 0) {
                        anyText = true;
                    }
                    if (!message.isFailed()) {
                        allFailed = false;
                    }
                    if (!message.isSent()) {
                        anyUnsent = true;
                    }
                    if (message.getId() < 0L) {
                        anyPending = true;
                    }
                }
                // Retry appears only when every selected message failed. Reply, info, share, reply
                // privately, copy to downloads and translate are single-message actions and are
                // hidden.
                retryItem.setVisible(allFailed);
                replyItem.setVisible(false);
                infoItem.setVisible(false);
                shareItem.setVisible(false);
                MenuItem replyPrivately = replyPrivatelyItem;
                if (replyPrivately != null) {
                    replyPrivately.setVisible(false);
                }
                copyToDownloadsItem.setVisible(false);
                MenuItem translate = translateItem;
                if (translate != null) {
                    translate.setVisible(false);
                }
                favoriteItem.setVisible(!anyPending && !anySecret && !anyService && !anyUnsent);
                copyItem.setVisible(!anySecret && !anyFile && anyText && !anyService);
                copyItem.setTitle(R.string.copy);
                copyItem.setShowAsAction(2);
                // Forward also requires presenter.canShare, and is hidden if any message is
                // pending, secret, service or unsent.
                forwardItem.setVisible(!anyPending && !anySecret && !anyService && !anyUnsent && presenter.canShare());
                if (favoriteItem.isVisible()) {
                    MenuItem favorite = favoriteItem;
                    // The star icon is used unless every selected message is starred, in which
                    // case unstar is shown and tinted.
                    if (!allStarred) {
                        favorite.setIcon(R.drawable.ic_action_star);
                    } else {
                        favorite.setIcon(R.drawable.ic_action_unstar);
                        favoriteItem.getIcon().mutate().setColorFilter(-1, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
            // actionMode must be non-null here. The only caller shown, updateActionMode, returns
            // early when it is null.
            actionMode.invalidate();
        }
    }

    /**
     * Builds the chat's view column once at construction and exposes its parts as fields for the
     * fragment. Its system bar color hooks are left empty.
     */
    private static class ConversationLayout extends KeyboardLayout implements SystemBarColorTarget {
        private final QuickAttachmentDrawer attachmentDrawer;
        private final GroupCallBar groupCallBar;
        private final CallBannerView audioBanner;
        private final ODRecyclerView messageList;
        private final ProgressBar progressBar;
        private final CustomDateView dateView;
        private final FrameLayout mentionFrame;
        private final TextView mentionBadge;
        private final FrameLayout scrollDownFrame;
        private final TextView scrollDownBadge;
        private final LazyView.Factory<View> mentionContainerFactory;
        private final InputPanel inputPanel;
        private final LazyView.Factory<ConversationSearchNav> searchNavFactory;

        public ConversationLayout(Context context) {
            super(context);
            // The attachment drawer fills the layout, and one vertical column inside it holds all
            // the chat content.
            attachmentDrawer = new QuickAttachmentDrawer(context);
            addView(attachmentDrawer, LayoutParamsFactory.createLinear(-1, -1));
            LinearLayout layout = new LinearLayout(attachmentDrawer.getContext());
            attachmentDrawer.addView(layout, new ViewGroup.LayoutParams(-1, -1));
            layout.setOrientation(LinearLayout.VERTICAL);
            // Children settle at the bottom of the column.
            layout.setGravity(Gravity.BOTTOM);
            layout.setClipChildren(false);
            layout.setClipToPadding(false);
            // The column is padded by the action bar height, so its content starts below the
            // toolbar that overlays it.
            layout.setPadding(0, KeyboardUtils.getActionBarSize(context), 0, 0);
            // The banner frame stacks the group call bar and the audio banner, each 40dp high and
            // gone until needed.
            FrameLayout bannerFrame = new FrameLayout(layout.getContext());
            layout.addView(bannerFrame, 0, LayoutParamsFactory.createLinear(-1, -2));
            groupCallBar = new GroupCallBar(bannerFrame.getContext());
            bannerFrame.addView(groupCallBar, LayoutParamsFactory.createFrame(-1, Utils.dp(40.0F)));
            groupCallBar.setVisibility(View.GONE);
            audioBanner = new CallBannerView(bannerFrame.getContext());
            bannerFrame.addView(audioBanner, LayoutParamsFactory.createFrame(-1, Utils.dp(40.0F)));
            audioBanner.setVisibility(View.GONE);
            FrameLayout listFrame = new FrameLayout(layout.getContext());
            // Zero height with weight 1 gives the list frame all the height that the banners and
            // input panel leave.
            LinearLayout.LayoutParams params = LayoutParamsFactory.createLinear(-1, 0);
            params.weight = 1.0F;
            layout.addView(listFrame, params);
            messageList = new ODRecyclerView(listFrame.getContext());
            listFrame.addView(messageList, LayoutParamsFactory.createFrame(-1, -1));
            // The 8dp bottom padding keeps the last bubble clear of the divider drawn at the foot
            // of the list frame.
            messageList.setPadding(0, 0, 0, Utils.dp(8.0F));
            messageList.setVerticalScrollBarEnabled(true);
            progressBar = new ProgressBar(listFrame.getContext());
            listFrame.addView(progressBar, LayoutParamsFactory.createFrame(-2, -2, 17));
            progressBar.setVisibility(View.GONE);
            dateView = new CustomDateView(listFrame.getContext());
            listFrame.addView(dateView, LayoutParamsFactory.createFrame(-2, -2, 49));
            dateView.setVisibility(View.GONE);
            View divider = new View(listFrame.getContext());
            listFrame.addView(divider, LayoutParamsFactory.createFrame(-1, Utils.dp(2.0F), 80));
            divider.setBackground(ContextCompat.getDrawable(context,
                    R.drawable.compose_divider_background));
            // The mention and scroll-down buttons share the list frame's corner, with different
            // sizes and margins. The mention frame starts GONE and the scroll-down frame
            // INVISIBLE.
            View[] mentionViews = createFloatingButton(listFrame.getContext(), true);
            mentionFrame = (FrameLayout) mentionViews[0];
            mentionBadge = (TextView) mentionViews[1];
            listFrame.addView(mentionFrame,
                    LayoutParamsFactory.createFrame(Utils.dp(40.0F), Utils.dp(40.0F), 8388693, 0, 0, Utils.dp(22.0F), Utils.dp(72.0F)));
            mentionFrame.setVisibility(View.GONE);
            View[] scrollDownViews = createFloatingButton(listFrame.getContext(), false);
            scrollDownFrame = (FrameLayout) scrollDownViews[0];
            scrollDownBadge = (TextView) scrollDownViews[1];
            listFrame.addView(scrollDownFrame,
                    LayoutParamsFactory.createFrame(Utils.dp(48.0F), Utils.dp(48.0F), 8388693, 0, 0, Utils.dp(14.0F), Utils.dp(14.0F)));
            scrollDownFrame.setVisibility(View.INVISIBLE);
            // Both factories capture the containers, so the mention container fills the list
            // frame, and the search bar, when first built, is appended to the column after the
            // input panel.
            mentionContainerFactory = () -> createMentionContainer(context, listFrame);
            inputPanel = new InputPanel(context);
            layout.addView(inputPanel, LayoutParamsFactory.createLinear(-1, -2));
            searchNavFactory = () -> createSearchNav(context, layout);
        }

        /**
         * Returns {frame, badge}, with the ImageButton as the frame's first child. The mention
         * variant is 30dp and the scroll-down variant 46dp, and both use a white icon tint.
         */
        private View[] createFloatingButton(Context context, boolean forMention) {
            FrameLayout layout = new FrameLayout(context);
            layout.setClipChildren(false);
            layout.setClipToPadding(false);
            ImageButton button = new ImageButton(layout.getContext());
            layout.addView(button,
                    LayoutParamsFactory.createFrame(Utils.dp(forMention ? 30.0F : 46.0F), Utils.dp(!forMention ? 46.0F : 30.0F), 8388693, 0, 0,
                    Utils.dp(1.0F), Utils.dp(1.0F)));
            button.setAlpha(0.9F);
            button.setBackgroundResource(R.drawable.fast_scroll_btn_background);
            ViewCompat.setElevation(button, Utils.dp(1.0F));
            button.setImageResource(forMention ? R.drawable.baseline_alternate_email_black_18
                    : R.drawable.ic_arrow_downward_white_24dp);
            button.setColorFilter(new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_IN));
            TextView badge = new TextView(layout.getContext());
            // A 21dp badge with elevation 2dp sits over the button, which has 1dp, and starts GONE
            // until a count is set.
            layout.addView(badge, LayoutParamsFactory.createFrame(Utils.dp(21.0F), Utils.dp(21.0F)));
            badge.setBackgroundResource(R.drawable.circle_tintable_background);
            ViewCompat.setElevation(badge, Utils.dp(2.0F));
            badge.setGravity(Gravity.CENTER);
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0F);
            badge.setTypeface(Fonts.getMedium());
            badge.setVisibility(View.GONE);
            return new View[]{layout, badge};
        }

        private static View createMentionContainer(Context context, FrameLayout layout) {
            View view = new FrameLayout(context);
            // The id is the target of the fragment transaction in showMentionSuggestions.
            view.setId(R.id.mention_suggestion_container);
            layout.addView(view, LayoutParamsFactory.createFrame(-1, -1));
            return view;
        }

        private static ConversationSearchNav createSearchNav(Context context, LinearLayout layout) {
            ConversationSearchNav nav = (ConversationSearchNav) LayoutInflater.from(context)
                    .inflate(R.layout.conversation_search_layout, layout, false);
            layout.addView(nav, LayoutParamsFactory.createLinear(-1, Utils.dp(48.0F)));
            return nav;
        }

        @Override
        public void setNavigationBarColor(int color) {}

        @Override
        public void setStatusBarColor(int color) {}
    }

    /**
     * Opens or closes the camera drawer from the composer's camera button.
     */
    private class CameraButtonListener implements View.OnClickListener {
        private void openDrawer() {
            // Focus leaves the editor before the drawer opens in its place.
            inputPanel.editText.clearFocus();
            keyboardLayout.openDrawer(inputPanel.editText, attachmentDrawer);
        }

        private void onPermissionDenied() {
            showToast(R.string.ondjoss_needs_camera_permission_to_record_desc);
        }

        @Override
        public void onClick(View view) {
            // Restricted media shows a toast and stops. A closed drawer asks for the camera first
            // and opens only after a grant; an open drawer is hidden.
            if (presenter.isMediaRestricted()) {
                showToast(R.string.the_admins_of_this_group_have_restricted_you_from_sending_files_here);
                return;
            }
            if (!attachmentDrawer.isOpen()) {
                RuntimePermissions.with(ConversationFragment.this).permissions("android.permission.CAMERA")
                        .rationale(getString(R.string.denieded_allow_app_camera_access_desc))
                        .onGranted(this::openDrawer).onDenied(this::onPermissionDenied).request();
            } else {
                keyboardLayout.hideDrawer(false);
            }
        }
    }

    /**
     * Banner for a group call, with a title, a participant count and a join label. A tap anywhere
     * on the bar joins the call it holds.
     */
    private static class GroupCallBar extends FrameLayout {
        private Chat.GroupCall call;
        private final TextView participantsText;

        public GroupCallBar(Context context) {
            super(context);
            setBackgroundColor(ThemeColors.getColor(ThemeColors.BANNER_BACKGROUND));
            TextView titleView = new TextView(context);
            addView(titleView, LayoutParamsFactory.createFrame(-2, -2, 0, Utils.dp(16.0F), Utils.dp(4.0F), 0, 0));
            titleView.setText(R.string.brivovia);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
            titleView.setTypeface(Fonts.getBold());
            titleView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_PRIMARY));
            participantsText = new TextView(context);
            addView(participantsText, LayoutParamsFactory.createFrame(-2, -2, 0, Utils.dp(16.0F), Utils.dp(22.0F), 0, 0));
            participantsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.0F);
            participantsText.setTypeface(Fonts.getRegular());
            participantsText.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_SECONDARY));
            // Shows the plural text for 0 participants until setCall supplies a count.
            participantsText.setText(getResources()
                    .getQuantityString(R.plurals.__participant_s, 0, Integer.valueOf(0)));
            TextView joinButton = new TextView(context);
            addView(joinButton, LayoutParamsFactory.createFrame(-2, -2, 8388629, 0, 0, Utils.dp(16.0F), 0));
            joinButton.setTextColor(-1);
            joinButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0F);
            joinButton.setBackground(ThemeColors.createRoundedDrawable(Utils.dp(16.0F), ThemeColors.getColor(ThemeColors.ACCENT)));
            joinButton.setText(R.string.join);
            joinButton.setPadding(Utils.dp(11.0F), Utils.dp(5.0F), Utils.dp(11.0F), Utils.dp(5.0F));
            joinButton.setTypeface(Fonts.getMedium());
            setClickable(true);
            setFocusable(true);
            setOnClickListener(this::onJoinClicked);
        }

        private void onJoinClicked(View view) {
            // Taps before a call is set do nothing. The hosting context must be a BaseActivity, or
            // the cast throws.
            if (call == null) {
                return;
            }
            VoipCallLauncher.start(ChatManager.getInstance().getChat(call.chatId), (BaseActivity) getContext(),
                    new VoipCallLauncher.CallOptions(false), null);
        }

        /**
         * A null call clears the stored call but leaves the last participant text in place.
         */
        void setCall(Chat.GroupCall call) {
            this.call = call;
            if (call != null) {
                TextView text = participantsText;
                Resources resources = getResources();
                int count = call.info.participantsCount;
                text.setText(resources.getQuantityString(R.plurals.__participant_s, count,
                        Integer.valueOf(count)));
            }
        }
    }

    /**
     * Shows the floating date header while the list is dragged, and hides it 400 ms after
     * scrolling stops, unless dragging resumes first.
     */
    private static class DateHeaderAnimator {
        private boolean hidePending = false;
        private final CustomDateView dateView;
        private final Animation showAnimation;
        private final Animation hideAnimation;

        DateHeaderAnimator(CustomDateView dateView, Context context) {
            this.dateView = dateView;
            showAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_from_top);
            hideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_to_top);
            // Both slide animations are shortened to 100 ms.
            showAnimation.setDuration(100L);
            hideAnimation.setDuration(100L);
        }

        private void hideNow() {
            // Runs from the posted delay and hides only if no show has cleared the pending flag
            // since.
            if (hidePending) {
                hidePending = false;
                ViewAnimations.hideWithAnimation(dateView, hideAnimation, 8);
            }
        }

        void scheduleHide() {
            // Raises the flag and posts the hide check. For example, stopping at 0 ms and dragging
            // again at 200 ms clears the flag, so the check at 400 ms does nothing.
            hidePending = true;
            dateView.postDelayed(this::hideNow, 400L);
        }

        void show() {
            // When a hide is pending, clearing the flag keeps the already visible header without
            // replaying the slide-in.
            if (hidePending) {
                hidePending = false;
            } else {
                ViewAnimations.showWithAnimation(dateView, showAnimation);
            }
        }
    }
}
