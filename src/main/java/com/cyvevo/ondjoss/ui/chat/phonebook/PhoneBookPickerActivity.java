/*
 * Picks a contact and some of its phone numbers, and returns the result to the calling activity.
 * The screen is built in code by PickerLayout, and onCreate must assign pickerLayout and presenter
 * before initViews, which uses both and then asks the presenter to load contacts. The
 * PhoneBookView methods below update this screen: showContacts or showError fill the list,
 * showPhoneNumbers opens a reusable bottom sheet of numbers, and returnResult ends the activity.
 * Tapping a contact, pressing done in the sheet and typing a search query all go to the presenter.
 * While started, the activity is registered on the EventBus for contact events.
 */
package com.cyvevo.ondjoss.ui.chat.phonebook;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ODRecyclerView;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.core.base.BaseActivity;
import com.cyvevo.ondjoss.data.DataManager;
import com.cyvevo.ondjoss.data.local.model.Contact;
import com.cyvevo.ondjoss.utils.LayoutParamsUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.WindowUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;

import java.util.List;

/**
 * an activity that lists contacts. when a contact is selected,
 * we display a menu with the available numbers and return the
 * selection to the caller activity
 */

public class PhoneBookPickerActivity extends BaseActivity implements PhoneBookView, EventBus.EventListener{

    /**
     * Created the first time showPhoneNumbers runs and then reused, so this field and the two
     * sheet fields below stay null until a contact's numbers are first shown.
     */
    private BottomSheetDialog bottomSheet;
    private TextView sheetTitle;
    private RecyclerView sheetList;
    /**
     * Created in onCreate with this activity as its view. Every handler below reads it, so none of
     * them may run before onCreate.
     */
    private PhoneBookPresenter<PhoneBookView> presenter;
    private PickerLayout pickerLayout;

    /**
     * Builds the whole screen without XML: a coordinator holding a non-draggable app bar with the
     * toolbar, and below it a frame that holds the contact list and the empty or error text.
     */
    private class PickerLayout extends CoordinatorLayout {
        private final AppBarLayout appBar;
        private final Toolbar toolbar;
        private final RecyclerView contactList;
        private final TextView emptyText;

        private PickerLayout(@NonNull Context context) {
            super(context);
            // Returning false from hasOverlappingRendering tells the framework it need not draw
            // the view into an offscreen buffer when it is faded. The same override repeats on
            // each view built here.
            appBar = new AppBarLayout(context){
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            // canDrag returning false stops the user from dragging the app bar by touching it. It
            // can still move in response to scrolling content.
            behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(AppBarLayout appBarLayout) {
                    return false;
                }
            });
            layoutParams.setBehavior(behavior);
            addView(appBar, layoutParams);

            toolbar = new Toolbar(new d.a.n.d_2(context, R.style.ThemeOverlay_AppCompat_Light)){
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            AppBarLayout.LayoutParams lpToolbar = new AppBarLayout.LayoutParams(LayoutParams.MATCH_PARENT, WindowUtils.getActionBarHeight(context));
            toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
            toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
            lpToolbar.d(16);
            appBar.addView(toolbar, lpToolbar);

            FrameLayout contentFrame = new FrameLayout(context){
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };

            LayoutParams lpContent = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            );
            // ScrollingViewBehavior places the content frame under the app bar, so the list does
            // not start behind the toolbar.
            lpContent.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            addView(contentFrame, lpContent);


            contactList = new ODRecyclerView(context){
                @Override
                public boolean hasOverlappingRendering() {
                    return false;
                }
            };
            // The list and the empty text share one frame. showContacts and showError toggle their
            // visibility so that only one of them shows at a time.
            contentFrame.addView(contactList, LayoutParamsUtils.createMatchWidth(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            contactList.setVerticalScrollBarEnabled(true);
            contactList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            emptyText = new TextView(context);
            // The 64dp value is passed as three of the four margins, with 0 as the last one.
            int margins = DimenUtils.dpToPx(64f);
            emptyText.setGravity(Gravity.CENTER);
            contentFrame.addView(emptyText, LayoutParamsUtils.createWithMargins(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, margins, margins, margins, 0));
            emptyText.setTypeface(FontUtils.getBodyTypeface());
        }

        @Override
        public boolean hasOverlappingRendering() {
            return false;
        }
    }

    /**
     * Routes a tap from the contact adapter to the presenter. The activity does not open the
     * number sheet itself here.
     */
    private void selectContact(Contact contact){
        presenter.onContactSelected(contact);
    }

