/*
 * Drives one privacy setting screen, keeping the chosen audience code in choice plus editable
 * allow and exclude id lists. All three are seeded in the constructor from the data manager's
 * stored rules and copied into initial snapshots. View events change this state and then set Done
 * from hasChanges, which compares against those snapshots. Saving goes through submitChanges,
 * which turns the state into an ActionListResponse request; the reply passes through onResult and
 * Utils.post to onSaved, which stores the returned users, chats and rules. getSelectionOrder stays
 * null until loadSettings has run for a known type.
 */
package privacy;

import android.os.Bundle;
import android.view.View;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.contacts.AppDataStore;

import java.util.ArrayList;
import java.util.Collections;

import app.session.ChatManager;

import rpc.RpcError;

import app.util.Utils;

import app.wire.schema.ActionListResponse;
import app.wire.schema.CompositeResponse;
import app.wire.schema.EmptyIdListA;
import app.wire.schema.EmptyIdListB;
import app.wire.schema.EmptyIdListC;
import app.wire.schema.IdListBase;
import app.wire.schema.IdListNarrow;
import app.wire.schema.IdListWide;

class PrivacyPresenter<V extends PrivacyView> extends BasePresenter<V>{
    /**
     * One of the PRIV_TYPE_* codes; it picks titles and descriptions and is sent as the request
     * status.
     */
    private final byte privacyType;
    private final int initialChoice;
    // 1 = nobody, 2 = everybody, 3 = my contacts
    private int choice  =-1;
    /**
     * The initial lists are filled once in the constructor and afterwards only re-sorted by
     * hasChanges.
     */
    private final ArrayList<Integer> initialAllowedIds = new ArrayList<>();
    private final ArrayList<Integer> allowedIds = new ArrayList<>();
    private final ArrayList<Integer> excludedIds = new ArrayList<>();
    private final ArrayList<Integer> initialExcludedIds = new ArrayList<>();
    /**
     * Display order of choice codes built by loadSettings; null before that or for an unknown
     * type.
     */
    private int[] selectionOrder;

