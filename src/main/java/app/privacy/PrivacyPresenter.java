/*
 * Supplies the privacy list's data and handles its actions. Each rule row maps to a rule type byte
 * (stories 0, presence 1, groups 2, calls 3, profile picture 4, relay calls 6), which isEnabled,
 * getSummary and openDetail use. Summaries come from describeAudience, which condenses stored rule
 * lists into one phrase. The relay-calls toggle is the one change built as a request here; the
 * pending flag blocks repeat taps until onRpcDone hands the result to onPrivacyUpdated, which
 * stores it and refreshes the row. Listeners registered in onCreate and removed in onDestroy turn
 * bus events into view refreshes.
 */
package app.privacy;

import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.contacts.AppDataStore;
import app.session.ChatManager;

import java.util.ArrayList;

import app.util.Utils;

import app.wire.schema.CompositeResponse;
import app.wire.schema.EmptyIdListA;
import app.wire.schema.EmptyIdListC;
import app.wire.schema.IdListBase;
import app.wire.schema.IdListNarrow;
import app.wire.schema.IdListWide;
import app.wire.schema.ActionListResponse;

import rpc.RpcError;

class PrivacyPresenter extends BasePresenter<PrivacyView> implements EventBus.EventListener,PrivacyAdapter.ItemValues, PrivacyAdapter.ItemActions{
    /**
     * True from a relay-calls toggle until its response is handled; isEnabled disables that row
     * meanwhile and setToggle ignores further changes.
     */
    private boolean pending=false;

    PrivacyPresenter(PrivacyView view){
        super(view);
    }

    /**
     * Sums ids across IdListWide and IdListNarrow rules and takes a summary kind from the first
     * rule of any other class: EmptyIdListA gives 2, EmptyIdListC gives 1, any other gives 3. For
     * example, [EmptyIdListA, IdListNarrow of 3 ids] gives kind 2 and the everyone-except-3 text.
     * [EmptyIdListC, IdListWide of 5 ids] for type 0 gives the share-with-5-contacts text.
     */
    public static String describeAudience(byte type){
        ArrayList<IdListBase> rules = AppDataStore.getInstance().getPrivacyRules(type);
        // An empty rule list reads as nobody.
        if(rules.size()==0)
            return AppShell.getLocalizedString(R.string.nobody);

        int totalWide=0,totalNarrow=0, summaryType=-1;

        for(int i=0;i<rules.size();i++){
            IdListBase rule=rules.get(i);

            if(rule instanceof IdListWide) totalWide+=rule.ids.size();
            else if(rule instanceof IdListNarrow) totalNarrow+=rule.ids.size();
            else if(summaryType==-1){
                if(rule instanceof EmptyIdListA) summaryType=2;
                else if(rule instanceof EmptyIdListC) summaryType=1;
                else summaryType=3;
            }
        }

        // With no kind rule, narrow ids pick this branch ahead of wide ones; kind 2 with no narrow
        // ids reads as everybody.
        if(summaryType==2 || (summaryType==-1 && totalNarrow>0)){
            if(totalNarrow==0) return AppShell.getLocalizedString(R.string.everybody);

            return AppShell.appContext.getResources().getQuantityString(R.plurals.everyone_except_d_users,totalNarrow,totalNarrow);
        }
        else if(summaryType==3 || (summaryType==-1 && totalWide>0)){
            if(totalWide==0 && totalNarrow==0) return AppShell.getLocalizedString(R.string.my_contacts);
            if(totalWide==0) return AppShell.appContext.getResources().getQuantityString(R.plurals.my_contact_except_d_users,totalNarrow,totalNarrow);
            return AppShell.getLocalizedString(R.string.my_contacts_with_some_exceptions);
        }
        else if(summaryType==1){
            if(totalWide==0) return AppShell.getLocalizedString(R.string.nobody);
            // Type 0 uses its own contacts wording; every other type uses the allow-only-users
            // wording.
            if(type==0) return AppShell.appContext.getResources().getQuantityString(R.plurals.only_share_with_d_contacts,totalWide,totalWide);
            return AppShell.appContext.getResources().getQuantityString(R.plurals.allow_only_d_users,totalWide,totalWide);
        }

        // Reached only when rules exist, none is a kind rule, and every id list is empty.
        return "---";
    }