    /**
     * Restores the activity's bar colours after the sheet closes, because the sheet's show
     * listener may have recoloured bars in dark theme. In light theme, only the status bar is
     * reset, to colorPrimaryDark.
     */
    private void onSheetDismissed(DialogInterface dialog){
        if(!presenter.isLightTheme()){
            applyWindowColors();
        }else{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ResourceUtils.getColor(R.color.colorPrimaryDark));
            }
        }
    }

    /**
     * Status and navigation bar colours need API 21, and light or dark system bar icons need API
     * 23. On older devices, the checks skip the matching step.
     */
    private void applyWindowColors(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(ThemeColors.resolve(ThemeColors.STATUS_BAR));
            getWindow().setNavigationBarColor(Color.BLACK);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if(presenter.isLightTheme()){
                    WindowUtils.applyLightSystemBars(this);
                }else{
                    WindowUtils.applyDarkSystemBars(this);
                }
            }
        }
    }

    @Override
    public void showPhoneNumbers(Contact contact) {
        // The dialog, its listeners, the inflated layout and the adapter are built only once.
        // Later calls skip this block and only rebind the title and the contact.
        if(bottomSheet == null){
            bottomSheet = new BottomSheetDialog(this);
            bottomSheet.setOnShowListener(dialog -> {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                // This local FrameLayout is also named bottomSheet and hides the field within the
                // lambda. It is the Material sheet container, and if it cannot be found, nothing
                // else in the listener runs.
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet == null) return;
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.S(BottomSheetBehavior.STATE_EXPANDED);

                // Only dark theme recolours the sheet. SRC_IN keeps the shape of the sheet's
                // background drawable and replaces its colour with the theme background.
                if(!DataManager.getInstance().isLightThemeEnabled()){
                    int backgroundColor = ThemeColors.resolve(ThemeColors.BACKGROUND);
                    bottomSheet.getBackground().setColorFilter(new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN));
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && d.getWindow() != null){
                        d.getWindow().setNavigationBarColor(backgroundColor);
                        WindowUtils.setLightNavigationBar(d.getWindow());
                        WindowUtils.setLightStatusBar(d.getWindow());
                    }
                }
            });

            bottomSheet.setOnDismissListener(dialog -> {
                onSheetDismissed(dialog);
            });

            View sheet = getLayoutInflater().inflate(R.layout.sheet_phonebook, null, false);

            sheetTitle = sheet.findViewById(R.id.sheet_title);
            sheetTitle.setTypeface(FontUtils.getTitleTypeface());
            sheetList = sheet.findViewById(R.id.sheet_list);
            sheetList.setLayoutManager(new LinearLayoutManager(this));
            sheetList.setHasFixedSize(true);

            // Without an item animator, toggling a row redraws its checkbox at once instead of
            // cross-fading.
            sheetList.setItemAnimator(null);

            ImageButton doneBtn = sheet.findViewById(R.id.sheet_done_btn);
            // The adapter owns the done button: it sets the button's click listener and shows or
            // hides it.
            PhoneNumberAdapter adapter = new PhoneNumberAdapter(doneBtn);
            sheetList.setAdapter(adapter);

            bottomSheet.setContentView(sheet);
        }
        int accentColor = ThemeColors.resolve(ThemeColors.ACCENT);
        // The accent colour is applied to the title's parent, the header strip, on every call, so
        // it follows the theme at the moment the sheet is shown.
        View v = (View)sheetTitle.getParent();
        v.setBackgroundColor(accentColor);
        sheetTitle.setText(contact.getName());

        PhoneNumberAdapter adapter = (PhoneNumberAdapter)sheetList.getAdapter();
        // Rebinding resets the selection, so numbers checked for an earlier contact never carry
        // over.
        adapter.setContact(contact);

        bottomSheet.show();
    }

    /**
     * Keeps one checked flag per phone number of the current contact, at the same index as
     * contact.phoneNumbers and contact.phoneTypes.
     */
    private class PhoneNumberAdapter extends RecyclerView.Adapter<PhoneNumberAdapter.PhoneNumberViewHolder>{

        private Contact contact;
        private boolean[] checked;

        private final ImageButton doneButton;

        PhoneNumberAdapter(ImageButton doneButton){
            this.doneButton = doneButton;
            setHasStableIds(false);
            doneButton.setOnClickListener(v -> onDoneClicked(v));
        }

        private void onDoneClicked(View view){
            // Passes the adapter's own checked array to the presenter, together with the contact
            // it belongs to.
            presenter.saveSelection(contact, checked);
        }

        void setContact(Contact contact){
            this.contact = contact;
            // Every number starts checked. For a contact with three numbers this gives {true,
            // true, true}, and the done button is shown.
            this.checked = new boolean[contact.phoneNumbers.size()];
            for(int i = 0; i < checked.length; i++) checked[i] = true;

            doneButton.setVisibility(View.VISIBLE);
            k();
        }

        @NonNull
        @Override
        public PhoneNumberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.sheet_phonebook_item, parent, false);
            return new PhoneNumberViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull PhoneNumberViewHolder holder, int position) {
            // Reads the number and its type at the same index, so phoneTypes must hold at least as
            // many entries as phoneNumbers.
            String phone = contact.phoneNumbers.get(position);
            String type = contact.phoneTypes.get(position);
            holder.bind(phone, type, position);
        }

        @Override
        public int getItemCount() {
            // Before any contact is set, the list has no rows and onBindViewHolder is never
            // reached with a null contact.
            return contact == null ? 0 : contact.phoneNumbers.size();
        }

        // the done button is hidden while no number is checked
        private void updateDoneButton(){
            // Despite its name, canSave stays true only when no entry is checked, and that hides
            // the button. For example, {false, true} finds a checked entry, sets canSave to false
            // and shows the button, while {false, false} hides it.
            boolean canSave = true;
            for(boolean c : checked){
                if(c){
                    canSave = false;
                    break;
                }
            }

            doneButton.setVisibility(canSave ? View.GONE :  View.VISIBLE);
        }

        class PhoneNumberViewHolder extends RecyclerView.ViewHolder {

            private ImageView typeIcon;
            private TextView typeLabel, phoneText;
            private CheckBox checkBox;

            PhoneNumberViewHolder(View itemView){
                super(itemView);

                typeIcon = itemView.findViewById(R.id.type_iv);
                typeLabel = itemView.findViewById(R.id.type_tv);
                phoneText = itemView.findViewById(R.id.phone_tv);
                checkBox = itemView.findViewById(R.id.check_box);

                phoneText.setTypeface(FontUtils.getBodyTypeface());
                typeLabel.setTypeface(FontUtils.getBodyTypeface());

                phoneText.setTextColor(ThemeColors.resolve(ThemeColors.TEXT_PRIMARY));
                typeLabel.setTextColor(ThemeColors.resolve(ThemeColors.TEXT_SECONDARY));

                itemView.setOnClickListener(view -> onRowClicked(view));
            }

            /**
             * Flips the flag for the tapped row, redraws it and rechecks the done button. With
             * {true, true}, tapping row 0 gives {false, true} and the button stays visible.
             */
            private void onRowClicked(View view){
                int position = j();
                // A negative position is ignored, so the array is never indexed below zero.
                if(position < 0) return;

                boolean isChecked = checked[position];
                checked[position] = !isChecked;
                PhoneNumberAdapter.this.l(position);
                updateDoneButton();
            }

            void bind(String phone, String type, int position){
                phoneText.setText(phone);
                typeLabel.setText(type);
                // Compares the type label case-insensitively with the app's localized work, home
                // and main labels. Any other label, including a custom one, gets the person icon.
                if(type.equalsIgnoreCase(getString(R.string.phone_work))){
                    typeIcon.setImageResource(R.drawable.ic_work_24dp);
                }else if(type.equalsIgnoreCase(getString(R.string.phone_home))){
                    typeIcon.setImageResource(R.drawable.ic_home_24dp);
                }else if(type.equalsIgnoreCase(getString(R.string.phone_main))){
                    typeIcon.setImageResource(R.drawable.ic_phone_24dp);
                }else{
                    typeIcon.setImageResource(R.drawable.ic_person_24dp);
                }
                int accentColor = ThemeColors.resolve(ThemeColors.ACCENT);
                typeIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                // Sets the checkbox from the adapter's array instead of the recycled view's old
                // state, so reused rows show the right selection.
                checkBox.setChecked(checked[position]);
            }
        }
    }

    private SearchView createSearchView(){
        SearchView searchView = new SearchView(this);
        searchView.setSubmitButtonEnabled(false);

        EditText searchPlate = (EditText) searchView.findViewById(R.id.search_src_text);
        searchPlate.setHint(R.string.action_search);
        searchPlate.setTypeface(FontUtils.getBodyTypeface());
        // Removing the padding and using theme colours lets the text field blend into the toolbar,
        // and the grey hint stays the same in both themes.
        searchPlate.setPadding(0, 0, 0, 0);
        searchPlate.setTextColor(ThemeColors.resolve(ThemeColors.TEXT_PRIMARY));
        searchPlate.setHintTextColor(ResourceUtils.getColor(R.color.grey_500));

        return searchView;
    }

    /**
     * The close icon acts like back, so the activity finishes without calling setResult and the
     * caller gets the default canceled result.
     */
    private void onNavigationClick(View view) {
        onBackPressed();
    }

    protected void initViews() {
        // The toolbar must be the support action bar before onCreateOptionsMenu runs, so that the
        // search item appears in it.
        setSupportActionBar(pickerLayout.toolbar);
        pickerLayout.toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        // the toolbar's title view
        TextView title = (TextView)pickerLayout.toolbar.getChildAt(1);
        title.setTypeface(FontUtils.getTitleTypeface());
        if(!presenter.isLightTheme()){
            getWindow().getDecorView().setBackgroundColor(ThemeColors.resolve(ThemeColors.BACKGROUND));
            title.setTextColor(ThemeColors.resolve(ThemeColors.TEXT_PRIMARY));
            pickerLayout.appBar.setBackgroundColor(ThemeColors.resolve(ThemeColors.LIST_BACKGROUND));
            if(pickerLayout.toolbar.getNavigationIcon() != null){
                // mutate gives this toolbar its own copy of the icon drawable state, so tinting it
                // does not tint other users of the same drawable resource.
                pickerLayout.toolbar.getNavigationIcon().mutate().setColorFilter(new PorterDuffColorFilter(
                        ThemeColors.resolve(ThemeColors.ICON_TINT), PorterDuff.Mode.SRC_IN
                ));
            }
            applyWindowColors();
        }
        pickerLayout.contactList.setLayoutManager(new LinearLayoutManager(this));
        pickerLayout.contactList.setItemAnimator(null);
        pickerLayout.contactList.setHasFixedSize(true);
        // The adapter has to be attached before loadContacts, because showContacts returns without
        // effect while the list has no adapter.
        pickerLayout.contactList.setAdapter(new ContactAdapter(contact -> selectContact(contact)));
        pickerLayout.emptyText.setTypeface(FontUtils.getBodyTypeface());
        presenter.loadContacts();
    }

    @Override
    public void showError(int messageId, String details) {
        pickerLayout.emptyText.setVisibility(View.VISIBLE);
        pickerLayout.contactList.setVisibility(View.GONE);
        // When details are present, the message resource is treated as a format string and details
        // fills its argument. Otherwise the resource text is shown unchanged.
        if(details != null) {
            pickerLayout.emptyText.setText(getString(messageId, details));
        }else{
            pickerLayout.emptyText.setText(messageId);
        }
    }

    @Override
    public void showContacts(List<Contact> contacts) {
        pickerLayout.emptyText.setVisibility(View.GONE);
        pickerLayout.contactList.setVisibility(View.VISIBLE);
        ContactAdapter adapter = (ContactAdapter)pickerLayout.contactList.getAdapter();
        if(adapter == null) return;
        adapter.setContacts(contacts);
    }

    @Override
    public void returnResult(String stringVCARD) {
        Intent intent = new Intent();
        // The chosen data travels back as a single string in EXTRA_TEXT with RESULT_OK, and the
        // activity then closes.
        intent.putExtra(Intent.EXTRA_TEXT, stringVCARD);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is assigned to the field in the same expression that installs it, so
        // initViews can reach its views.
        setContentView(pickerLayout = new PickerLayout(this));
        presenter = new PhoneBookPresenter<>(this);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        MenuItem search = menu.add(R.string.action_search);
        search.setIcon(R.drawable.abc_ic_search_api_material);

        // mutate keeps this tint from reaching other users of the same search icon drawable.
        search.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(
                ThemeColors.resolve(ThemeColors.ICON_TINT),
                PorterDuff.Mode.SRC_IN
        ));

        SearchView searchView = createSearchView();

        // Removing the side margins of the edit frame and making the plate background transparent
        // (colour 0) makes the expanded search field fill the toolbar without the default
        // underline.
        View searchPlate = searchView.findViewById(R.id.search_plate);
        LinearLayout searchFrame = searchView.findViewById(R.id.search_edit_frame);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)searchFrame.getLayoutParams();
        params.leftMargin = 0;
        params.rightMargin = 0;
        searchPlate.setBackgroundColor(0);

        search.setActionView(searchView);
        // The search icon always stays in the toolbar and expands into the SearchView when tapped,
        // then collapses back to the icon.
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean i(String query) {
                ContactAdapter adapter = (ContactAdapter)pickerLayout.contactList.getAdapter();
                if(adapter != null) {
                    adapter.filter(query);
                }
                presenter.onQueryChanged(query);
                return true;
            }

            @Override
            public boolean m(String query) {
                return false;
            }
        });

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is tied to the started state and removed in onStop, so the listener is only
        // registered while the activity is visible.
        EventBus.getInstance().register(this, EventBus.CONTACTS_EVENT);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getInstance().unregister(this, EventBus.CONTACTS_EVENT);
    }

    @Override
    public void showMessage(int messageId, Object... args) {
        // Messages are forwarded to the presenter instead of being shown here.
        presenter.showMessage(messageId, args);
    }

}
