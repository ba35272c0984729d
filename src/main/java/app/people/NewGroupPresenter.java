/*
 * Holds the draft group (name, a random color, an optional picture file, member ids and a non-zero
 * random id) and sends the create request. onCreateRequested checks the name and members and shows
 * progress. It then either calls createGroup at once or starts uploading the picture. An upload's
 * outcome arrives through EventBus in onEvent, which sends the request with the upload's location
 * and flags. onGroupCreateResult turns the reply into an error message, or into stored data and
 * the new chat. saveState and restoreState carry the name, color, picture, member ids and random
 * id across recreation.
 */
package app.people;

import android.os.Bundle;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import app.contacts.Contact;
import app.session.ChatManager;
import app.download.DownloadManager2;
import transfer.UploadResult;
import app.util.AppLog;
import app.util.ColorUtils;
import app.util.Utils;
import app.wire2.Message;
import messages.OutgoingMessage;
import rpc.RpcError;
import sessionmanager.NetworkManager;

class NewGroupPresenter extends BasePresenter<NewGroupView> implements EventBus.EventListener {

    private final AtomicReference<String> groupName;
    /**
     * Chosen at random in the constructor and replaced by the saved value on restore.
     */
    private int groupColor;
    private File groupPicFile;
    private List<Integer> memberIds;
    /**
     * The id returned by NetworkManager.sendRequest, which cancelPendingCreate and
     * discardPendingCreate use to cancel the request.
     */
    private int pendingRequestId;
    /**
     * 0 means no id has been chosen yet. Once set it is reused and saved, so each send attempt
     * carries the same randomId.
     */
    private long randomSeed;

    NewGroupPresenter(NewGroupView newGroupView) {
        super(newGroupView);
        groupName = new AtomicReference<>();
        groupColor = ColorUtils.randomMaterialColor();
    }

    private static Integer getMemberId(Contact c) {
        return c.user.getId();
    }

    private void handleCreateError(RpcError rpcError) {
        getView().hideProgressDialog();
        int resId;
        // Server error strings are mapped to messages. A "PARTICIPANT_MAX_" code carries the limit
        // after its 16-character prefix, so "PARTICIPANT_MAX_50" shows "Max participant count is
        // 50".
        if (rpcError.errorMessage.equals("SUBJECT_EMPTY")) {
            resId = R.string.enter_group_name;
        } else if (rpcError.errorMessage.equals("PARTICIPANT_SIZE_ERROR")) {
            resId = R.string.select_group_members;
        } else if (rpcError.errorMessage.startsWith("PARTICIPANT_MAX_")) {
            String countString = rpcError.errorMessage.substring(rpcError.errorMessage.indexOf("PARTICIPANT_MAX_") + "PARTICIPANT_MAX_".length());
            getView().showSnackbar("Max participant count is " + countString);
            return;
        } else {
            resId = R.string.error_when_process;
        }
        getView().showErrorCode(resId);
    }

    private static void updateGroupStorage(Message message) {
        ChatManager.getInstance().putInlines(message.inlines, false);
        ChatManager.getInstance().putEntities(message.entities, false);
    }

    private void onGroupCreated(Message msg) {
        getView().hideProgressDialog();
        getView().showErrorCode(R.string.group_created);
        // The new chat's id is taken from the first entity in the reply.
        long chatId = msg.entities.get(0).id;
        getView().openChat(chatId);
    }

    private void onGroupCreateResult(final Message message, final RpcError rpcError) {
        if (rpcError != null) {
            Utils.post(() -> handleCreateError(rpcError));
        } else {
            // Storage updates and the success callback go through Utils.post, while processMessage
            // runs directly inside the reply callback.
            Utils.post(() -> updateGroupStorage(message));
            ChatManager.getInstance().processMessage(message, false);
            Utils.post(() -> onGroupCreated(message));
        }
    }

    private void createGroup(UploadResult uploadResult) {
        OutgoingMessage newGroup = new OutgoingMessage();
        newGroup.text = groupName.get().trim();
        newGroup.entityIds.addAll(memberIds);
        // Pick a non-zero random id once and reuse it afterwards
        do {
            if (randomSeed != 0) break;
            randomSeed = Utils.random.nextLong();
        } while (randomSeed == 0);
        newGroup.randomId = randomSeed;
        // A null upload result means there is no picture; otherwise the upload's location and
        // flags go into the request.
        if (uploadResult != null) {
            newGroup.link = uploadResult.location;
            newGroup.flags = uploadResult.flags;
        }
        pendingRequestId = NetworkManager.getInstance().sendRequest(newGroup, (message, error) -> onGroupCreateResult(message, error));
        // The request id is bound through BasePresenter.bindRequest.
        bindRequest(pendingRequestId);
    }

    public void deleteGroupPicFile() {
        if (groupPicFile != null) {
            // The log records whether the delete succeeded; clearing the field means the next
            // create sends no picture.
            AppLog.logMessage("Delete groupPicFile photo : " + groupPicFile.delete());
            groupPicFile = null;
        }
        getView().clearGroupPicture();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getInstance().addObserver(this, EventBus.FILE_UPLOADED);
        EventBus.getInstance().addObserver(this, EventBus.FILE_UPLOAD_FAILED);
    }

