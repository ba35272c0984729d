/*
 * Shows stories full screen in a horizontal pager with one page per id from the "uid_list"
 * argument, or shows a single story handed over through PendingStory or restored from saved state.
 * Lifecycle callbacks hide and restore system UI and pause or resume the current
 * StoryShowFragment, which most methods reach through the adapter's getCurrentFragment(). Page
 * fragments call back through StoryShowListener to advance, open menus, reply, mark views and list
 * viewers, and this class opens dialogs and sheets and toggles the current page's controls around
 * them. Touches go through the nested StoryPagerContainer, which splits gestures into taps,
 * vertical drag-to-dismiss, horizontal paging and multi-finger zoom. Closing goes through
 * refresh(), which is guarded so it acts only once.
 */
package com.cyvevo.ondjoss.ui.main.stories.show;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.MenuBottomSheet;
import com.cyvevo.ondjoss.components.NullSafePair;
import com.cyvevo.ondjoss.components.PageChangeAdapter;
import com.cyvevo.ondjoss.components.SwipeDetector;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.widget.ImagePreviewView;

import anim.Interpolators;
import app.base.BackHandler;
import app.base.SystemBarColorTarget;
import app.base.ViewerCallbacks;
import app.base2.AnimatorProvider;
import app.base2.ToolbarFragment;
import app.chat.detail.ChatDetailFragment;
import app.chat.message.MessageItem;
import app.permission.RuntimePermissions;
import app.session.MessageSender;
import app.session.ChatManager;
import app.share.ShareHelper;
import app.stories2.StoryPagerAdapter;
import app.brirovik.StoryViewersSheet;
import app.util.AppLog;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.SystemServices;
import app.util.ThemeColors;
import app.util.Utils;
import app.wire.core.Variant;
import chat.ConversationFragment;
import chat.MessageDetailFragment;
import chat.PendingMessage;
import protocol.Message;
import app.story.StoryEntry;
import app.story.PlainStoryEntry;
import app.story.TimedStoryEntry;
import serialization.BinaryReader;
import zoom.ZoomController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the pages' StoryShowListener, the receiver of viewer picks from StoryViewersSheet, the
 * audio focus listener for its own requests, an EventBus listener, the back handler and the
 * provider of its own enter and exit animators.
 */
public class StoryViewerFragment extends ToolbarFragment implements StoryShowFragment.StoryShowListener, StoryViewersSheet.Listener, AudioManager.OnAudioFocusChangeListener, EventBus.EventListener, BackHandler, AnimatorProvider, ViewerCallbacks {
    /**
     * One pager page per entry, in order; the last index is where advanceToNextPage closes the
     * screen instead of scrolling.
     */
    private ArrayList<Integer> uidList;
    /**
     * Starting page from "uid_idx"; applied only when it lies in 1..size-1, otherwise the pager
     * stays on page 0.
     */
    private int uidIndex;
    /**
     * Passed unchanged to StoryPagerAdapter; -1 when the argument is absent.
     */
    private int initialFmi;
    /**
     * Set only when the "single" argument is present; when non-null it also puts the adapter in
     * single-story mode and makes onSaveInstanceState serialize the story.
     */
    private MessageItem singleStory;
    private StoryPagerAdapter pagerAdapter;
    /**
     * The open story menu or null; kept so selectPage can dismiss it when the page changes and
     * onMenuShown can reach its window.
     */
    private MenuBottomSheet storyMenu;
    private StoryPagerFrame pagerFrame;
    /**
     * Set by the first refresh() call and never cleared in this class, so later close requests are
     * ignored.
     */
    boolean finishing;
    /**
     * Index last passed to selectPage; -1 tells selectPage there is no previous page to update.
     */
    private int previousPage;
    /**
     * Window flags from before this screen took over; valid once savedSystemUiFlagsCaptured is set.
     */
    private int savedSystemUiFlags;
    /**
     * Ensures the original flags are read only once, so the second hideSystemUi call in onResume
     * doesn't store this screen's own fullscreen flags as the originals.
     */
    private boolean savedSystemUiFlagsCaptured;

    public StoryViewerFragment() {
        this.previousPage = -1;
    }

