/*
 * Edits a group's name, photo and member permission bits, then sends the changes as a
 * GroupRequest. The group is resolved in the constructor, and loadGroupInfo fills the view and
 * resets the edited flags to the saved ones. Each edit calls refreshSaveState, which enables
 * saving only when something differs from the stored chat. On submit, a changed photo with a file
 * is uploaded first, and saveGroup runs when the matching fileUploaded event arrives. Otherwise
 * saveGroup runs at once. A successful save writes the new values into the cached Chat and posts a
 * refresh event.
 */
package app.groupedit;

import android.os.Bundle;
import android.util.Log;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.components.NullSafePair;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import db.cache.ChatStore;

import app.chat.message.Chat;

import api.GroupRequest;

import app.download.DownloadManager2;
import transfer.UploadResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.session.ChatManager;

import sessionmanager.NetworkManager;

import app.util.Utils;

import app.wire2.Message;

import rpc.RpcError;

class GroupEditPresenter<V extends GroupEditView> extends BasePresenter<V> implements EventBus.EventListener {
    /**
     * Holds the edited name untrimmed. It is trimmed when compared and when sent.
     */
    private final AtomicReference<String> nameInput = new AtomicReference<>();
    private Chat group;
    /**
     * Edited permission bits. loadGroupInfo sets them from group.permissions; they are written
     * back only after a successful save.
     */
    private int flags;
    private boolean paused;
    private File photoFile;
    /**
     * 0 until a photo is set or cleared, then 1. While it is 1, submitting sends a picture change.
     */
    private int iconEdited;
    private boolean photoPicked;

    GroupEditPresenter(final V view, final Bundle bundle) {
        super(view);

        final long chatId = bundle.getLong("chat_id");
        this.iconEdited = 0;

        // A chatId of 0 or less leaves group null. Otherwise memory is checked first, then
        // ChatStore, and a chat found in the store is put back into ChatManager.
        if (chatId > 0) {
            this.group = ChatManager.getInstance().getChat(chatId);
            if (this.group == null) {
                this.group = ChatStore.getInstance().loadChat(chatId);

                if (this.group != null) ChatManager.getInstance().putChat(this.group, true);
            }
        }
    }

    private MemberEntry createItem(final int labelRes, final int flag, final int tmpFlags) {
        final MemberEntry item = new MemberEntry();
        item.id = flag;
        // Each row's id is its bit. Example: with tmpFlags 5, the rows for bits 1 and 4 start
        // checked.
        item.checked = (flag & tmpFlags) != 0;
        item.labelResId = labelRes;
        return item;
    }

    private void onGroupSaved(final boolean iconEdited, final GroupRequest req) {
        this.group.permissions = this.flags;
        this.group.name = this.nameInput.get();

        // The picture fields are copied only when the request carried a picture change, using the
        // name and dc it sent.
        if (iconEdited) {
            this.group.pictureDC = req.pictureDC;
            this.group.pictureName = req.pictureName;
        }
        // The screens showing the group (its details' header) show the new name and photo.
        EventBus.getInstance().post(EventBus.refreshInterface, 0x40);

        getView().refresh();
    }

    private void showSaveError(RpcError error) {
        getView().hideLoading();
        // Loading is always hidden, but no error is shown while the screen is paused.
        if (this.paused) return;

        if (error.errorMessage.equals("SELF_NOT_MEMBER") || error.errorMessage.equals("NOT_AUTHORIZED")) {
            getView().showErrorCode(R.string.you_are_not_allowed_to_perform_this_action);
        } else if (error.errorMessage.equals("GROUP_NOT_FOUND")) {
            getView().showErrorCode(R.string.group_not_found);
        } else {
            getView().showErrorCode(R.string.error_when_process);
        }
    }