    public void cancelPendingCreate() {
        NetworkManager.getInstance().postCancelRequest(pendingRequestId, false);
        if (groupPicFile != null) {
            DownloadManager2.getInstance().cancel(groupPicFile.getAbsolutePath());
        }
    }

    public void onCreateRequested(List<Contact> members) {
        // Checked in order: the name is not blank, the trimmed name is at most 32 characters (33
        // after trimming shows the error), and there is at least one member. A missing member list
        // returns silently.
        if (Utils.isBlank(groupName.get())) {
            getView().showErrorCode(R.string.enter_group_name);
            return;
        }
        if (groupName.get().trim().length() > 32) {
            getView().showSnackbar(AppShell.getLocalizedString(R.string.name_too_long).concat(" max : 32"));
            return;
        }
        if (members.size() == 0) {
            return;
        }
        // The ids are kept in the field so saveState can store them and createGroup can send them.
        memberIds = members.stream().map(c -> getMemberId(c)).collect(Collectors.toList());
        getView().showProgressDialog();
        if (groupPicFile == null) {
            createGroup(null);
        } else {
            // For this path the request is sent from onEvent once the upload has finished.
            DownloadManager2.getInstance().upload(groupPicFile.getAbsolutePath());
        }
    }

    public void onGroupIconClick() {
        getView().pickGroupIcon(R.string.group_icon, groupPicFile != null);
    }

    public int getMaxMembers() {
        // One fewer than ChatManager.maxGroupSize, so a maxGroupSize of 200 allows 199 picked
        // members.
        return ChatManager.getInstance().maxGroupSize - 1;
    }

    public void setGroupName(String name) {
        groupName.set(name);
        getView().onGroupNameChanged(name, groupColor);
    }

    public void discardPendingCreate() {
        NetworkManager.getInstance().postCancelRequest(pendingRequestId, false);
        if (groupPicFile != null) {
            DownloadManager2.getInstance().cancel(groupPicFile.getAbsolutePath());
        }
    }

    public void onGroupIconResult(int requestCode, boolean success, Bundle data) {
        // On success the result either deletes the picture or makes the cropped file the new
        // picture; a failed result that carries data shows an error.
        if (requestCode == 13103 && success) {
            if (data.getBoolean("delete_requested", false)) {
                deleteGroupPicFile();
                return;
            } else {
                String capturePath = data.getString("capture_file");
                String path = data.getString("cropped_file");
                File captureFile = capturePath == null ? null : new File(capturePath);
                setPicFile(captureFile, path != null ? new File(path) : null);
            }
        } else if (requestCode == 13103 && data != null) {
            getView().showErrorCode(R.string.error_when_process);
        }
    }

    public void refreshIconColor() {
        getView().updateColor(groupColor);
    }

    public void setPicFile(File small, File big) {
        // Only the second (cropped) file is kept as the group picture.
        groupPicFile = big;
        getView().showGroupPicture(groupPicFile);
    }

    public void restoreState(Bundle savedInstanceState) {
        groupName.set(savedInstanceState.getString("group_name"));
        groupColor = savedInstanceState.getInt("color");
        String picFile = savedInstanceState.getString("file_pic");
        if (!Utils.isBlank(picFile)) {
            groupPicFile = new File(picFile);
        }
        // A saved count of -1 means memberIds was null at save time.
        if (savedInstanceState.getInt("members_count") != -1) {
            memberIds = savedInstanceState.getIntegerArrayList("members");
        }
        randomSeed = savedInstanceState.getLong("random");
        // The view is told right away whether a picture was restored.
        if (groupPicFile == null) {
            getView().clearGroupPicture();
        } else {
            getView().showGroupPicture(groupPicFile);
        }
    }

    public void saveState(Bundle bundle) {
        bundle.putString("group_name", groupName.get());
        bundle.putInt("color", groupColor);
        bundle.putString("file_pic", groupPicFile == null ? null : groupPicFile.getAbsolutePath());
        bundle.putInt("members_count", memberIds == null ? -1 : memberIds.size());
        if (memberIds != null) {
            bundle.putIntegerArrayList("members", new ArrayList<>(memberIds));
        }
        bundle.putLong("random", randomSeed);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().removeObserver(this, EventBus.FILE_UPLOADED);
        EventBus.getInstance().removeObserver(this, EventBus.FILE_UPLOAD_FAILED);
        // An upload still running for the picture is cancelled when the presenter is destroyed.
        if (groupPicFile != null) {
            DownloadManager2.getInstance().cancel(groupPicFile.getAbsolutePath());
        }
    }

    @Override
    public void onEvent(int i, Object... objArr) {
        if (i == EventBus.FILE_UPLOADED) {
            String path = (String) objArr[0];
            // Events are matched to this draft by the picture's absolute path, so uploads of other
            // files are ignored.
            if (groupPicFile != null && path.equals(groupPicFile.getAbsolutePath())) {
                createGroup((UploadResult) objArr[1]);
            }
        } else if (i == EventBus.FILE_UPLOAD_FAILED) {
            String filePath = (String) objArr[0];
            if (groupPicFile != null && filePath.equals(groupPicFile.getAbsolutePath())) {
                getView().hideProgressDialog();
                getView().showErrorCode(R.string.can_not_upload_file);
            }
        }
    }
}
