/*
 * Runs a two-step screen for starting a group chat. First comes a member picker with a bottom
 * sheet of the chosen contacts. Next then puts a name-and-picture step, shown by
 * GroupNameFragment, into the same container on a back stack. The picker reports picks through
 * onSelectionChanged, which fills the sheet's PersonListAdapter. The FAB hands the sheet's
 * contacts to NewGroupPresenter, which answers through the NewGroupView methods. When the
 * arguments carry a "to_exclude" id array, the screen only picks members: Next returns the chosen
 * ids as a result and closes. Throughout, a non-null pickerFragment marks the name step.
 */
package app.people;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.widget.FAB;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import app.base.BackHandler;
import app.base.Navigator;
import app.base2.ContainerBaseFragment;
import app.contacts.Contact;
import userpicker.UserListFragment;
import userpicker.UserPickerListeners;
import app.util.AppLog;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;
import chat.ConversationFragment;
import photopicker.PhotoPickerFragment;

public class NewGroupFragment extends ContainerBaseFragment implements NewGroupView, UserListFragment.UserPickerListener, GroupNameFragment.GroupNameCallbacks, BackHandler {

    private ProgressDialog progressDialog;
    private FrameLayout containerLayout;
    private LinearLayout bottomSheet;
    /**
     * The picker is created in onCreate or restored from saved state, but it is added to the
     * container only on first creation, in onViewCreated; it also receives the search queries.
     */
    private UserListFragment memberListFragment;
    private TextView memberCountView;
    private MaterialButton nextButton;
    private RecyclerView memberList;
    /**
     * The spring that is moving the bottom sheet right now; onSheetEnd clears it, so null means
     * the sheet is at rest.
     */
    private SpringAnimation sheetSpring;
    private MenuItem searchItem;
    /**
     * Non-null only while the name step is shown: onNextClick sets it, onCreate restores it and a
     * back press that pops the step clears it. Most callbacks test it to tell the two steps apart.
     */
    private GroupNameFragment pickerFragment;
    /**
     * Ids already in the group. onViewCreated sorts them so isContactAlreadyAdded can
     * binary-search them; null in normal creation mode.
     */
    private int[] excludedIds;
    private SearchView searchView;
    /**
     * The toolbar subtitle saved before the name step opens; onViewDestroyed puts it back.
     */
    private CharSequence savedSubtitle;
    private FAB fab;
    private NewGroupPresenter presenter;

    /**
     * Builds the toolbar search field without a submit button and restyles its inner text field
     * with the app font, theme colors and zero padding.
     */
    private SearchView createSearchView() {
        SearchView searchView = new SearchView(requireActivity());
        searchView.setSubmitButtonEnabled(false);
        EditText editText = (EditText) searchView.findViewById(com.cyvevo.ondjoss.R.id.search_src_text);
        editText.setHint(com.cyvevo.ondjoss.R.string.action_search);
        editText.setPadding(0, 0, 0, 0);
        editText.setTypeface(Fonts.inputFont());
        editText.setTextColor(ThemeColors.getColor(ThemeColors.INPUT_TEXT));
        editText.setHintTextColor(ColorUtils.getResolvedColor(com.cyvevo.ondjoss.R.color.grey_500));
        return searchView;
    }

    /**
     * Tapping a chip in the bottom sheet hands that contact back to the picker's selectContact;
     * the tap is ignored when there is no picker.
     */
    private void toggleMember(Contact contact) {
        if (memberListFragment == null) return;
        memberListFragment.selectContact(contact);
    }

    /**
     * Runs on a FAB click. onGroupNameChanged shows the FAB only during the name step and only
     * while the name is not blank, and the sheet adapter's items are the members sent to the
     * presenter.
     */
    private void onCreateClick(PersonListAdapter adapter, View view) {
        presenter.onCreateRequested(adapter.getItems());
    }

    private static Integer getMemberId(Contact contact) {
        return contact.user.id;
    }

