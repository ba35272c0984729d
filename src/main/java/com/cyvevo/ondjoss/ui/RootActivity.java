/*
 * Acts as the screen host that IntentPresenter drives through the MainScreenView callbacks,
 * swapping in fragments, starting activities and showing the connection banner. onCreate builds
 * the presenter and the ProgressBanner, then hands the launch intent to the presenter. Later
 * intents and activity results go to the same presenter. checkPlayUpdate creates the Play update
 * manager, and its install listener is attached in onResume and removed in onPause. Deep links are
 * resolved here: group, room and sticker links open sheets, and usernames are looked up locally or
 * over the network. Shared media runs through the singleton MediaViewer, whose callback sends
 * attachments and deletes temporary files.
 */
package com.cyvevo.ondjoss.ui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.Window;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.CrashReporter;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.components.FeedbackDialog;
import com.cyvevo.ondjoss.components.ProgressBanner;
import com.cyvevo.ondjoss.ui.obsolete.ObsoleteActivity;
import com.cyvevo.ondjoss.ui.voip.VoIPActivity;

import app.base.BaseActivity;
import base.BaseActivity3;
import app.base.DataCallback;
import app.base.Navigator;
import db.cache.ChatStore;
import chat.ConversationFragment;
import app.wire.core.Variant;
import app.voip.group.GroupCallFragment;
import app.groupjoin.GroupPreviewFragment;
import app.intent.IntentPresenter;
import app.intent.MainScreenView;
import app.lock.LockActivity;
import app.main.MainFragment;
import media.MediaItem;
import app.chat.message.User;
import sessionmanager.NetworkManager;
import app.onboarding.ProfileSetupFragment;
import app.phone.PhoneVerificationFragment;
import refresh.RefreshFragment;
import app.room.RoomSheetFragment;
import rpc.RpcError;
import app.wire.schema.LabelResponse;
import app.session.ChatManager;
import app.session.MessageSender;
import app.stories.ShareSelectFragment;
import stickers.StickerDetailsFragment;
import app.privolor.StoryComposerFragment;
import app.base2.ToolbarFragment;
import app.util.AppLog;
import app.util.ColorUtils;
import app.util.KeyboardUtils;
import app.util.Utils;
import app.chat.DefaultListCallback;
import app.chat.MediaViewer;
import app.chat.Suggestion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RootActivity extends BaseActivity3 implements MainScreenView, LockActivity.LockListener {

    /**
     * Created in onCreate. Every method that calls into it assumes onCreate has already run.
     */
    private IntentPresenter presenter;
    /**
     * Built in onCreate. hideConnectionBanner checks it for null, but showConnectionBanner uses it
     * directly.
     */
    protected ProgressBanner statusBar;
    /**
     * Keeps the last update dialog so a second request is ignored while it is showing, and so
     * onUpdateClicked can dismiss it.
     */
    private FeedbackDialog feedbackDialog;
    /**
     * Stays null until checkPlayUpdate runs. onPause and onResume skip it while null, so the
     * install listener is first attached at the onResume after the check.
     */
    private AppUpdateManager updateManager;

    /**
     * One final instance, so the object passed to registerListener in onResume is the same one
     * unregisterListener removes in onPause.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private final InstallStateUpdatedListener installStateListener = state -> onInstallStateChanged(state);

    /**
     * The view argument is ignored. It only gives the method the click-listener shape used by the
     * snackbar action.
     */
    private void completeUpdate(View view) {
        updateManager.completeUpdate();
    }

    /**
     * Only status DOWNLOADED shows the indefinite snackbar; its action calls completeUpdate. The
     * snackbar is anchored to the top stacked view, or to contentView when the stack is empty.
     */
    private void onInstallStateChanged(final InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            View view;
            if (viewStack.isEmpty()) {
                view = contentView;
            } else {
                // The last entry of the inherited viewStack is the top screen.
                view = viewStack.get(viewStack.size() - 1);
            }
            final Snackbar snackbar = Snackbar.make(view, getString(R.string.an_update_has_just_been_downloaded), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(getString(R.string.update_ps), view1 -> completeUpdate(view1));
            snackbar.setActionTextColor(getResources().getColor(R.color.green_500));
            snackbar.show();
        }
    }

    /**
     * Status DOWNLOADED finishes a pending install at once. Otherwise, when an update is available
     * and the flexible type is allowed, the update flow starts with request code 1. Its result
     * comes back through onActivityResult to the presenter.
     */
    private void onAppUpdateInfo(AppUpdateInfo info) {
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            updateManager.completeUpdate();
            return;
        }
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            try {
                updateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, this, 1);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                AppLog.logException(e);
            }
        }
    }

    @Override
    public void showNoSpaceDialog(final Runnable runnable) {
        // The runnable is wired only to the cancel listener, not to the OK button.
        DialogBuilder.create(this)
                .setTitle("No more space")
                .setMessage("Please you must free space on your phone")
                .setPositiveButton("OK", null)
                .setOnCancelListener(dialog -> runOnCancel(runnable, dialog))
                .show();
    }

    @Override
    public void openRecipientChat(Bundle bundle) {
        Navigator.open(this, new ConversationFragment(), bundle, false);
    }

    @Override
    public void checkPlayUpdate() {
        // Each call makes a new manager and replaces the field. The info query is asynchronous,
        // and only a success reaches onAppUpdateInfo; failures are dropped.
        updateManager = AppUpdateManagerFactory.create(this);
        updateManager.getAppUpdateInfo().addOnSuccessListener(RootActivity.this::onAppUpdateInfo);
    }

    @Override
    public void hideConnectionBanner() {
        if (statusBar != null) {
            statusBar.hide();
        }
    }

    @Override
    public void showPhoneSignIn() {
        showFragment(new PhoneVerificationFragment());
    }

    // type is a connection state: 4 synchronizing, 3 connected, 2 not connected, 1 connecting
    @Override
    public void showConnectionBanner(int type) {
        // Set before the type checks, so a type outside 1 to 4 still changes the text color but
        // shows nothing.
        statusBar.setProgressTextColor(Color.WHITE);
        if (type == 4) {
            // Integer.MAX_VALUE keeps the banner up until another state or hide replaces it. Only
            // "connected" uses the short duration of 1000.
            statusBar.show(getString(R.string.synchronizing), Integer.MAX_VALUE, ColorUtils.getColor(R.color.light_blue_500));
        } else if (type == 3) {
            statusBar.show(getString(R.string.connected), 1000, ColorUtils.getColor(R.color.confirmed_color));
        } else if (type == 2) {
            statusBar.show(getString(R.string.not_connected), Integer.MAX_VALUE, ColorUtils.getColor(R.color.red_600));
        } else if (type == 1) {
            statusBar.show(getString(R.string.connecting__), Integer.MAX_VALUE, ColorUtils.getColor(R.color.amber_700));
        }
    }

    @Override
    public void openStoryEditor(Bundle bundle) {
        startScreen(new StoryComposerFragment(), bundle);
    }

    public void refreshPresenter() {
        // Asks the presenter to re-evaluate the banner state.
        presenter.resetConnectionBanner();
    }

    @Override
    public void previewSharedMedia(final ArrayList<MediaItem> mediaList, final ArrayList<Long> chatIds, String text, final ArrayList<Variant> spans) {
        // Starts as the plain text and is swapped for a highlighted copy only when spans are
        // given.
        CharSequence caption = text;
        if (MediaViewer.isInstanceCreated()) {
            // An already created viewer is hidden before the singleton is reattached to this
            // activity and reopened.
            MediaViewer.getInstance().hide(false, true);
        }
        MediaViewer.getInstance().attachActivity(this);
        String title = getResources().getString(R.string.action_share);
        if (spans != null && !spans.isEmpty()) {
            // A one-element array is used because applyHighlights takes an array; the highlighted
            // result is read back from fields[0].
            CharSequence[] fields = new CharSequence[]{SpannableStringBuilder.valueOf(text)};
            KeyboardUtils.applyHighlights(fields, spans, null);
            caption = fields[0];
        }
        // Only the first item carries the caption. mediaList must not be empty, or get(0) throws.
        mediaList.get(0).caption = caption;

        final DefaultListCallback defaultListCallback = new DefaultListCallback() {
            @Override
            public void onItemSelected(Suggestion item) {
                // Called for an item removed from the list. A temporary item's files are deleted;
                // only the result for the main file is logged.
                MediaItem mediaItem = ((MediaItem) item);
                if (mediaItem.temporary) {
                    AppLog.logMessage("Delete file after remove from list " + (new File(mediaItem.path)).delete());
                    if (mediaItem.thumbnail != null) {
                        (new File(mediaItem.thumbnail)).delete();
                    }
                    if (mediaItem.preview != null) {
                        (new File(mediaItem.preview)).delete();
                    }
                }
            }

            @Override
            public void onItemsReplaced(List list) {
                // Each id in chatIds is one destination. Local videos (no remoteUrl) are sent
                // one by one and skipped for id 0. Everything else is batched into one attachment
                // send per destination, and that send happens even when the batch is empty.
                for (int i = 0; i < chatIds.size(); i++) {
                    // Example: chatIds [5, 0] with a local video and an image. Chat 5 gets
                    // sendVideo plus sendAttachments([image]). For chat 0 the video is skipped,
                    // but sendAttachments([image]) still runs with id 0.
                    long chatId = chatIds.get(i);
                    ArrayList<MessageSender.Attachment> attachments = new ArrayList<>();
                    for (int j = 0; j < list.size(); j++) {
                        MediaItem mediaItem = ((MediaItem) list.get(j));
                        if (mediaItem.remoteUrl == null && mediaItem.isVideo) {
                            if (chatId != 0L) {
                                MessageSender.sendVideo(mediaItem.path, mediaItem.name, null, "video/mp4", chatId, null, true, null);
                            }
                        } else {
                            MessageSender.Attachment attachment = new MessageSender.Attachment();
                            attachment.uri = mediaItem.getUri();
                            attachment.name = mediaItem.name;
                            attachment.isVideo = mediaItem.isVideo;
                            // Captions are trimmed of surrounding newlines before sending.
                            attachment.caption = Utils.trimNewlines(mediaItem.caption);
                            attachment.remoteUrl = mediaItem.remoteUrl;
                            // The temporary flag becomes deleteAfter, so the send path receives
                            // the cleanup duty for the file.
                            attachment.deleteAfter = mediaItem.temporary;
                            attachments.add(attachment);
                        }
                    }
                    MessageSender.sendAttachments(attachments, chatId, true, null, null);
                }
                // The viewer is closed only after every destination has been handed its sends.
                MediaViewer.getInstance().hide(false, false);
            }

            @Override
            public void setLoading(boolean loading) {
                // When loading ends, the temporary files of the whole original mediaList are
                // deleted. This includes items already removed, for which File.delete just returns
                // false.
                if (!loading) {
                    for (int i = 0; i < mediaList.size(); i++) {
                        MediaItem mediaItem = mediaList.get(i);
                        if (mediaItem.temporary) {
                            AppLog.logMessage("Delete file after remove from list " + (new File(mediaItem.path)).delete());
                            if (mediaItem.thumbnail != null) {
                                (new File(mediaItem.thumbnail)).delete();
                            }
                            if (mediaItem.preview != null) {
                                (new File(mediaItem.preview)).delete();
                            }
                        }
                    }
                }
            }
        };
        // A copy is passed, so the viewer's list changes do not alter mediaList, which setLoading
        // walks later.
        MediaViewer.getInstance().openAt(new ArrayList(mediaList), 0, 0L, defaultListCallback, title);
    }

    @Override
    public void openCallScreen() {
        startActivity(new Intent(this, VoIPActivity.class));
    }

    @Override
    public void openChat(Bundle bundle) {
        Navigator.open(this, new ConversationFragment(), bundle, false);
    }

    /**
     * Protected so subclasses can change launch handling. It runs at the end of onCreate, once
     * presenter and statusBar exist.
     */
    protected void initPresenter() {
        presenter.onUserIntent(getIntent());
    }

    public ProgressBanner getStatusBar() {
        return statusBar;
    }

    @Override
    public void openDeepLink(String groupHash, String username, String roomHash, String stickerSet) {
        // Only the first non-null argument is handled, in this order: group, username, room,
        // sticker set.
        User knownUser;
        if (groupHash != null) {
            GroupPreviewFragment.newInstance(groupHash, -1L).show(getSupportFragmentManager(), groupHash);
        } else if (username != null) {
            // The local cache is tried first. A system user is ignored silently, and a known user
            // opens the chat with no network call.
            knownUser = ChatManager.getInstance().findUser(username);
            if (knownUser != null) {
                if (knownUser.isSystem()) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("recipient_id", knownUser.id);
                openChat(bundle);
                return;
            }
            // For an unknown username, a network lookup runs behind a cancellable progress dialog.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            // The cancel button calls dialog.cancel(), so both it and the back key end in the
            // cancel listener set below.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialogInterface, i) -> cancelDialog(dialogInterface, i));
            progressDialog.setCancelable(true);
            LabelResponse lookupUserRequest = new LabelResponse();
            lookupUserRequest.label = username;
            final int requestId = NetworkManager.getInstance().sendRequest(lookupUserRequest, (user, error) -> onRecipientResponse(progressDialog, this, user, error));
            // Set after sendRequest because it needs the returned requestId to cancel that exact
            // request.
            progressDialog.setOnCancelListener(dialogInterface -> cancelRequest(requestId, dialogInterface));
            progressDialog.show();
        } else if (roomHash != null) {
            RoomSheetFragment.showForLink(this, roomHash);
        } else if (stickerSet != null) {
            StickerDetailsFragment.open(this, null, stickerSet, 0L);
        }
    }

    private void onRecipientResponse(ProgressDialog progressDialog, BaseActivity activity, User user, RpcError error) {
        // The callback does no work itself; it defers everything through Utils.post.
        Utils.post(() -> onRecipientLoaded(progressDialog, error, user, activity));
    }

    private void onRecipientLoaded(ProgressDialog progressDialog, RpcError error, User user, BaseActivity activity) {
        // The dialog is dismissed first in every outcome, success, system user or error.
        progressDialog.dismiss();
        if (error == null) {
            if (user.isSystem()) {
                return;
            }
            ArrayList<User> list = new ArrayList<>();
            list.add(user);
            // The user is cached and its chat is opened in the store before the conversation
            // screen opens with the user's id.
            ChatManager.getInstance().putUsers(list, false);
            ChatStore.getInstance().openChat(list, null, false, true);
            Bundle bundle = new Bundle();
            bundle.putInt("recipient_id", user.id);
            openRecipientChat(bundle);
            return;
        }
        AppLog.logTrace(error.errorMessage);
        // Error code 404 maps to user_not_found; any other code shows the generic processing
        // error.
        activity.showErrorCode(error.errorCode == 404 ? R.string.user_not_found : R.string.error_when_process);
    }

    /**
     * The dialog argument is unused; it matches the cancel-listener shape.
     */
    private static void cancelRequest(int requestId, DialogInterface dialog) {
        NetworkManager.getInstance().postCancelRequest(requestId, true);
    }

    @Override
    public void showHome() {
        showFragment(new MainFragment());
    }

    @Override
    public void showUpdateAvailableDialog(final Runnable runnable) {
        // Prevents stacking a second update dialog over one already visible.
        if (feedbackDialog != null && feedbackDialog.isShowing()) {
            return;
        }
        feedbackDialog = new FeedbackDialog(this, true);
        feedbackDialog.setFeedbackState(0);
        feedbackDialog.setTitle(getString(R.string.update_available));
        feedbackDialog.setTitleIcon(R.drawable.ic_file_download_white_24dp);
        feedbackDialog.setMessage(getString(R.string.update_available_desc));
        feedbackDialog.getConfirmButton().setText(R.string.action_update);
        feedbackDialog.getConfirmButton().setOnClickListener(view -> onUpdateClicked(runnable, view));
        // A failure to show the dialog is reported through CrashReporter instead of crashing the
        // activity.
        try {
            feedbackDialog.show();
        } catch (Throwable throwable) {
            CrashReporter.report(throwable);
        }
    }

    @Override
    public boolean hasNoScreens() {
        return viewStack.isEmpty();
    }

    /**
     * Dismisses the dialog before running the update action. A null runnable just closes the
     * dialog.
     */
    private void onUpdateClicked(Runnable runnable, View view) {
        if (feedbackDialog != null) {
            feedbackDialog.dismiss();
        }
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Closing the lock screen is deferred until the presenter's next resume task.
     */
    @Override
    public void onLockClosed(final LockActivity activity) {
        presenter.addOnResumeTask(() -> closeLockScreen(activity));
    }

    @Override
    public void showWelcome() {
        showFragment(new RefreshFragment());
    }

    @Override
    public void showProfileSetup() {
        showFragment(new ProfileSetupFragment());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, then every result reaches the presenter, including request code 1 from
        // the Play update flow.
        super.onActivityResult(requestCode, resultCode, data);
        presenter.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an attached media viewer and falls through to normal back handling
        // only when none is attached.
        if (MediaViewer.isInstanceCreated() && MediaViewer.getInstance().isAttached()) {
            MediaViewer.getInstance().hide(true, false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Screen metrics are refreshed before super sees the new configuration.
        Utils.updateScreenMetrics(this, newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These steps come before super.onCreate. Window features must be requested before content
        // is added, and the theme must be set before views inflate.
        Utils.updateScreenMetrics(this, getResources().getConfiguration());
        requestFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.Theme_OnDjoss);
        getWindow().setBackgroundDrawableResource(R.drawable.transparent);
        super.onCreate(savedInstanceState);
        // isInMultiWindowMode exists only from API 24. onMultiWindowModeChanged keeps
        // Utils.cachedFlag in sync after that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Utils.cachedFlag = isInMultiWindowMode();
        }
        presenter = new IntentPresenter(this, savedInstanceState);
        // statusBar is built before initPresenter, so a banner call made while the launch intent
        // is handled finds it non-null.
        statusBar = new ProgressBanner(this);
        initPresenter();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        Utils.cachedFlag = isInMultiWindowMode;
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the running activity go to the same presenter as the launch intent.
        presenter.handleNewIntent(intent);
    }

    @Override
    public void onPause() {
        if (updateManager != null) {
            // Paired with onResume, so no install snackbar is built while the activity is paused.
            updateManager.unregisterListener(installStateListener);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (updateManager != null) {
            updateManager.registerListener(installStateListener);
        }
    }

    @Override
    public void showObsoleteScreen() {
        startActivity(new Intent(this, ObsoleteActivity.class));
    }

    @Override
    public void showPassCodeLock(boolean enabled, boolean animate) {
        Bundle args = new Bundle();
        // The lock screen gets request type 3 and no follow-up intent. animate only chooses
        // between Navigator.openWithBundle and startScreen.
        args.putInt("lock_activity.extra_request_type", 3);
        args.putParcelable("lock_activity.next_intent", null);
        if (animate) {
            Navigator.openWithBundle(this, new LockActivity(), args);
        } else {
            startScreen(new LockActivity(), args);
        }
    }

    private static void runOnCancel(Runnable runnable, DialogInterface dialog) {
        // The dialog argument is ignored. runnable must be non-null, or cancelling throws.
        runnable.run();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void startScreen(ToolbarFragment screen, Bundle args) {
        Navigator.open(this, screen, args, false);
    }

    private void closeLockScreen(LockActivity activity) {
        Navigator.finish(activity);
    }

    @Override
    public void openSharePicker(boolean withStoryRow) {
        Bundle args = new Bundle();
        args.putBoolean("need_story_row", withStoryRow);
        // Request code 81. On success the "ids" list from the result bundle goes to
        // presenter.sendToChats; an unsuccessful result does nothing.
        Navigator.openForResult(this, ShareSelectFragment.class, args, 81, new DataCallback() {
            @Override
            public void onDataReceived(int requestType, boolean success, Bundle data) {
                if (success) {
                    ArrayList ids = (ArrayList) data.getSerializable("ids");
                    presenter.sendToChats(ids);
                }
            }
        }, false);

        // The viewer is hidden after the picker has been started.
        if (MediaViewer.isInstanceCreated() && MediaViewer.getInstance().isAttached()) {
            MediaViewer.getInstance().hide(false, true);
        }
    }

    @Override
    public void navigateTo(Class<? extends ToolbarFragment> clazz, Bundle args) {
        try {
            // Reflective creation needs an accessible no-argument constructor. Any failure is
            // logged and navigation is skipped.
            startScreen(clazz.newInstance(), args);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void openGroupCall() {
        startScreen(new GroupCallFragment(), null);
    }
}