    private void onPrivacyUpdated(RpcError err, CompositeResponse res){
        // Cleared before handling either outcome so the toggle becomes usable again.
        pending=false;

        if(err==null){
            ChatManager.getInstance().putUsers(res.labels,false);
            ChatManager.getInstance().putChats(res.entries,false);
            // On success the returned actions are stored as the type 6 rules, which isChecked
            // reads for the relay toggle.
            AppDataStore.getInstance().putPrivacyRules(res.actions,(byte)6);
        }
        else getView().showErrorCode(R.string.error_when_process);

        // Runs after success or failure, redrawing the relay row with the cleared pending flag and
        // the current rules.
        getView().notifyItemChanged(PrivacyAdapter.ALWAYS_RELAY_CALLS);
    }

    private void onRpcDone(final CompositeResponse response, final RpcError error) {
        final PrivacyPresenter self = this;
        // Swaps the callback's (response, error) order and defers handling through Utils.post
        // instead of running it inside the request callback.
        Utils.post(() -> self.onPrivacyUpdated(error, response));
    }

    void reloadSettings(){
        getDataManager().loadPrivacySettings();
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Paired with the removals in onDestroy; both events only trigger redraws through onEvent.
        EventBus.getInstance().addListener(this, EventBus.PRIVACY_RULES_UPDATED);
        EventBus.getInstance().addListener(this, EventBus.BLOCKED_LIST_UPDATED);
    }

    @Override
    public boolean isEnabled(int itemIndex){
        // A rule row is enabled only while its type is not loading, and relay calls also need no
        // pending request. The blocked row and the two local toggles are always enabled, and any
        // other index returns false.
        return itemIndex==PrivacyAdapter.BLOCKED_CONTACTS ||
            (itemIndex==PrivacyAdapter.STORIES && !getDataManager().isLoadingPrivacyInfo((byte) 0)) ||
            (itemIndex==PrivacyAdapter.PROFILE_PICTURE && !getDataManager().isLoadingPrivacyInfo((byte) 4)) ||
            (itemIndex==PrivacyAdapter.PRESENCE && !getDataManager().isLoadingPrivacyInfo((byte) 1)) ||
            (itemIndex==PrivacyAdapter.CALLS && !getDataManager().isLoadingPrivacyInfo((byte) 3)) ||
            (itemIndex==PrivacyAdapter.GROUPS && !getDataManager().isLoadingPrivacyInfo((byte) 2)) ||
            itemIndex==PrivacyAdapter.READ_RECEIPTS ||
            itemIndex==PrivacyAdapter.TYPING_INDICATORS ||
            (itemIndex==PrivacyAdapter.ALWAYS_RELAY_CALLS && !getDataManager().isLoadingPrivacyInfo((byte) 6) && !pending);
    }

    @Override
    public void openDetail(int itemIndex){
        // Rows map to the same type bytes used in isEnabled and getSummary; only rule rows reach
        // here because the adapter wires openDetail only to them, and other indexes throw.
        if(itemIndex==PrivacyAdapter.STORIES) getView().openRuleEditor((byte)0);
        else if(itemIndex==PrivacyAdapter.PROFILE_PICTURE) getView().openRuleEditor((byte)4);
        else if(itemIndex==PrivacyAdapter.PRESENCE) getView().openRuleEditor((byte)1);
        else if(itemIndex==PrivacyAdapter.CALLS) getView().openRuleEditor((byte)3);
        else if(itemIndex==PrivacyAdapter.GROUPS) getView().openRuleEditor((byte)2);
        else throw new RuntimeException("UnImpl");
    }