    private void onSaveResult(final boolean iconEdited, final GroupRequest req, Message response, RpcError error) {
        // On success the local update is deferred through Utils.post, while processUpdate handles
        // the response directly in this callback.
        if (error == null) {
            Utils.post(() -> onGroupSaved(iconEdited, req));
            ChatManager.getInstance().processUpdate(response, false);
        } else {
            Utils.post(() -> showSaveError(error));
        }
    }

    private void saveGroup(final UploadResult uploadResult, final boolean iconEdited) {
        final GroupRequest req = new GroupRequest();
        req.chatId = this.group.id;
        req.name = this.nameInput.get().trim();
        req.flags = this.flags;
        req.iconOption = this.group.iconOption;

        if (iconEdited) {
            // Bit 1 of changes marks a picture change. A null uploadResult sends an empty name and
            // dc 0, which is the removal case from clearPhoto.
            req.changes |= 1;
            req.pictureName = uploadResult == null ? "" : uploadResult.name;
            req.pictureDC = uploadResult == null ? 0 : uploadResult.dc;
        }

        bindRequest(NetworkManager.getInstance()
                .sendRequest(req, (response, error) -> onSaveResult(iconEdited, req, response, error)));
    }

    private void refreshSaveState() {
        // Names are compared trimmed. Example: saved "Team " against input "Team", with equal
        // flags and no icon edit, leaves saving disabled.
        this.getView().setSaveEnabled(this.group.permissions != this.flags ||
                this.iconEdited != 0 ||
                !this.group.name.trim().equals(this.nameInput.get().trim()));
    }

    public void clearPhoto() {
        if (this.photoFile != null) {
            // Deletes the local cropped file; the result is only logged.
            final boolean deleted = this.photoFile.delete();
            Log.d("GroupEdit", "Delete group photo : " + deleted);
            this.photoFile = null;
        }

        this.photoPicked = false;
        // Setting iconEdited to 1 with no file makes submit call saveGroup with a null upload
        // result.
        this.iconEdited = 1;
        getView().resetPhoto();
        refreshSaveState();
    }


    public void onPhotoPicked() {
        this.photoPicked = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getInstance().addObserver(this, EventBus.fileUploaded);
        EventBus.getInstance().addObserver(this, EventBus.fileUploadFailed);
    }

    public void onSubmitClicked() {
        // In any connection state other than 3, an error is shown and nothing is sent.
        if (NetworkManager.getInstance().getConnectionState() != 3) {
            getView().showErrorCode(R.string.error_occur);
            return;
        }

        // Rejects a blank name, or one longer than 32 characters after trimming. A 33-character
        // name fails; " abc " passes and is sent as "abc".
        if (Utils.isBlank(this.nameInput.get()) || this.nameInput.get().trim().length() > 32) {
            getView().showSnackbar(AppShell.getLocalizedString(R.string.name_too_long).concat(" max : 32"));

            return;
        }
        getView().resetState();
        final boolean pictureChanged = this.iconEdited != 0;

        // With a new photo file the save waits for its upload, in onEvent. A cleared photo or an
        // unchanged one saves right away.
        if (pictureChanged && this.photoFile != null) {
            DownloadManager2.getInstance().upload(this.photoFile.getAbsolutePath());
        } else {
            saveGroup(null, pictureChanged);
        }
    }

    public void refreshIconOption() {
        // The option is enabled while a photo has been picked or a cropped file is held.
        this.getView().showIconOption(R.string.group_icon, this.photoPicked || this.photoFile != null);
    }

    public void onNameChanged(String text) {
        this.nameInput.set(text);
        this.getView().showName(text, this.group.type);
        refreshSaveState();
    }