    private void onNextClick(PersonListAdapter adapter, View view) {
        List<Contact> members = adapter.getItems();
        // Next does nothing while the sheet is empty, or before onCreateOptionsMenu has created
        // searchItem.
        if (members == null || members.size() == 0) return;
        if (searchItem == null) return;
        // In add-members mode the chosen ids go back as an integer list under "result" and the
        // screen closes. The close waits 400 ms when the "delay_close" argument is set.
        if (excludedIds != null) {
            List<Integer> arrayList = members.stream().map(c -> getMemberId(c)).collect(Collectors.toList());
            Bundle bundle = new Bundle();
            bundle.putIntegerArrayList("result", (ArrayList) arrayList);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            dispatchResult(true, intent.getExtras());
            if (getArguments().getBoolean("delay_close")) {
                Utils.postWithDelay(() -> Navigator.close(this), 400L);
            } else {
                Navigator.close(this);
            }
            return;
        }
        // Enter the name step: remember the subtitle, fold and hide search, hide the FAB at once
        // and slide the sheet down. onViewDestroyed undoes each of these.
        savedSubtitle = toolbar2.getSubtitle();
        if (searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
        searchItem.setVisible(false);
        toolbar2.setSubtitle(com.cyvevo.ondjoss.R.string.picture_and_group_name);
        fab.hide(false);
        setSheetShown(false, true);
        String tag = GroupNameFragment.TAG;
        pickerFragment = new GroupNameFragment();
        // Replacing the picker and adding the transaction to the back stack is what lets
        // onBackPressed pop back to the member list.
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(com.cyvevo.ondjoss.R.anim.fade_enter, com.cyvevo.ondjoss.R.anim.fade_exit, com.cyvevo.ondjoss.R.anim.fade_enter, com.cyvevo.ondjoss.R.anim.fade_exit)
                .replace(com.cyvevo.ondjoss.R.id.fragment_container, pickerFragment, tag)
                .addToBackStack(null)
                .commit();
    }

    private void onCreateCancel(DialogInterface dialog) {
        presenter.cancelPendingCreate();
    }

    private void onCancelButton(DialogInterface dialog, int which) {
        dialog.dismiss();
        presenter.cancelPendingCreate();
    }

    private void onSheetEnd(DynamicAnimation animation, boolean z, float f, float f2) {
        // Clearing the field when the spring finishes tells setSheetShown that no animation is
        // running.
        sheetSpring = null;
    }

    private void onSheetMove(DynamicAnimation animation, float f, float f2) {
        // Keeps the container's bottom padding equal to the visible part of the sheet, so the
        // content above it is not covered. For a 400 px sheet at translation 100 the padding is
        // 300, and it drops to 0 when the sheet is fully below the edge.
        int height = (int) (bottomSheet.getLayoutParams().height - f);
        containerLayout.setPadding(containerLayout.getPaddingLeft(), containerLayout.getPaddingTop(), containerLayout.getPaddingRight(), height);
    }

    /**
     * Slides the sheet between translation 0 (fully shown) and its own height (fully below the
     * bottom edge).
     */
    private void setSheetShown(boolean shown, boolean animate) {
        // A running spring is cancelled first so two animations never drive translationY at the
        // same time.
        if (sheetSpring != null) {
            sheetSpring.cancel();
        }
        if (shown) {
            sheetSpring = new SpringAnimation(bottomSheet, DynamicAnimation.TRANSLATION_Y, 0.0f);
        } else {
            LinearLayout linearLayout = bottomSheet;
            sheetSpring = new SpringAnimation(linearLayout, DynamicAnimation.TRANSLATION_Y, linearLayout.getLayoutParams().height);
        }
        // A damping ratio of 1 is critical damping, so the sheet settles without bouncing.
        sheetSpring.getSpring().setDampingRatio(1.0f);
        sheetSpring.getSpring().setStiffness(1500.0f);
        sheetSpring.addEndListener((animation, z, f, f2) -> this.onSheetEnd(animation, z, f, f2));
        sheetSpring.addUpdateListener((animation, f, f2) -> this.onSheetMove(animation, f, f2));
        sheetSpring.start();
        // Without animation the spring is started and then jumped straight to its end position.
        if (!animate) {
            sheetSpring.skipToEnd();
        }
    }

    @Override
    public void onGroupNameChanged(String name, int color) {
        if (pickerFragment != null) pickerFragment.showMessage(name, color);
        // The FAB, which creates the group, is offered only when Utils.isBlank does not report the
        // name empty.
        if (Utils.isBlank(name)) {
            fab.hide(true);
        } else {
            fab.show(true);
        }
    }

    @Override
    public void clearGroupPicture() {
        // Picture updates from the presenter are dropped outside the name step.
        if (pickerFragment == null) return;
        pickerFragment.clearAvatar();
    }

    @Override
    public void showGroupPicture(File file) {
        if (pickerFragment == null) return;
        pickerFragment.loadAvatar(file);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new NewGroupPresenter(this);
        if (savedInstanceState != null) {
            // Both child fragments are looked up by the keys onSaveInstanceState stored.
            // pickerFragment has to be restored before presenter.restoreState runs, because the
            // picture callbacks that method makes only reach an existing picker.
            memberListFragment = (UserListFragment) getChildFragmentManager().getFragment(savedInstanceState, UserListFragment.STATE_KEY);
            pickerFragment = (GroupNameFragment) getChildFragmentManager().getFragment(savedInstanceState, GroupNameFragment.TAG);
            presenter.restoreState(savedInstanceState);
        } else {
            // On first creation a new picker is made here; onViewCreated attaches it to the
            // container.
            memberListFragment = UserListFragment.newInstance(true, false, false);
        }
        setHasOptionsMenu(true);
        setTitleRes2(com.cyvevo.ondjoss.R.string.new_group);
    }

    @Override
    public void onInfoClicked(Contact user, int position) {
        UserPickerListeners.dispatchInfoClick(this, user, position);
    }

    @Override
    public void updateColor(int color) {
        if (pickerFragment == null) return;
        // Shows the sheet's chosen members in the name step, tinted with the presenter's group
        // color.
        List<Contact> members = ((PersonListAdapter) memberList.getAdapter()).getItems();
        pickerFragment.showMembers(members, color);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item collapses into the SearchView, and its text changes go straight to the
        // picker; search is disabled when there is no picker.
        searchItem = menu.add(com.cyvevo.ondjoss.R.string.action_search);
        searchItem.setIcon(com.cyvevo.ondjoss.R.drawable.ic_search_black_24dp);
        searchView = createSearchView();
        LinearLayout linearLayout = searchView.findViewById(com.cyvevo.ondjoss.R.id.search_edit_frame);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
        // Zero margins and a transparent plate (color 0) let the field blend into the toolbar.
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        searchView.findViewById(com.cyvevo.ondjoss.R.id.search_plate).setBackgroundColor(0);
        searchItem.setActionView(searchView);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        if (memberListFragment == null) {
            searchItem.setEnabled(false);
        } else {
            searchView.setOnQueryTextListener(memberListFragment);
        }
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Posting defers hiding the keyboard until the expansion has run.
                Utils.post(() -> hideKeyboard());
                return true;
            }

            private void hideKeyboard() {
                KeyboardUtils.hideKeyboard(searchView);
            }
        });
        if (searchItem.getIcon() != null) {
            // mutate gives this item its own drawable state, so the tint does not spread to other
            // places using the same icon.
            searchItem.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.TOOLBAR_ICON), PorterDuff.Mode.SRC_IN));
        }
    }

    @Override
    public void onHeaderClicked(int position) {
        UserPickerListeners.dispatchHeaderClick(this, position);
    }

    @Override
    public void openChat(long chatId) {
        Bundle bundle = new Bundle();
        bundle.putLong("chat_id", chatId);
        Navigator.prepareLeave(this);
        openFragmentWithArgs(new ConversationFragment(), bundle);
    }

    @Override
    public void onNameChanged(String name) {
        // Name edits count only while the name step is shown; the presenter stores the name and
        // calls back onGroupNameChanged.
        if (pickerFragment == null) return;
        presenter.setGroupName(name);
    }

    @Override
    public void onAvatarClicked(Contact user, int position) {
        UserPickerListeners.dispatchAvatarClick(this, user, position);
    }

    @Override
    public boolean isContactAlreadyAdded(int id) {
        // Depends on excludedIds being sorted. For {3, 8, 15}, id 8 is found at index 1 and gives
        // true, while id 9 gets a negative result and gives false.
        return excludedIds != null && Arrays.binarySearch(excludedIds, id) >= 0;
    }

    @Override
    public void onViewDestroyed() {
        // Reverses what onNextClick did: the subtitle comes back, the sheet slides up, the FAB is
        // hidden and the search item is shown again.
        toolbar2.setSubtitle(savedSubtitle);
        setSheetShown(true, true);
        fab.hide(false);
        if (searchItem != null) {
            searchItem.setVisible(true);
        }
    }

    @Override
    public void onSelectionChanged(Contact contact, boolean selected) {
        if (memberListFragment == null) return;
        Set<Contact> members = memberListFragment.getSelectedContacts();

        // Over the limit, the contact just picked is removed from the returned set again, the
        // picker is refreshed and an error is shown. With getMaxMembers at 199, a 200th pick is
        // undone here.
        if (members.size() > presenter.getMaxMembers()) {
            members.remove(contact);
            memberListFragment.refresh5();
            showErrorCode(com.cyvevo.ondjoss.R.string.max_members_reached);
            return;
        }
        // After a pick made from search results, clearing both the query and the picker's filter
        // brings back the full list.
        if (selected && searchItem != null && searchItem.isActionViewExpanded() && searchView != null) {
            memberListFragment.onQueryTextChange("");
            searchView.setQuery("", false);
        }
        // The count label is rewritten only when at least one contact is chosen; with none, the
        // sheet is hidden below.
        if (members.size() != 0) {
            memberCountView.setText(getResources().getQuantityString(com.cyvevo.ondjoss.R.plurals.__member_s, members.size(), members.size()));
        }
        ((PersonListAdapter) memberList.getAdapter()).setItems(members);
        // Subtitle, scroll and sheet are driven only in the member step; during the name step the
        // sheet stays down. The subtitle shows the count against getMaxMembers, such as 3 and 199,
        // or asks for members when none are chosen.
        if (pickerFragment == null) {
            if (this.excludedIds == null) {
                toolbar2.setSubtitle(members.isEmpty() ? getString(com.cyvevo.ondjoss.R.string.select_members) : getString(com.cyvevo.ondjoss.R.string._d_of_d_members, members.size(), presenter.getMaxMembers()));
            }
            RecyclerView recyclerView = memberList;
            // Scrolls the horizontal list to the newest chip at its end.
            recyclerView.getLayoutManager().scrollToPosition((members.size() - 1));
            // true ^ isEmpty() is the negation, so the sheet is shown whenever at least one member
            // is chosen.
            setSheetShown(true ^ members.isEmpty(), true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.saveState(outState);
        // Pairs with onCreate: the picker is always stored, the name step only while it exists.
        getChildFragmentManager().putFragment(outState, UserListFragment.STATE_KEY, memberListFragment);
        if (pickerFragment != null) {
            getChildFragmentManager().putFragment(outState, GroupNameFragment.TAG, pickerFragment);
        }
    }

    @Override
    public void onPhotoRequested() {
        presenter.onGroupIconClick();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            // The picker is added only on first creation. executePendingTransactions attaches it
            // at once, and after a restore the fragment manager re-creates the child itself.
            getChildFragmentManager().beginTransaction().add(com.cyvevo.ondjoss.R.id.fragment_container, memberListFragment).commit();
            getChildFragmentManager().executePendingTransactions();
        }
        // Add-members mode comes from the "to_exclude" argument; sorting here is what keeps the
        // binary search in isContactAlreadyAdded valid.
        excludedIds = getArguments() == null ? null : getArguments().getIntArray("to_exclude");
        if (excludedIds != null) {
            Arrays.sort(excludedIds);
            setTitle(getArguments().getString("android.intent.extra.TITLE"));
        }
        if (excludedIds == null) {
            setSubtitleRes(com.cyvevo.ondjoss.R.string.select_members);
            setSubtitleTextSize(1, 12);
        }
        // The sheet starts one full height below its place, so it stays hidden until a member is
        // chosen.
        bottomSheet.setTranslationY(bottomSheet.getLayoutParams().height);
        memberList.setLayoutManager(new LinearLayoutManager(requireActivity(), RecyclerView.HORIZONTAL, false));
        // One adapter feeds the sheet, and the FAB and Next handlers both capture it to read the
        // chosen members.
        PersonListAdapter adapter = new PersonListAdapter(c -> toggleMember(c));
        memberList.setAdapter(adapter);
        fab.hide(false);
        fab.setOnClickListener(v -> onCreateClick(adapter, v));
        nextButton.setOnClickListener(v -> onNextClick(adapter, v));
        if (excludedIds != null) {
            nextButton.setText(com.cyvevo.ondjoss.R.string.add);
        }
    }

    @Override
    protected void populateLayout(FrameLayout content, Bundle savedInstanceState, LayoutInflater inflater) {
        // The container fills the content (-1 is MATCH_PARENT) and holds either child fragment
        // under the fragment_container id.
        containerLayout = new FrameLayout(content.getContext());
        containerLayout.setId(com.cyvevo.ondjoss.R.id.fragment_container);
        content.addView(containerLayout, LayoutParamsFactory.create(-1, -1));
        bottomSheet = new LinearLayout(content.getContext()) {
            // Returning false from hasOverlappingRendering lets the view skip an offscreen layer
            // when it is drawn with alpha.
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        bottomSheet.setOrientation(LinearLayout.VERTICAL);
        // The 134 dp sheet height is the sum of its rows: a 6 dp shadow, a 48 dp count-and-button
        // row and an 80 dp member list. setSheetShown and onSheetMove use this height as the
        // hidden offset.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, Utils.dpToPxRounded(134.0f));
        // 80 is Gravity.BOTTOM, which pins the sheet to the bottom edge.
        layoutParams.gravity = 80;
        content.addView(bottomSheet, layoutParams);
        View view = new View(content.getContext());
        view.setBackground(ContextCompat.getDrawable(content.getContext(), com.cyvevo.ondjoss.R.drawable.place_picker_shadow));
        bottomSheet.addView(view, LayoutParamsFactory.createLinear(-1, Utils.dpToPxRounded(6.0f)));
        LinearLayout linearLayout = new LinearLayout(content.getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        bottomSheet.addView(linearLayout, LayoutParamsFactory.create(-1, Utils.dpToPxRounded(48.0f)));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setPadding(Utils.dpToPxRounded(14.0f), 0, Utils.dpToPxRounded(14.0f), 0);
        memberCountView = new TextView(content.getContext());
        linearLayout.addView(memberCountView, LayoutParamsFactory.createLinear(-2, -2));
        memberCountView.setTypeface(Fonts.labelFont());
        memberCountView.setTextColor(ThemeColors.getColor(ThemeColors.LABEL_TEXT));
        View frameLayout = new View(content.getContext());
        // A zero-size spacer with weight 1 takes the free width and pushes Next to the end of the
        // row.
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, 0);
        layoutParams2.weight = 1.0f;
        linearLayout.addView(frameLayout, layoutParams2);
        nextButton = new MaterialButton(content.getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        nextButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        linearLayout.addView(nextButton, LayoutParamsFactory.createLinear(-2, Utils.dpToPxRounded(38.0f)));
        nextButton.setMinHeight(0);
        nextButton.setText(com.cyvevo.ondjoss.R.string.next);
        nextButton.setAllCaps(false);
        nextButton.setCornerRadius(Utils.dpToPxRounded(30.0f));
        memberList = new ODRecyclerView(content.getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };
        bottomSheet.addView(memberList, LayoutParamsFactory.createLinear(-1, Utils.dpToPxRounded(80.0f)));
        fab = new FAB(content.getContext());
        // The FAB sits at the bottom end with 16 dp margins, over the area the sheet covers.
        content.addView(fab, LayoutParamsFactory.createWithGravity(-2, -2, Gravity.BOTTOM | Gravity.END, Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f), Utils.dpToPxRounded(16.0f)));
        fab.setImageResource(com.cyvevo.ondjoss.R.drawable.ic_done_white_24dp);
    }

    @Override
    public void showProgressDialog() {
        // In the name step, progress shows inside GroupNameFragment around the FAB instead of in a
        // dialog.
        if (pickerFragment != null) {
            pickerFragment.showProgress(fab);
            return;
        }
        progressDialog = new ProgressDialog(requireActivity());
        progressDialog.setTitle(null);
        progressDialog.setMessage(getString(com.cyvevo.ondjoss.R.string.group_creation));
        progressDialog.setIndeterminate(true);
        // Back and outside touches cannot cancel the dialog; its Cancel button dismisses it and
        // cancels the pending create.
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(c -> onCreateCancel(c));
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(com.cyvevo.ondjoss.R.string.cancel), (d, i) -> onCancelButton(d, i));
        progressDialog.show();
        // The dialog's buttons exist only after show, so the styling comes afterwards and is
        // null-checked.
        TextView btn = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (btn != null) {
            btn.setTypeface(Fonts.buttonFont());
            btn.setAllCaps(false);
            btn.setTextColor(ColorUtils.getResolvedColor(com.cyvevo.ondjoss.R.color.red_400));
            KeyboardUtils.styleView(btn, null);
        }
        if (progressDialog.getWindow() != null) {
            TextView message = (TextView) progressDialog.getWindow().findViewById(android.R.id.message);
            if (message != null) {
                message.setTypeface(Fonts.messageFont());
            }
        }
    }

    @Override
    public void onDataReceived(int requestCode, boolean success, Bundle data) {
        super.onDataReceived(requestCode, success, data);
        // The presenter ignores results other than its icon-picker request code.
        presenter.onGroupIconResult(requestCode, success, data);
    }

    @Override
    public void onViewReady() {
        presenter.refreshIconColor();
    }

    @Override
    public void pickGroupIcon(int titleRes, boolean hasPic) {
        // 13103 must match the request code that NewGroupPresenter.onGroupIconResult checks.
        PhotoPickerFragment.launchSquareCrop(titleRes, hasPic, this, 13103);
    }

    @Override
    public boolean onBackPressed() {
        // The order matters. An expanded search is collapsed first. Next, a create in progress in
        // the name step is stopped, and then the name step is popped. Only when nothing is left is
        // a negative result sent and the screen left. The method always returns true.
        if (toolbar2 != null && toolbar2.hasExpandedActionView()) {
            toolbar2.collapseActionView();
            return true;
        }
        if (pickerFragment != null && pickerFragment.isProgressVisible()) {
            pickerFragment.hideProgress(fab);
            presenter.discardPendingCreate();
        }
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            // Clearing pickerFragment makes the callbacks behave as in the member step again.
            pickerFragment = null;
            return true;
        }
        dispatchResult(false, null);
        Navigator.prepareLeave(this);
        return true;
    }

    @Override
    public void hideProgressDialog() {
        if (pickerFragment != null) {
            pickerFragment.hideProgress(fab);
        } else if (!isActive() && progressDialog != null && progressDialog.isShowing()) {
            try {
                // cancel() fires the cancel listener set in showProgressDialog, so
                // presenter.cancelPendingCreate runs too. Anything thrown is only logged.
                progressDialog.cancel();
            } catch (Throwable th) {
                AppLog.logException(th);
            }
        }
    }
}