    @Override
    public boolean isChecked(int toggleItem){
        if(toggleItem==PrivacyAdapter.READ_RECEIPTS) return getDataManager().isReadReceiptEnabled();
        else if(toggleItem==PrivacyAdapter.TYPING_INDICATORS) return getDataManager().isTypingNotifEnabled();
        else if(toggleItem==PrivacyAdapter.ALWAYS_RELAY_CALLS){
            // While rules load, and when none are stored, the toggle shows unchecked; otherwise it
            // is checked unless the first rule is EmptyIdListA, the class setToggle sends for
            // false.
            if(getDataManager().isLoadingPrivacyInfo((byte) 6)) return false;

            ArrayList<IdListBase> rules=getDataManager().getPrivacyRules((byte)6);
            if(rules.isEmpty()) return false;

            return !(rules.get(0) instanceof EmptyIdListA);
        }

        throw new RuntimeException("UnImpl irc");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        EventBus.getInstance().removeListener(this, EventBus.PRIVACY_RULES_UPDATED);
        EventBus.getInstance().removeListener(this, EventBus.BLOCKED_LIST_UPDATED);
    }

    @Override
    public void onEvent(int id, Object... params){
        // A rules update can touch every rule row, so -1 redraws all of them; a blocked-list
        // change redraws just the count row.
        if(id==EventBus.PRIVACY_RULES_UPDATED) getView().notifyItemChanged(-1);
        else if(id==EventBus.BLOCKED_LIST_UPDATED) getView().notifyItemChanged(PrivacyAdapter.BLOCKED_CONTACTS);
    }

    @Override
    public void onBlockedContactsClick(int itemIndex){
        if(itemIndex==PrivacyAdapter.BLOCKED_CONTACTS) getView().openBlockedContacts();
    }

    @Override
    public void setToggle(int toggleItem, boolean value){
        if(toggleItem==PrivacyAdapter.READ_RECEIPTS) getDataManager().setReadReceiptEnabled(value);
        else if(toggleItem==PrivacyAdapter.TYPING_INDICATORS) getDataManager().setTypingNotifEnabled(value);
        else if(toggleItem==PrivacyAdapter.ALWAYS_RELAY_CALLS) {
            // A second change before the response arrives is dropped.
            if(pending) return;
            pending = true;

            // Redraws the row at once so isEnabled, now seeing pending, disables it.
            getView().notifyItemChanged(PrivacyAdapter.ALWAYS_RELAY_CALLS);

            // The request carries type 6 and a single rule: EmptyIdListC to turn the option on,
            // EmptyIdListA to turn it off.
            ActionListResponse action = new ActionListResponse();
            action.status = (byte) 6;
            action.actionList.add(value ? new EmptyIdListC() : new EmptyIdListA());

            final PrivacyPresenter self = this;
            bindRequest(getDataManager().performRPCRequest(action, (response, error) -> self.onRpcDone(response, error)));
        }
    }

    @Override
    public String getSummary(int itemIndex){
        // The blocked row shows the size of ChatManager's blocked user list. Each rule row shows
        // loading text until its type has loaded, then the describeAudience phrase, and other
        // indexes throw.
        if(itemIndex==PrivacyAdapter.BLOCKED_CONTACTS) return String.valueOf(ChatManager.getInstance().blockedUsers.size());
        else if(itemIndex==PrivacyAdapter.STORIES) return getDataManager().isLoadingPrivacyInfo((byte) 0) ? AppShell.getLocalizedString(R.string.loading) : describeAudience((byte)0);
        else if(itemIndex==PrivacyAdapter.PROFILE_PICTURE) return getDataManager().isLoadingPrivacyInfo((byte) 4) ? AppShell.getLocalizedString(R.string.loading) : describeAudience((byte)4);
        else if(itemIndex==PrivacyAdapter.PRESENCE) return getDataManager().isLoadingPrivacyInfo((byte) 1) ? AppShell.getLocalizedString(R.string.loading) : describeAudience((byte)1);
        else if(itemIndex==PrivacyAdapter.CALLS) return getDataManager().isLoadingPrivacyInfo((byte) 3) ? AppShell.getLocalizedString(R.string.loading) : describeAudience((byte)3);
        else if(itemIndex==PrivacyAdapter.GROUPS) return getDataManager().isLoadingPrivacyInfo((byte) 2) ? AppShell.getLocalizedString(R.string.loading) : describeAudience((byte)2);

        throw new RuntimeException("UnImpl");
    }
}