    public void onActivityResult(final int code, final boolean resultOk, final Bundle extras) {
        // 13103 is the photo request. On success it either clears the photo on a delete request or
        // keeps only the cropped file as the photo. A failed result with extras shows an error;
        // one without extras shows nothing.
        if (code == 13103 && resultOk) {
            if (extras.getBoolean("delete_requested", false)) {
                clearPhoto();
            } else {
                final String captureFile = extras.getString("capture_file");
                final String croppedFile = extras.getString("cropped_file");
                setPhotoFiles(captureFile == null ? null : new File(captureFile),
                        croppedFile == null ? null : new File(croppedFile));
            }
        } else if (code == 13103 && extras != null) {
            getView().showErrorCode(R.string.error_when_process);
        }
    }

    public void setPhotoFiles(final File captureFile, final File croppedFile) {
        this.photoFile = croppedFile;
        this.photoPicked = false;
        this.iconEdited = 1;
        getView().showPhoto(this.photoFile);
        refreshSaveState();
    }

    public void onMemberFlagChanged(NullSafePair<Boolean, MemberEntry> newItem) {
        final boolean checked = newItem.getFirst();
        final MemberEntry entry = newItem.getSecond();
        final int flag = entry.id;
        boolean forceView = false;

        // Example: with flags 0, checking 4 also sets 1, giving 5, and redraws every switch.
        if (checked) {
            // flags 2, 4 and 8 also need flag 1 (send messages)
            if ((flag == 2 || flag == 4 || flag == 8) && (this.flags & 1) == 0) {
                this.flags = this.flags | 1;
                forceView = true;
            }

            this.flags = this.flags | flag;
        } else {
            // Unchecking 1 also clears 2, 4 and 8. Example: flags 15 become 0.
            if (flag == 1) {
                this.flags = this.flags & (~2) & (~8) & (~4);
                forceView = true;
            }
            this.flags = this.flags & (~flag);
        }

        refreshSaveState();
        // Redraws the switches only when bits other than the toggled one changed.
        if (forceView) getView().showFlags(this.flags);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.paused = false;
    }

    public void loadGroupInfo() {
        if (this.group == null) {
            getView().refresh();
            return;
        }

        List<MemberEntry> permissions = new ArrayList<>();
        // Each call resets flags to the saved permissions, dropping any unsaved switch changes.
        final int tmpFlags = this.flags = this.group.permissions;

        permissions.add(createItem(R.string.send_messages, 1, tmpFlags));
        permissions.add(createItem(R.string.send_files, 2, tmpFlags));
        permissions.add(createItem(R.string.send_location, 4, tmpFlags));
        permissions.add(createItem(R.string.send_contact, 8, tmpFlags));
        permissions.add(createItem(R.string.edit_group_icon_and_topic, 16, tmpFlags));
        // Bit 32 has no row, but whatever value it has in group.permissions is carried through
        // unchanged.
        permissions.add(createItem(R.string.start_stop_manage_brivovia, 64, tmpFlags));

        this.nameInput.set(this.group.name);

        getView().showGroupInfo(this.group.name, this.group.getTopic(), this.group.type);
        getView().showPermissions(permissions, this.group.canManage);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().removeObserver(this, EventBus.fileUploaded);
        EventBus.getInstance().removeObserver(this, EventBus.fileUploadFailed);

        // Cancels any pending upload of the current photo file when the screen goes away.
        if (this.photoFile != null) {
            DownloadManager2.getInstance().cancel(this.photoFile.getAbsolutePath());
        }
    }

    @Override
    public void onEvent(int id, Object... args) {
        if (id == EventBus.fileUploaded) {
            String path = (String) args[0];

            // Only events for the current photo's path count. Any other upload is ignored.
            if (this.photoFile != null && path.equals(this.photoFile.getAbsolutePath())) {
                saveGroup((UploadResult) args[1], true);
            }
        } else if (id == EventBus.fileUploadFailed) {
            String path = (String) args[0];

            if (this.photoFile != null && path.equals(this.photoFile.getAbsolutePath())) {
                this.getView().hideLoading();
                this.getView().showErrorCode(R.string.can_not_upload_file);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read by showSaveError to hold back error messages while paused.
        this.paused = true;
    }
}
