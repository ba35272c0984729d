package app.room;

import app.base.BaseActivity;
import app.base.BaseView;

/**
 * Screen callbacks for joining a room, opening profiles and giving a handle for the call.
 */
public interface RoomJoinView extends BaseView {

    void showParticipantProfile(int userId);
    void refreshContent();
    /**
     * Passed to VoipCallLauncher.launch.
     */
    BaseActivity getCallHandle();
    void reportJoinFailed();
    void showOwnProfile();
    void close();
}