    public PrivacyPresenter(V view, byte type) {
        super(view);
        privacyType = type;
        ArrayList<IdListBase> idList = getDataManager().getPrivacyRules(type);
        if(idList != null){
            // Only the first IdListNarrow is used; later ones are skipped by the break.
            for(IdListBase idl : idList) {
                if (idl instanceof IdListNarrow) {
                    excludedIds.addAll(idl.ids);
                    initialExcludedIds.addAll(idl.ids);
                    break;
                }
            }
            for(IdListBase idl : idList) {
                if (idl instanceof IdListWide) {
                    allowedIds.addAll(idl.ids);
                    initialAllowedIds.addAll(idl.ids);
                    break;
                }
            }
            // There is no break here, so when several markers are present the last one in the list
            // decides the choice.
            for(IdListBase idl : idList) {
                if (idl instanceof EmptyIdListB) {
                    choice = 3;
                }else if (idl instanceof EmptyIdListA) {
                    choice = 2;
                }else if (idl instanceof EmptyIdListC) {
                    choice = 1;
                }
            }
            // When no marker is found the default is 3 (my contacts) for stories and 2 (everybody)
            // for every other type.
            if(choice == -1){
                choice = type == PrivacyPresenter.PRIV_TYPE_STORIES
                        ?3
                        :2;
            }
        }
        initialChoice = choice;
    }
    private void submitChanges(){
        final ActionListResponse rpcReq = new ActionListResponse();
        // The choice marker goes into actionList first, followed by any id lists.
        rpcReq.status = privacyType;
        if(choice == 2){
            rpcReq.actionList.add(new EmptyIdListA());
        }else if(choice == 3){
            rpcReq.actionList.add(new EmptyIdListB());
        }else if(choice == 1){
            rpcReq.actionList.add(new EmptyIdListC());
        }
        // The allow list is skipped for everybody. Ids whose user ChatManager cannot return are
        // dropped, so a list of only unknown users is built empty.
        if(choice != 2 && allowedIds.size() > 0){
            IdListWide allowedList = new IdListWide();
            for(Integer id : allowedIds){
                if(ChatManager.getInstance().getUser(id) != null){
                    allowedList.ids.add(id);
                }
            }
            // For stories with my contacts the allow list is built but not added, which matches
            // canShowAllowList hiding it.
            if(privacyType == PRIV_TYPE_STORIES  && choice == 3){
            }else{
                rpcReq.actionList.add(allowedList);
            }
        }
        // Exclusions are not sent for nobody; otherwise the same known-user filter applies, and
        // the list is added even if filtering empties it.
        if(choice != 1 && excludedIds.size() > 0){
            IdListNarrow excludeList = new IdListNarrow();
            for(Integer id : excludedIds){
                if(ChatManager.getInstance().getUser(id) != null){
                    excludeList.ids.add(id);
                }
            }
            rpcReq.actionList.add(excludeList);
        }
        getView().resetState();
        // The callback's (res, err) goes to onResult unchanged, and onResult swaps it to onSaved's
        // (err, res) order.
        getDataManager().performRPCRequest(rpcReq, (res,err) -> onResult(res,err));
    }
    private void refreshDoneState(){
        getView().setDoneEnabled(hasChanges());
    }
    /**
     * On success res must be non-null, since its labels, entries and actions are read; on error
     * the view shows a generic error string.
     */
    private void onSaved(RpcError err, CompositeResponse res){
        getView().hideLoading();
        if(err == null){
            ChatManager.getInstance().putUsers(res.labels, false);
            ChatManager.getInstance().putChats(res.entries, false);
            AppDataStore.getInstance().setPrivacyRules(res.actions, privacyType);
            getView().refresh();
        }else{
            getView().showErrorCode(R.string.error_when_process);
        }
    }
    /**
     * Defers onSaved through Utils.post instead of running it inside the RPC callback.
     */
    private void onResult(CompositeResponse res, RpcError err){
        Utils.post(() -> onSaved(err,res));
    }
    private void onDiscard(){
        getView().refresh();
    }
    public CharSequence getDescription(){
        // Calls and profile picture have no description, so they get resId 0.
        int resId = (privacyType == PRIV_TYPE_STORIES
                ?R.string.stories_privacy_info_desc
                :privacyType == PRIV_TYPE_GROUPS
                ?R.string.group_privacy_info_desc
                : privacyType == PRIV_TYPE_PRESENCE
                ?R.string.setting_presence_personal_information_desc
                : privacyType == PRIV_TYPE_PERSONAL_INFO
                ?R.string.setting_pi_number_desc
                : 0);
        // A single space is returned instead of looking up resource 0.
        if(resId == 0){
            return " ";
        }
        return AppShell.getLocalizedString(resId);
    }
    /**
     * Copies the live list into an int array for the view. List type 1 means allowed and 2 means
     * excluded, the same codes onContactsPicked takes as addTo.
     */
    public void openExceptionsEditor(boolean allowed){
        ArrayList<Integer> dstList = (allowed ? allowedIds : excludedIds);
        int[] arr = new int[dstList.size()];
        for(int i=0; i < dstList.size(); i++){
            arr[i] = dstList.get(i);
        }
        getView().showExceptionList(
                (allowed ? 1 : 2),
                arr,
                (allowed?R.string.always_allow:R.string.never_allow));

    }
    /**
     * position is an index, so ArrayList.remove(int) runs and an out-of-range value throws
     * IndexOutOfBoundsException.
     */
    public void removeException(boolean allowed, int position){
        (allowed ? excludedIds : allowedIds).remove(position);
        getView().setListEnabled(false);
        refreshDoneState();
    }
    /**
     * Always returns true; with no changes it only refreshes the view.
     */
    public boolean onDonePressed(){
        if(hasChanges()) {
            submitChanges();
        }else {
            getView().refresh();
        }
        return true;
    }
    public int[] getSelectionOrder(){
        return selectionOrder;
    }
    /**
     * Returns the live list, so edits by callers affect hasChanges and submitChanges.
     */
    public ArrayList<Integer> getAllowedIds(){
        return allowedIds;
    }
    public ArrayList<Integer> getExcludedIds(){
        return excludedIds;
    }
    public boolean hasChanges(){
        // Cheap checks come first: a different choice or list size counts as a change without any
        // sorting.
        if((initialChoice != choice)
                || (initialAllowedIds.size() != allowedIds.size())
                || (initialExcludedIds.size() != excludedIds.size())) {
            return true;
        }
        // Sorting both lists in place makes order irrelevant. For example, initial [5, 3] and
        // current [3, 5] both become [3, 5] and count as unchanged. It also reorders the lists the
        // view reads.
        Collections.sort(initialAllowedIds);
        Collections.sort(allowedIds);
        if(!initialAllowedIds.equals(allowedIds)){
            return  true;
        }
        Collections.sort(initialExcludedIds);
        Collections.sort(excludedIds);
        return !initialExcludedIds.equals(excludedIds);
    }
    public boolean isChoice(int choice){
        return (this.choice == choice);
    }
    public int getTitleResId(){
        return (privacyType == PRIV_TYPE_STORIES
                ?R.string.who_can_see_my_stories
                :privacyType == PRIV_TYPE_PERSONAL_INFO
                ?R.string.who_can_see_my_phone_number
                :privacyType == PRIV_TYPE_PRESENCE
                ?R.string.who_can_see_my_last_seen_time
                :privacyType == PRIV_TYPE_GROUPS
                ?R.string.who_can_add_me_to_groups
                :privacyType == PRIV_TYPE_CALLS
                ?R.string.who_can_call_me
                :privacyType == PRIV_TYPE_PROFILE_PIC
                ?R.string.who_can_see_my_profile_pic
                :R.string.app_name);
    }
    public void onChoiceSelected(int toggleButtonId){
        // NO_ID means no button is checked and leaves the state as it is. An unrecognised id keeps
        // the old choice but still refreshes Done.
        if(toggleButtonId == View.NO_ID){
            return;
        }
        if(toggleButtonId == R.id.privacy_choice_everybody){
            choice = 2;
        }else if(toggleButtonId == R.id.privacy_choice_nobody){
            choice = 1;
        }else if(toggleButtonId == R.id.privacy_choice_my_contacts){
            choice = 3;
        }
        getView().setListEnabled(false);
        refreshDoneState();
    }
    public void onContactsPicked(int addTo, boolean applyChanges, Bundle extras){
        // A cancelled pick or missing extras changes nothing.
        if(!applyChanges || extras == null){
            return;
        }
        ArrayList<Integer> ids = extras.getIntegerArrayList("result");
        if(ids == null || ids.isEmpty()){
            return;
        }
        ArrayList<Integer> list;
        // Adding an id to one list removes it from the other, so this path never leaves an id in
        // both; the contains checks stop duplicates.
        for(Integer id : ids){
            if(addTo == 1){
                if(!allowedIds.contains(id)){
                    allowedIds.add(id);
                }
                list = excludedIds;
            }else if(addTo == 2){
                if(!excludedIds.contains(id)){
                    excludedIds.add(id);
                }
                list = allowedIds;
            }else{
                continue;
            }
            // id is an Integer, so this calls remove(Object) and removes by value, not by index.
            list.remove(id);
        }
        getView().setListEnabled(true);
        refreshDoneState();
    }
    public void loadSettings(){
        // While the privacy info is still loading only a refresh happens, and selectionOrder is
        // not built.
        if(getDataManager().isLoadingPrivacyInfo(privacyType)){
            getView().refresh();
            return;
        }
        int resId;
        switch(privacyType){
            case PRIV_TYPE_STORIES:
                resId = R.string.stories;
                break;
            case PRIV_TYPE_PRESENCE:
                resId = R.string.presence;
                break;
            case PRIV_TYPE_CALLS:
                resId = R.string.calls;
                break;
            case PRIV_TYPE_GROUPS:
                resId = R.string.groups;
                break;
            case PRIV_TYPE_PROFILE_PIC:
                resId = R.string.profile_picture;
                break;
            case PRIV_TYPE_PERSONAL_INFO:
                resId = R.string.phone_number;
                break;
            default:{
                getView().refresh();
                return;
            }
        }
        // Stories offer two options without everybody; other types offer three.
        selectionOrder = new int[(privacyType == PRIV_TYPE_STORIES ? 2 : 3)];
        if(selectionOrder.length == 2){
            selectionOrder[0] = 3; // my contacts
            selectionOrder[1] = 1; // nobody
        }else{
            selectionOrder[0] = 2; // everybody
            selectionOrder[1] = 3; // my contacts
            selectionOrder[2] = 1; // nobody
        }
        getView().showTitle(resId);
        getView().setListEnabled(true);
    }
    /**
     * Stories with my contacts hide the allow list; otherwise it shows only for my contacts (3) or
     * nobody (1).
     */
    public boolean canShowAllowList(){
        return ((privacyType == PRIV_TYPE_STORIES && choice == 3)
                ?false
                :(choice == 3 || choice == 1));
    }
    public boolean canShowExcludeList(){
        return (choice == 3 || choice == 2);
    }
    /**
     * With pending changes the view asks first: confirming saves through submitChanges and
     * discarding refreshes. False tells the caller not to leave yet.
     */
    public boolean confirmExit(){
        if(hasChanges()){
            getView().confirmDiscard(() -> submitChanges(), () -> onDiscard());
            return false;
        }else{
            return true;
        }
    }
    /**
     * Codes passed in as type; stories gets its own default choice, option order and allow-list
     * handling.
     */
    public static final byte PRIV_TYPE_STORIES = 0;
    public static final byte PRIV_TYPE_PRESENCE = 1;
    public static final byte PRIV_TYPE_GROUPS = 2;
    public static final byte PRIV_TYPE_CALLS = 3;
    public static final byte PRIV_TYPE_PROFILE_PIC = 4;
    public static final byte PRIV_TYPE_PERSONAL_INFO = 5;
}