    /**
     * ORs a fixed set of system UI visibility flags onto the saved original value and applies the
     * result to the decor view. Because the base is always the saved value, onPause can undo
     * everything by writing savedSystemUiFlags back. Does nothing when the fragment has no
     * activity.
     */
    private void hideSystemUi() {
        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            View decorView = window.getDecorView();
            // Remember the original flags once so they can be restored on pause
            if (!this.savedSystemUiFlagsCaptured) {
                this.savedSystemUiFlags = decorView.getSystemUiVisibility();
                this.savedSystemUiFlagsCaptured = true;
            }
            int value = this.savedSystemUiFlags | 256 | 1024 | 512 | 4;
            decorView.setSystemUiVisibility(value);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the arguments are read, so it applies even on the paths that close the
        // screen right away.
        hideSystemUi();
        this.uidList = getArguments().getIntegerArrayList("uid_list");
        // With no page list there is nothing to show: close and skip the event registration below.
        if (this.uidList == null) {
            refresh();
            return;
        }
        this.uidIndex = getArguments().getInt("uid_idx", 0);
        this.initialFmi = getArguments().getInt("fmi", -1);
        if (getArguments().containsKey("single")) {
            // A story handed over in memory takes priority over saved state; after the process is
            // recreated only the bytes written by onSaveInstanceState under the same key remain.
            if (PendingStory.hasStory()) {
                this.singleStory = PendingStory.takeStory();
            } else if (savedInstanceState != null) {
                byte[] data = savedInstanceState.getByteArray("ssa:single");
                BinaryReader reader = new BinaryReader(data);
                // Reads the flags header first and then the message body, matching what
                // message.writeTo produced in onSaveInstanceState.
                Message message = Message.read(reader, reader.readFlags(false), false);
                this.singleStory = new MessageItem(message, false, true);
                reader.close();
            }
            // In single mode with neither source available, the screen closes.
            if (this.singleStory == null) {
                refresh();
                return;
            }
        }
        // Reply drafts arrive through this event and fill replyCache.
        EventBus.getInstance().register(this, EventBus.EVENT_REPLY_CACHE);
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().unregister(this, EventBus.EVENT_REPLY_CACHE);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.pagerFrame = new StoryPagerFrame(requireActivity());
        return this.pagerFrame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyNavigationBarColor(0x70000000);
        // Vertical drags report progress to onSwipeProgress, which fades the background, and a
        // completed drag closes the screen through refresh(). isSwipeEnabled returns false so
        // StoryPagerContainer.dispatchTouchEvent keeps processing touches instead of returning
        // early.
        this.pagerFrame.swipeListener = new StoryTouchListener() {
            @Override
            public void onDrag(PointF pointF) {
                StoryViewerFragment.this.onSwipeProgress(pointF);
            }

            @Override
            public boolean isDismissable() {
                return true;
            }

            @Override
            public boolean isSwipeEnabled() {
                return false;
            }

            @Override
            public void onDismiss() {
                StoryViewerFragment.this.refresh();
            }
        };
        // Forwards each page change to selectPage, which toggles controls on the old and the new
        // page.
        this.pagerFrame.pager.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int pageIndex) {
                super.onPageSelected(pageIndex);
                StoryViewerFragment.this.selectPage(pageIndex);
            }
        });
        // The adapter is kept in a field because most later callbacks need getCurrentFragment();
        // the last argument selects single-story mode.
        this.pagerFrame.pager.viewPager.setAdapter(this.pagerAdapter = new StoryPagerAdapter(this.getChildFragmentManager(), this.uidList, this.initialFmi, this.singleStory != null));
        // A zero or out-of-range index leaves the pager on page 0. For example, with 3 ids,
        // uid_idx 2 jumps straight to the last page without animation.
        if (this.uidIndex > 0 && this.uidIndex < this.uidList.size()) {
            this.pagerFrame.pager.viewPager.setCurrentItem(this.uidIndex, false);
        }
        // Moving to another page already fires onPageSelected, but staying on page 0 does not, so
        // the first selection is made by hand.
        if (this.pagerFrame.pager.viewPager.getCurrentItem() == 0) {
            this.selectPage(0);
        }
    }

    @Override
    public void onPause() {
        // Pauses the visible page before the base pause; onResume mirrors this after the base
        // resume.
        if (this.pagerAdapter != null) {
            StoryShowFragment fragment = this.pagerAdapter.getCurrentFragment();
            if (fragment != null) {
                fragment.setPaused(true);
            }
        }
        super.onPause();
        if (this.getActivity() != null && this.getActivity() != null) {
            // Writes back the flags captured by hideSystemUi, removing the added fullscreen flags
            // while another screen is in front.
            View rootView = getActivity().getWindow().getDecorView();
            rootView.setSystemUiVisibility(this.savedSystemUiFlags);
        }
    }

    @Override
    public void onResume() {
        // Reapplies the flags before resuming; the original value is not captured again because
        // the capture flag stays set.
        hideSystemUi();
        super.onResume();
        if (this.pagerAdapter != null) {
            StoryShowFragment fragment = this.pagerAdapter.getCurrentFragment();
            if (fragment != null) {
                fragment.setPaused(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (this.singleStory != null) {
            // BinaryReader is used here as a byte sink; onCreate reads the same bytes back under
            // the same key.
            BinaryReader byteSink = new BinaryReader();
            this.singleStory.message.writeTo(byteSink);
            outState.putByteArray("ssa:single", byteSink.toByteArray());
            byteSink.close();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean isStatusBarLight() {
        return false;
    }

    @Override
    public boolean isSearchEnabled() {
        return true;
    }

    @Override
    public void refresh() {
        // Back press, swipe dismiss, the end of the last page, removal and menu actions can all
        // request a close; only the first request reaches super.refresh().
        if (finishing) {
            return;
        }
        finishing = true;
        super.refresh();
    }

    @Override
    public void advanceToNextPage(ArrayList<app.chat.message.MessageItem> messages) {
        // On the last page the screen closes instead of scrolling. For example, with 3 ids and the
        // pager on index 2, refresh() runs. The messages argument is not used here.
        if (this.pagerFrame.pager.viewPager.getCurrentItem() == this.uidList.size() - 1) {
            this.refresh();
            return;
        }
        ViewPager pager = this.pagerFrame.pager.viewPager;
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }

    @Override
    public void onClose() {
        refresh();
    }

    /**
     * Builds the per-story action sheet and chooses its entries from the item. The long-message
     * view shows only for text, save only for images or videos that have a file path, and share
     * for text or any item with a file path. Report and reply show only for other people's
     * stories, retry only for your own failed sends, and delete only for your own. The listeners
     * capture the item, so a selection acts on the story the menu was opened for.
     */
    @Override
    public void showStoryMenu(MessageItem item) {
        this.storyMenu = new MenuBottomSheet(requireActivity(), R.menu.story_view_menu);
        // The window is read before show(); if it is null here, onMenuShown adds the fullscreen
        // flag once the dialog is shown.
        Window window = this.storyMenu.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        this.storyMenu.getMenu().findItem(R.id.action_show_as_long_message).setVisible(item.isTextMessage());
        if (item.isImageOrVideo()) {
            this.storyMenu.getMenu().findItem(R.id.action_save_to_gallery).setVisible(!Utils.isBlank(item.getFilePath()));
        } else {
            this.storyMenu.getMenu().findItem(R.id.action_save_to_gallery).setVisible(false);
        }
        this.storyMenu.getMenu().findItem(R.id.action_share).setVisible(item.isTextMessage() || !Utils.isBlank(item.getFilePath()));
        this.storyMenu.getMenu().findItem(R.id.action_report).setVisible(!item.isSentByMe());
        // Reply is also hidden for one fixed sender id.
        this.storyMenu.getMenu().findItem(R.id.action_reply).setVisible(!item.isSentByMe() && item.message.fromId != 4843);
        this.storyMenu.getMenu().findItem(R.id.action_retry).setVisible(item.isSentByMe() && item.isFailed());
        this.storyMenu.getMenu().findItem(R.id.action_delete).setVisible(item.isSentByMe());
        // Copy needs a non-blank media path, which is checked separately from getFilePath().
        this.storyMenu.getMenu().findItem(R.id.action_copy_label).setVisible(item.isImageOrVideo() && !Utils.isBlank(item.message.media.path));
        if (item.isSentByMe()) {
            this.storyMenu.setLastItemDestructive(true);
        }
        this.storyMenu.setOnShowListener(dialogInterface -> StoryViewerFragment.this.onMenuShown(window, dialogInterface));
        this.storyMenu.setOnDismissListener(dialogInterface -> StoryViewerFragment.this.onMenuDismissed(dialogInterface));
        this.storyMenu.setOnItemSelected(menuItem -> StoryViewerFragment.this.onMenuItemSelected(item, menuItem));
        this.storyMenu.show();
    }

    /**
     * Opens the reply screen, prefilled with the cached draft for this story if there is one. The
     * text goes under "message", and any entities go under "entities" as a count followed by each
     * serialized entity. Entities are written only when the text is non-blank. The story itself is
     * handed over through PendingStory rather than the bundle.
     */
    @Override
    public void replyToStory(MessageItem item) {
        Bundle args = new Bundle();
        if (this.replyCache.containsKey(item.getId())) {
            NullSafePair<String, ArrayList<Variant>> cache = this.replyCache.get(item.getId());
            if (cache != null && !Utils.isBlank(cache.getFirst())) {
                args.putString("message", cache.getFirst());
                if (cache.getSecond() != null && !cache.getSecond().isEmpty()) {
                    BinaryReader entityWriter = new BinaryReader();
                    // The count comes first so the reader knows how many entities follow.
                    entityWriter.writeInt(cache.getSecond().size());
                    for (Variant entity : cache.getSecond()) {
                        entity.writeTo(entityWriter);
                    }
                    args.putByteArray("entities", entityWriter.toByteArray());
                    entityWriter.close();
                }
            }
        }
        PendingStory.setStory(item);
        openFragmentWithArgs(new StoryViewFragment(), args);
    }

    /**
     * Opens a chat with the picked viewer and then closes this screen. A PlainStoryEntry opens
     * ChatDetailFragment. Any other entry is cast to TimedStoryEntry and opens
     * ConversationFragment at its lastMessageId, so another StoryEntry subtype would fail the
     * cast.
     */
    @Override
    public void onViewerPicked(StoryEntry target) {
        Bundle args;
        ToolbarFragment fragment;
        if (target instanceof PlainStoryEntry) {
            args = new Bundle();
            args.putInt("recipient_id", target.userId);
            fragment = new ChatDetailFragment();
        } else {
            args = new Bundle();
            args.putInt("recipient_id", target.userId);
            args.putLong("start_msg_id", ((TimedStoryEntry) target).lastMessageId);
            fragment = new ConversationFragment();
        }
        openFragmentWithArgs(fragment, args);
        refresh();
    }

    /**
     * Handles a story-menu choice. Saving waits for the storage permission. Delete shows its
     * confirmation 100 ms later on a posted runnable. Retry resends the item and closes the
     * viewer. The long-message view is titled with the sender's name and receives the item through
     * PendingMessage. Its "with_pic" is true only when the item is visible and its file exists on
     * disk.
     */
    private void onMenuItemSelected(MessageItem item, MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_share) {
            ShareHelper.shareStory(requireActivity(), item);
        } else if (itemId == R.id.action_save_to_gallery) {
            withStoragePermission(() -> saveToGallery(item));
        } else if (itemId == R.id.action_report) {
            showReportMenu(item);
        } else if (itemId == R.id.action_delete) {
            Utils.postWithDelay(() -> confirmRemove(item), 100);
        } else if (itemId == R.id.action_reply) {
            replyToStory(item);
        } else if (itemId == R.id.action_retry) {
            MessageSender.getInstance().resend(item, true);
            refresh();
        } else if (itemId == R.id.action_copy_label) {
            ShareHelper.copyToClipboard(requireActivity(), item);
        } else if (itemId == R.id.action_show_as_long_message) {
            Bundle args = new Bundle();
            args.putString(Intent.EXTRA_SUBJECT, getString(R.string.stories));
            args.putString(Intent.EXTRA_TITLE, ChatManager.getInstance().getUser(item.message.fromId).getName());
            args.putBoolean("with_pic", item.isVisible() && item.getFilePath() != null && new File(item.getFilePath()).exists());
            PendingMessage.setMessage(item);
            openFragmentWithArgs(new MessageDetailFragment(), args);
        }
    }

    /**
     * Clears storyMenu so selectPage won't dismiss a sheet that is already closed, and passes
     * false to the current page's setControlsVisible, as the other paths that close an overlay do.
     */
    private void onMenuDismissed(DialogInterface dialog) {
        StoryShowFragment frag = this.pagerAdapter.getCurrentFragment();
        if (frag != null) {
            frag.setControlsVisible(false, false);
        }
        this.storyMenu = null;
    }

    /**
     * The fullscreen flag is added after show(), once the window exists. 100 ms later the current
     * page gets setControlsVisible(true, false), and the dismiss listener passes false again.
     */
    private void showReportMenu(MessageItem item) {
        MenuBottomSheet reportMenu = new MenuBottomSheet(this.requireActivity(), R.menu.chat_report);
        reportMenu.setTitle(getString(R.string.report));
        reportMenu.setOnPositionSelected(StoryViewerFragment::onReportReasonSelected);
        reportMenu.show();
        if (reportMenu.getWindow() != null) {
            reportMenu.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        reportMenu.setOnDismissListener(dialog -> this.onReportMenuDismissed(dialog));
        Utils.postWithDelay(this::showFragmentControls, 100);
    }

    private void saveToGallery(MessageItem item) {
        ShareHelper.saveToGallery(this.requireActivity(), item);
    }

    /**
     * Asks before deleting: the negative button runs removeStory, the neutral button just closes,
     * and cancelling runs onRemoveCancelled. While the dialog is up, the current page gets
     * setControlsVisible(true, false). Nothing is shown when isActive() returns true.
     */
    private void confirmRemove(MessageItem item) {
        if (isActive()) {
            return;
        }
        AlertDialog.Builder builder = DialogBuilder.create(requireActivity());
        // Quantity 1 picks the singular form, and the count 1 is passed as its format argument.
        builder.setMessage(this.getResources().getQuantityString(R.plurals.do_you_want_to_remove_d_item, 1, 1));
        builder.setNegativeButton(R.string.remove, (dialog, which) -> removeStory(item, dialog, which));
        builder.setNeutralButton(R.string.cancel, null);
        builder.setCancelable(true);
        builder.setOnCancelListener(dialog -> onRemoveCancelled(dialog));
        builder.show();
        StoryShowFragment frag = pagerAdapter.getCurrentFragment();
        if (frag != null) {
            frag.setControlsVisible(true, false);
        }
    }

    /**
     * Deletes by id through a one-element list, dismisses the dialog and closes the viewer.
     */
    private void removeStory(MessageItem item, DialogInterface dialog, int which) {
        ArrayList<Long> list = new ArrayList<>();
        list.add(item.getId());
        ChatManager.getInstance().removeStories(list);
        dialog.dismiss();
        refresh();
    }

    private void onRemoveCancelled(DialogInterface dialog) {
        StoryShowFragment f = this.pagerAdapter.getCurrentFragment();
        if (f != null) {
            f.setControlsVisible(false, false);
        }
    }

    private static void onReportReasonSelected(Integer id) {
    }

    private void onReportMenuDismissed(DialogInterface dialog) {
        StoryShowFragment frag = pagerAdapter.getCurrentFragment();
        if (frag != null) {
            frag.setControlsVisible(false, false);
        }
    }

    /**
     * If the pager has not been dragged (translationY is 0), the wrapper slides down by its own
     * height. Otherwise the wrapper fades to transparent from wherever a drag left it. Both run
     * 300 ms with deceleration.
     */
    @Override
    public Animator createEnterAnimator(View contentView, View wrapperView) {
        AnimatorSet animatorSet;
        if (this.pagerFrame.pager.getTranslationY() == 0.0f) {
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(ObjectAnimator.ofFloat(wrapperView, View.TRANSLATION_Y, (float) wrapperView.getHeight()));
        } else {
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(ObjectAnimator.ofFloat(wrapperView, View.ALPHA, 0.0f));
        }
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(Interpolators.decelerate);
        return animatorSet;
    }

    /**
     * Slides the wrapper from one full height below up to its resting position over 400 ms.
     */
    @Override
    public Animator createExitAnimator(View contentView, View wrapperView) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(wrapperView, View.TRANSLATION_Y, (float) wrapperView.getHeight(), 0.0f));
        animatorSet.setDuration(400);
        animatorSet.setInterpolator(Interpolators.decelerate);
        return animatorSet;
    }

    /**
     * Fades the frame background by the vertical drag distance relative to x: alpha = 1 - |y| /
     * (2x), clamped at 0 and scaled to 0..255. For example, x 1000 and y 500 give 0.75, so the
     * alpha is 191; y 2500 gives -0.25, which is clamped to 0.
     */
    public void onSwipeProgress(PointF pointF) {
        float x = pointF.x;
        float y = pointF.y;
        float alpha = (float) (1.0 - 1.0 / (double) x / 2.0 * (double) Math.abs(y));
        if (alpha < 0.0f) {
            alpha = 0.0f;
        }
        this.pagerFrame.barBackground.setAlpha((int) (alpha * 255.0f));
    }

    @Override
    public MessageItem getSingleStory() {
        return singleStory;
    }

    /**
     * Your own stories are never reported as viewed; other stories go to ChatManager.
     */
    @Override
    public void markStoryViewed(int position, ArrayList<MessageItem> stories) {
        MessageItem story = stories.get(position);
        if (story.isSentByMe()) {
            return;
        }
        ChatManager.getInstance().markAsViewed(story);
    }

    @Override
    public void onStoryViews(MessageItem item) {
        showStoryCounts(item, true, item.message.views);
    }

    @Override
    public void showComments(MessageItem item) {
        showStoryCounts(item, false, item.message.comments);
    }

    /**
     * Shared by the views and comments actions; viewed selects the list mode and the empty-state
     * string. A zero or negative total shows an error instead of an empty sheet. Otherwise the
     * sheet gets the story id, the total and the mode, and its dialog is styled when shown.
     */
    private void showStoryCounts(MessageItem item, boolean viewed, int total) {
        if (total <= 0) {
            showErrorCode(viewed ? R.string.no_view : R.string.no_comment);
            return;
        }

        StoryViewersSheet sheet = StoryViewersSheet.newInstance(item.getId(), total, viewed);
        // The sheet's own show callback runs once its Dialog exists, so the Dialog show listener
        // is attached from there.
        sheet.setShowListener(() -> attachShowListener(sheet));
        sheet.setDismissListener(this::restoreFragmentControls);
        sheet.show(getChildFragmentManager(), StoryViewersSheet.TAG);
    }

    /**
     * Does nothing when the sheet has no dialog.
     */
    private void attachShowListener(StoryViewersSheet sheet) {
        Dialog dialog = sheet.getDialog();
        if (dialog == null) {
            return;
        }
        dialog.setOnShowListener(dialogInterface -> onBottomSheetShown(dialog, dialogInterface));
    }

    private void restoreFragmentControls() {
        StoryShowFragment frag = pagerAdapter.getCurrentFragment();
        if (frag != null) {
            frag.setControlsVisible(false, false);
        }
    }

    /**
     * Keeps the sheet fullscreen. In dark theme it also tints the design_bottom_sheet background
     * with the sheet colour and, on Lollipop and later, colours the navigation bar to match and
     * makes its icons dark. Then it passes true to the current page's setControlsVisible while the
     * sheet is up.
     */
    private void onBottomSheetShown(Dialog dialog, DialogInterface dialog1) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (!DataManager.getInstance().isLightThemeEnabled()) {
            View view = dialog.findViewById(R.id.design_bottom_sheet);
            if (view != null) {
                int colorBg = ThemeColors.getColor(ThemeColors.sheetBackground);
                view.getBackground().setColorFilter(new PorterDuffColorFilter(colorBg, PorterDuff.Mode.SRC_IN));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && dialog.getWindow() != null) {
                    dialog.getWindow().setNavigationBarColor(colorBg);
                    KeyboardUtils.setNavBarIconsDark(dialog.getWindow());
                }
            }
        }
        if (pagerAdapter != null) {
            StoryShowFragment f = pagerAdapter.getCurrentFragment();
            if (f != null) {
                f.setControlsVisible(true, false);
            }
        }
    }

    @Override
    public void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Tells the receiving browser which app sent the link; if no app can handle the URI, the
        // failure is only logged.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, requireContext().getPackageName());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("URLSpan", "Activity was not found for intent, " + intent);
        }
    }

    @Override
    public boolean isNavigationBarLight() {
        return false;
    }

    /**
     * Keeps the screen on and requests transient focus on the music stream; releaseAudioFocus
     * undoes both, so the two calls must be paired.
     */
    @Override
    public void acquireAudioFocus() {
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SystemServices.getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    @Override
    public void releaseAudioFocus() {
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SystemServices.getAudioManager().abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * Back is always consumed. A zoomed page is unzoomed through pauseStory, which resets the
     * current page's zoom, and only a back press on an unzoomed page closes the screen.
     */
    @Override
    public boolean onBackPressed() {
        if (this.pagerFrame.pager.isZoomed()) {
            this.pagerFrame.pager.pauseStory();
            return true;
        }
        this.refresh();
        return true;
    }

    private void showFragmentControls() {
        StoryShowFragment fragment = this.pagerAdapter.getCurrentFragment();
        if (fragment != null) {
            fragment.setControlsVisible(true, false);
        }
    }

    /**
     * Passes true to the current page's setControlsVisible while the menu is open, and adds the
     * fullscreen flag here when the window was not available when the menu was built.
     */
    private void onMenuShown(Window window, DialogInterface dialog) {
        if (pagerAdapter == null) {
            return;
        }
        StoryShowFragment frag = pagerAdapter.getCurrentFragment();
        if (frag != null) {
            frag.setControlsVisible(true, false);
        }
        if (window == null && storyMenu.getWindow() != null) {
            storyMenu.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Runs on every page change. The previously selected page, if its fragment still exists, gets
     * setControlsVisible(true, true), and the new current page gets (false, true). An open story
     * menu is dismissed because its listeners captured the old page's item.
     */
    private void selectPage(int index) {
        StoryShowFragment frag;
        if (previousPage != -1 && (frag = pagerAdapter.getFragment(previousPage)) != null) {
            AppLog.logMessage("PREV not null \ud83d\ude03");
            frag.setControlsVisible(true, true);
        }
        // Recorded before the current fragment is read, so the next call treats this page as the
        // previous one.
        previousPage = index;
        StoryShowFragment currentFragment = pagerAdapter.getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.setControlsVisible(false, true);
        }
        if (storyMenu != null) {
            storyMenu.dismiss();
            storyMenu = null;
        }
    }

    @Override
    public void onSeenUpdate(int offset, long messageId, boolean seenByCurrentUser) {
        StoryShowFragment frag = pagerAdapter.getCurrentFragment();
        if (frag != null) {
            frag.onSeenUpdate(offset, messageId, seenByCurrentUser);
        }
    }

    /**
     * Draft replies by story id, filled by onEvent and read by replyToStory; the map lives only as
     * long as this fragment.
     */
    private final Map<Long, NullSafePair<String, ArrayList<Variant>>> replyCache = new HashMap<>();

    @Override
    public void onEvent(int id, Object... args) {
        if (id == EventBus.EVENT_REPLY_CACHE) {
            // The arguments are positional: story id, removed flag, draft text and entity list. A
            // wrong type at any position throws a ClassCastException.
            long storyId = ((Long) args[0]);
            boolean removed = ((Boolean) args[1]);
            String text = ((String) args[2]);
            ArrayList<Variant> entities = ((ArrayList<Variant>) args[3]);
            // An id of -1 carries no story and is ignored.
            if (storyId == -1) {
                return;
            }
            // A later event for the same id replaces the earlier draft, and a removed event drops
            // it.
            if (!removed) {
                replyCache.put(storyId, new NullSafePair<>(text, entities));
            } else {
                replyCache.remove(storyId);
            }
        }
    }

    /**
     * Requests both read and write storage access; action runs only from onGranted.
     */
    @Override
    public void withReadPermission(Runnable action) {
        RuntimePermissions.withFragment(this)
                .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onGranted(action)
                .start();
    }

    /**
     * Requests write storage in both branches, but a rationale text is attached only on API levels
     * M through Q inclusive. For example, API 26 gets the rationale, while API 21 and API 30 do
     * not.
     */
    public void withStoragePermission(Runnable action) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            RuntimePermissions.withFragment(this)
                    .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .onGranted(action)
                    .start();
            return;
        }

        RuntimePermissions.withFragment(this)
                .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .rationale(getString(R.string.requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio))
                .onGranted(action)
                .start();
    }

    /**
     * Root view of the fragment. Its background is barBackground, whose alpha onSwipeProgress
     * lowers during a drag, and after drawing its children it paints system-bar strips over the
     * inset and padding areas.
     */
    public class StoryPagerFrame extends FrameLayout implements SystemBarColorTarget {
        private final Paint barPaint = new Paint();
        /**
         * Opaque black at rest; onSwipeProgress changes only its alpha.
         */
        final ColorDrawable barBackground = new ColorDrawable(0xFF000000);
        private int statusBarHeight, navBarHeight;
        private int statusBarColor = 0xFF000000, navBarColor = 0xFF000000, landscapeNavBarColor = 0xFF000000;
        final StoryPagerContainer pager;
        private StoryTouchListener swipeListener;

        public StoryPagerFrame(Context context) {
            super(context);
            ViewCompat.setBackground(this, this.barBackground);
            this.pager = new StoryPagerContainer(context);
            this.addView(this.pager, LayoutParamsFactory.createFrameParams(-1, -1));
        }

        /**
         * Draws after the children so the strips sit on top: a bottom strip of navBarHeight in
         * navBarColor between the paddings, and full-height strips over the left and right padding
         * in landscapeNavBarColor. Below API 20 onApplyWindowInsets is not delivered, so the
         * heights stay 0 and the drawing is skipped.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                return;
            }
            this.barPaint.setColor(navBarColor);
            if (navBarHeight > 0) {
                canvas.drawRect(getPaddingLeft(), getHeight() - navBarHeight, getWidth() - getPaddingRight(), getHeight(), barPaint);
            }
            this.barPaint.setColor(landscapeNavBarColor);
            if (getPaddingLeft() > 0) {
                canvas.drawRect(0, 0, getPaddingLeft(), getHeight(), barPaint);
            }
            if (getPaddingRight() > 0) {
                canvas.drawRect(getWidth() - getPaddingRight(), 0, getWidth(), getHeight(), barPaint);
            }
        }

        @TargetApi(20)
        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            // Only records the heights; the insets are returned unconsumed so the children still
            // receive them.
            this.statusBarHeight = insets.getSystemWindowInsetTop();
            this.navBarHeight = insets.getSystemWindowInsetBottom();
            return insets;
        }

        @Override
        public void setNavigationBarColor(int color) {
            // Sets both colours, so side strips in a different colour need a later
            // setLandscapeNavigationBarColor call.
            this.navBarColor = this.landscapeNavBarColor = color;
            this.invalidate();
        }

        public void setLandscapeNavigationBarColor(int color) {
            // Unlike the other setters, this one does not invalidate; the new colour appears on
            // the next redraw.
            this.landscapeNavBarColor = color;
        }

        @Override
        public void setStatusBarColor(int color) {
            this.statusBarColor = color;
            this.invalidate();
        }

        /**
         * Routes the frame's touches. It holds contentFrame, which wraps the ViewPager, feeds
         * every event to the swipe, scale and gesture detectors, and then sends the gesture to the
         * pager, the vertical drag handler or normal child dispatch, based on direction, pointer
         * count and zoom state.
         */
        class StoryPagerContainer extends FrameLayout {
            final ViewPager viewPager;
            final FrameLayout contentFrame;
            private final SwipeDetector swipeDetector;
            private final ScaleGestureDetector scaleDetector;
            private StoryDragListener swipeHandler;
            /**
             * Set by swipeDetector once a direction is recognised; reset to null on each
             * ACTION_DOWN.
             */
            private SwipeDetector.Direction swipeDirection;
            private View.OnClickListener clickListener;
            /**
             * multiTouch stays set from the first multi-pointer event until the next ACTION_DOWN.
             * zoomed is set by a double tap and cleared on ACTION_UP. pagingEnabled is true only
             * while the pager is idle.
             */
            private boolean multiTouch = false, zoomed = false, pagingEnabled;
            private GestureDetector gestureDetector;

            public StoryPagerContainer(Context context) {
                super(context);
                this.pagingEnabled = true;
                this.contentFrame = new FrameLayout(context);
                this.addView(this.contentFrame, LayoutParamsFactory.createFrameParams(-1, -1));
                this.viewPager = new ViewPager(context) {
                    // Mirrors the last value passed to requestDisallowInterceptTouchEvent.
                    private boolean disallowIntercept;

                    @Override
                    public boolean dispatchTouchEvent(MotionEvent ev) {
                        // With several pointers and intercept disallowed by a child, the disallow
                        // is lifted for this one dispatch and restored afterwards, so the pager's
                        // own intercept step still sees the multi-pointer event.
                        if (ev.getPointerCount() > 1 && this.disallowIntercept) {
                            this.requestDisallowInterceptTouchEvent(false);
                            boolean handled = super.dispatchTouchEvent(ev);
                            this.requestDisallowInterceptTouchEvent(true);
                            return handled;
                        } else {
                            return super.dispatchTouchEvent(ev);
                        }
                    }

                    @Override
                    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
                        // A zoomed-in image keeps the horizontal drag for itself
                        if (v instanceof ImagePreviewView) {
                            ImagePreviewView view = (ImagePreviewView) v;
                            ZoomController controller = view.getImagePreview();
                            // Any scale other than the minimum counts as zoomed; reporting that
                            // the child can scroll stops the pager from changing page.
                            if (controller.getMinimumScale() != controller.getScale()) {
                                return true;
                            }
                        }
                        return super.canScroll(v, checkV, dx, x, y);
                    }

                    @Override
                    public boolean onInterceptTouchEvent(MotionEvent ev) {
                        // Multi-pointer events are never intercepted, which leaves pinch gestures
                        // to the child.
                        if (ev.getPointerCount() > 1) {
                            return false;
                        }
                        // An exception from the base implementation is treated as "not
                        // intercepted" instead of propagating out of touch dispatch.
                        try {
                            return super.onInterceptTouchEvent(ev);
                        }
                        catch (Exception e) {
                            return false;
                        }
                    }

                    @Override
                    @SuppressLint("ClickableViewAccessibility")
                    public boolean onTouchEvent(MotionEvent ev) {
                        // In the same way, an exception here counts as "not handled".
                        try {
                            return super.onTouchEvent(ev);
                        }
                        catch (Exception e) {
                            return false;
                        }
                    }

                    @Override
                    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                        this.disallowIntercept = disallowIntercept;
                        super.requestDisallowInterceptTouchEvent(disallowIntercept);
                    }
                };
                this.viewPager.addOnPageChangeListener(new PageChangeAdapter() {
                    @Override
                    public void onPageScrollStateChanged(int state) {
                        super.onPageScrollStateChanged(state);
                        // Paging counts as enabled only in the idle state; taps and vertical
                        // drags are ignored while a page is being dragged or settling.
                        pagingEnabled = state == ViewPager.SCROLL_STATE_IDLE;
                        // Starting a page drag counts as a press on the current page, as
                        // ACTION_DOWN does in trackTouch.
                        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                            StoryShowFragment fragment = pagerAdapter.getCurrentFragment();
                            if (fragment != null) {
                                fragment.onPressStart();
                            }
                        }
                    }
                });
                this.contentFrame.addView(this.viewPager, LayoutParamsFactory.createFrameParams(-1, -1));
                // Adapters backed by a FragmentManager add page fragments to the pager by its id,
                // so the pager needs one.
                this.viewPager.setId(R.id.view_pager);
                this.swipeDetector = new SwipeDetector(context, this::setSwipeDirection);
                // The listener does nothing; the detector is only queried through isInProgress.
                this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener());
                setupGestures(context);
                // The drag handler is built from the laid-out contentFrame, so its creation waits
                // until just before the first draw.
                setupPreDrawListener();
            }

            /**
             * If the current page claims the tap through handleTouch, the event only goes on to
             * the children. Otherwise the stored click listener fires first, and the event still
             * goes to the children afterwards.
             */
            private void dispatchTap(MotionEvent event) {
                if (isTouchOnFragmentControl(event)) {
                    super.dispatchTouchEvent(event);
                    return;
                }
                if (clickListener != null) {
                    clickListener.onClick(this);
                }
                super.dispatchTouchEvent(event);
            }

            /**
             * Feeds the swipe detector and then routes by the recognised direction. Vertical moves
             * go to the drag handler only with one pointer and an idle pager. Horizontal moves go
             * to the ViewPager. Everything else, including events before any direction is known,
             * is consumed here.
             */
            private boolean handleSwipe(MotionEvent event) {
                swipeDetector.onTouchEvent(event);
                if (swipeDirection != null) {
                    switch (swipeDirection) {
                        case UP:
                        case DOWN:
                            if (!multiTouch && pagingEnabled) {
                                return swipeHandler.onTouch(StoryPagerFrame.this, event);
                            }
                            break;
                        case LEFT:
                        case RIGHT:
                            return viewPager.dispatchTouchEvent(event);
                        default:
                            return true;
                    }
                }
                return true;
            }

            /**
             * Entry point for all touches. It returns false at once when the listener enables
             * swipe mode, and swallows single-finger moves while the zoomed flag is set. Otherwise
             * it always runs trackTouch and then picks a route: pinch or multi-pointer gestures
             * with no known direction go to the pager, a zoomed page gets normal child dispatch,
             * and anything else goes through handleSwipe.
             */
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (swipeListener != null && swipeListener.isSwipeEnabled()) {
                    return false;
                }
                if (zoomed && event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
                    return true;
                }
                trackTouch(event);
                // Pinch and multi-finger gestures go straight to the pager
                if (swipeDirection == null && (scaleDetector.isInProgress() || event.getPointerCount() > 1 || multiTouch)) {
                    // Set before forwarding, so later events of the same gesture still take this
                    // branch, for example after one finger lifts.
                    multiTouch = true;
                    return viewPager.dispatchTouchEvent(event);
                }
                return isZoomed() ? super.dispatchTouchEvent(event) : handleSwipe(event);
            }

            /**
             * On ACTION_DOWN it resets the per-gesture state, gives the pager and the drag handler
             * the starting event and notifies the page that a press began. On ACTION_UP it clears
             * zoomed, gives the drag handler and the pager the end event and ends the press. This
             * way the pager sees the start and end of a gesture even when handleSwipe routes the
             * moves elsewhere. The scale and gesture detectors receive every event.
             */
            private void trackTouch(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    swipeDirection = null;
                    multiTouch = false;
                    viewPager.dispatchTouchEvent(event);
                    if (swipeHandler != null) {
                        swipeHandler.onTouch(StoryPagerFrame.this, event);
                    }
                    StoryShowFragment fragment = pagerAdapter.getCurrentFragment();
                    if (fragment != null) {
                        fragment.onPressStart();
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    zoomed = false;
                    if (swipeHandler != null) {
                        swipeHandler.onTouch(StoryPagerFrame.this, event);
                    }
                    viewPager.dispatchTouchEvent(event);
                    StoryShowFragment fragment = pagerAdapter.getCurrentFragment();
                    if (fragment != null) {
                        fragment.onPressEnd();
                    }
                }
                scaleDetector.onTouchEvent(event);
                // gestureDetector is created in setupGestures, which the constructor calls before
                // any event can arrive.
                gestureDetector.onTouchEvent(event);
            }

            /**
             * Single taps count only while the pager is idle. A double tap sets zoomed to the
             * opposite of the page's current zoom state, and trackTouch clears it on the next
             * ACTION_UP. Both handlers return false.
             */
            private void setupGestures(Context context) {
                gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent event) {
                        if (pagingEnabled) {
                            dispatchTap(event);
                        }
                        return false;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent event) {
                        zoomed = !isZoomed();
                        return false;
                    }
                });
            }

            /**
             * The listener removes itself on the first pre-draw, so the StoryDragListener is built
             * exactly once; until then swipeHandler is null and trackTouch skips it. The callbacks
             * forward to swipeListener, and dismissal is allowed only when a listener exists and
             * reports itself dismissable.
             */
            private void setupPreDrawListener() {
                getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                        swipeHandler = new StoryDragListener(contentFrame, new StoryDragListener.DragCallback() {
                            @Override
                            public void onDrag(PointF point) {
                                if (swipeListener != null) {
                                    swipeListener.onDrag(point);
                                }
                            }
                            @Override
                            public boolean canDismiss() {
                                return swipeListener != null && swipeListener.isDismissable();
                            }
                            @Override
                            public void onDismiss() {
                                if (swipeListener != null) {
                                    swipeListener.onDismiss();
                                }
                            }
                        });
                        return true;
                    }
                });
            }

            /**
             * Calls handleTouch on the current page, which may act on the event; returns false
             * when there is no current page.
             */
            private boolean isTouchOnFragmentControl(MotionEvent event) {
                StoryShowFragment f = pagerAdapter.getCurrentFragment();
                return f != null && f.handleTouch(event);
            }

            private void setSwipeDirection(SwipeDetector.Direction direction) {
                swipeDirection = direction;
            }

            /**
             * Reads the zoom state from the current page, not from the zoomed field.
             */
            public boolean isZoomed() {
                StoryShowFragment frag = pagerAdapter.getCurrentFragment();
                return frag != null && frag.isZoomed();
            }

            /**
             * Resets the current page's zoom; does nothing when there is no current page.
             */
            public void pauseStory() {
                StoryShowFragment frag = pagerAdapter.getCurrentFragment();
                if (frag == null) {
                    return;
                }
                frag.resetZoom();
            }

            @Override
            public void setOnClickListener(View.OnClickListener listener) {
                super.setOnClickListener(listener);
                this.clickListener = listener;
            }
        }
    }
}
