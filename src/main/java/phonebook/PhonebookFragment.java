/*
 * Lets the user pick a contact and choose which of its phone numbers to return to the caller. A
 * ListView with a PhonebookAdapter and an empty-state text are built here. Search text, row clicks
 * and CONTACTS_UPDATED events go to a PhonebookPresenter, and the fragment renders what it asks
 * for: the list, a message, or a bottom sheet of the contact's numbers with checkboxes. The
 * sheet's done button hands the checked flags back to the presenter, whose payload sendResult
 * serializes into the fragment result before closing. A back press cancels with a failure result
 * unless the search field is open.
 */
package phonebook;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.EventBus;
import com.cyvevo.ondjoss.data.DataManager;

import java.util.Arrays;
import java.util.List;

import app.base.BackHandler;
import app.base.Navigator;
import app.base2.ContainerBaseFragment;
import app.contacts.Contact;

import serialization.BinaryReader;

import app.util.ColorUtils;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.LayoutParamsFactory;
import app.util.ThemeColors;
import app.util.Utils;

import net.tl.ListPayload;

public class PhonebookFragment extends ContainerBaseFragment implements PhonebookView, EventBus.EventListener, BackHandler {
    /**
     * Created on the first showSheet call and reused for every later contact.
     */
    private BottomSheetDialog sheet;
    private ListView listView;
    private PhonebookPresenter<PhonebookView> presenter;
    private TextView emptyView;
    private TextView sheetTitle;
    private RecyclerView sheetList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created here so it already exists when onViewCreated calls loadOrShow.
        presenter = new PhonebookPresenter<>(this);
        setHasOptionsMenu(true);
        setTitleRes2(R.string.select_contact);
    }

    private SearchView createSearchView() {
        SearchView searchView = new SearchView(requireActivity());
        searchView.setSubmitButtonEnabled(false);
        // The inner text field, plate and edit frame are reached by the SearchView's own view ids
        // so they can be restyled.
        EditText searchViewTextView = searchView.findViewById(R.id.search_src_text);
        searchViewTextView.setHint(R.string.action_search);
        searchViewTextView.setTypeface(Fonts.regular());
        searchViewTextView.setPadding(0, 0, 0, 0);
        searchViewTextView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_PRIMARY));
        searchViewTextView.setHintTextColor(ColorUtils.getResolvedColor(R.color.grey_500));
        return searchView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem menuItem = menu.add(R.string.action_search);
        menuItem.setIcon(R.drawable.ic_search_black_24dp);
        // mutate gives this icon its own drawable state, so the tint does not spread to other
        // users of the same icon resource.
        menuItem.getIcon().mutate().setColorFilter(new PorterDuffColorFilter(ThemeColors.getColor(ThemeColors.ICON_TINT), PorterDuff.Mode.SRC_IN));
        SearchView searchView = createSearchView();
        View searchPlate = searchView.findViewById(R.id.search_plate);
        View searchPlateContainer = searchView.findViewById(R.id.search_edit_frame);
        // Clearing the edit frame's side margins lets the text field span the full width of the
        // plate.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchPlateContainer.getLayoutParams();
        params.leftMargin = 0;
        params.rightMargin = 0;
        searchPlate.setBackgroundColor(Color.TRANSPARENT);
        menuItem.setActionView(searchView);
        // The search item always sits on the toolbar and collapses into its action view, which
        // onBackPressed detects through hasExpandedActionView.
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // The adapter gets the query first, so the rows rebound by the presenter's
                // showContacts already carry the new search text; before onViewCreated sets an
                // adapter there is none to update.
                PhonebookAdapter adapter = (PhonebookAdapter) listView.getAdapter();
                if (adapter != null) {
                    adapter.setQuery(query);
                }
                presenter.filterContacts(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already happens on each text change.
                return false;
            }
        });
        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Hiding the keyboard is handed to Utils.post instead of running inside the expand
                // callback; returning true lets the item expand.
                Utils.post(() -> hideKeyboard(searchView));
                return true;
            }

            private static void hideKeyboard(SearchView searchView) {
                KeyboardUtils.hideKeyboard(searchView);
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and removing in onStop limits contact updates to the time the fragment
        // is started.
        EventBus.getInstance().addObserver(this, EventBus.CONTACTS_UPDATED);
    }

    private void onContactClicked(PhonebookAdapter adapter, AdapterView<?> adapterView, View view, int idx, long l) {
        // idx indexes the adapter's current list, which may be a filtered subset, so the contact
        // is taken from the adapter rather than the presenter's full list.
        presenter.onContactSelected(adapter.getItem(idx));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PhonebookAdapter adapter;
        // listView and emptyView come from populateLayout and must exist before this runs.
        listView.setAdapter(adapter = new PhonebookAdapter());
        listView.setClickable(true);
        listView.setOnItemClickListener((adapterView, view1, idx, l) -> onContactClicked(adapter, adapterView, view1, idx, l));
        emptyView.setTypeface(Fonts.regular());
        // The presenter chooses between a loading message and the loaded list.
        presenter.loadOrShow();
    }

    @Override
    protected void populateLayout(FrameLayout frameLayout, Bundle savedInstanceState, LayoutInflater inflater) {
        listView = new ListView(frameLayout.getContext()) {
            @Override
            public boolean hasOverlappingRendering() {
                // Returning false tells the framework the list needs no offscreen layer for alpha
                // changes.
                return false;
            }
        };
        frameLayout.addView(listView, LayoutParamsFactory.createFrameParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setDivider(null);
        listView.setVerticalScrollBarEnabled(true);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Fast scroll takes its sections from the adapter's SectionIndexer methods.
        listView.setFastScrollEnabled(true);
        emptyView = new TextView(frameLayout.getContext());
        int margin = Utils.dpToPxRounded(64.0F);
        emptyView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // The message sits near the top, centred, with 64 dp margins on top and both sides.
        frameLayout.addView(emptyView, LayoutParamsFactory.createFrameParamsWithMargins(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, margin, margin, margin, 0));
        emptyView.setTypeface(Fonts.regular());
        emptyView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_SECONDARY));
    }

    @Override
    public void onEvent(int eventId, Object... args) {
        // Events are only forwarded; the presenter reloads on CONTACTS_UPDATED and ignores any
        // other id.
        presenter.onEvent(eventId, args);
    }

    @Override
    public void showContacts(List<Contact> contacts) {
        // The list and the empty text are mutually exclusive: showContacts shows the list,
        // showMessage the text.
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        PhonebookAdapter adapter = (PhonebookAdapter) listView.getAdapter();
        if (adapter == null)
            return;
        adapter.setContacts(contacts);
    }

    @Override
    public void showMessage(int messageRes, String formatParam) {
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        // With a format parameter the string resource is filled in, e.g. the no-results message
        // with the typed query.
        if (formatParam != null) {
            emptyView.setText(getString(messageRes, formatParam));
        } else {
            emptyView.setText(messageRes);
        }
    }

    @Override
    public boolean onBackPressed() {
        // An open search field absorbs the first back press by collapsing; only a later press
        // cancels.
        if (getToolbar().hasExpandedActionView()) {
            getToolbar().collapseActionView();
            return true;
        }
        // A cancelled pick reports failure with no bundle before the fragment closes.
        dispatchResult(false, null);
        Navigator.close(this);
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getInstance().removeObserver(this, EventBus.CONTACTS_UPDATED);
    }

    private static void onSheetShow(DialogInterface dialogInterface) {
        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
        View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet == null) {
            return;
        }
        // The sheet opens fully expanded rather than at its peek height.
        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        // Only outside the light theme is the sheet background tinted and, on Lollipop and later,
        // the navigation bar recoloured to match it.
        if (!DataManager.getInstance().isLightThemeEnabled()) {
            int bc = ThemeColors.getColor(ThemeColors.SHEET_BACKGROUND);
            bottomSheet.getBackground().setColorFilter(new PorterDuffColorFilter(bc, PorterDuff.Mode.SRC_IN));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && dialog.getWindow() != null) {
                dialog.getWindow().setNavigationBarColor(bc);
                KeyboardUtils.setLightStatusBar(dialog.getWindow());
                KeyboardUtils.setLightNavigationBar(dialog.getWindow());
            }
        }
    }

    private void onSheetDismiss(DialogInterface dialogInterface) {
        // After the sheet closes, the dark status bar colour is reapplied when the presenter
        // reports a dark theme on Lollipop or later.
        if (presenter.isDarkTheme() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            applyStatusBarColor(ColorUtils.getResolvedColor(R.color.colorPrimaryDark));
        }
    }

    @Override
    public void showSheet(Contact contact) {
        // The dialog, its list and its adapter are built once; later calls only rebind the header
        // and the contact.
        if (sheet == null) {
            (sheet = new BottomSheetDialog(requireActivity())).setOnShowListener(dialog -> onSheetShow(dialog));
            sheet.setOnDismissListener(dialog -> onSheetDismiss(dialog));
            View view = getLayoutInflater().inflate(R.layout.sheet_phonebook, null, false);
            sheetTitle = view.findViewById(R.id.sheet_title);
            sheetTitle.setTypeface(Fonts.medium());
            sheetList = view.findViewById(R.id.sheet_list);
            sheetList.setLayoutManager(new LinearLayoutManager(requireActivity()));
            sheetList.setHasFixedSize(true);
            sheetList.setItemAnimator(null);
            ImageButton submitButton = view.findViewById(R.id.sheet_done_btn);
            SheetAdapter adapter = new SheetAdapter(submitButton);
            sheetList.setAdapter(adapter);
            sheet.setContentView(view);
        }
        int color = ThemeColors.getColor(ThemeColors.ACCENT);
        ((View) sheetTitle.getParent()).setBackgroundColor(color);
        sheetTitle.setText(contact.buildTitle());
        ((SheetAdapter) sheetList.getAdapter()).setContact(contact);
        sheet.show();
    }

    @Override
    public void sendResult(ListPayload payload) {
        // An open sheet is dismissed before the result is sent and the fragment closes.
        if (sheet != null && sheet.isShowing()) {
            sheet.dismiss();
        }
        Bundle bundle = new Bundle();
        BinaryReader reader = new BinaryReader();
        // The payload writes itself into the BinaryReader buffer, whose bytes are stored under the
        // key "result"; the buffer is released only after dispatchResult has taken the bundle.
        payload.writeTo(reader);
        bundle.putByteArray("result", reader.toByteArray());
        dispatchResult(true, bundle);
        reader.release();
        Navigator.close(this);
    }

    private class SheetAdapter extends RecyclerView.Adapter<SheetAdapter.SheetViewHolder> {
        private Contact contact;
        /**
         * One flag per phone number, in the order of contact.phones, replaced on each setContact.
         */
        private boolean[] checked;
        private final ImageButton button;

        SheetAdapter(ImageButton btn) {
            super();
            button = btn;
            setHasStableIds(true);
            // The done button lives in the sheet layout and submits whatever flags are set at
            // click time.
            button.setOnClickListener(v -> onButtonClick(v));
        }

        private void onButtonClick(View v) {
            presenter.submitSelected(contact, checked);
        }

        void setContact(Contact c) {
            contact = c;
            // All numbers start checked and the button starts visible, consistent with at least
            // one flag being set.
            checked = new boolean[c.phones.size()];
            Arrays.fill(checked, true);
            button.setVisibility(View.VISIBLE);
            notifyDataSetChanged();
        }

        // The done button is shown only while at least one number is checked.
        private void updateButtonVisibility() {
            boolean visible = false;
            for (boolean b : checked) {
                if (b) {
                    visible = true;
                    break;
                }
            }
            button.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            // No rows until a contact has been set.
            return contact == null ? 0 : contact.phones.size();
        }

        @Override
        public SheetAdapter.SheetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SheetViewHolder(getLayoutInflater().inflate(R.layout.sheet_phonebook_item, parent, false));
        }

        @Override
        public void onBindViewHolder(SheetAdapter.SheetViewHolder holder, int position) {
            // phones and phoneLabels are read at the same index, so the two lists must have the
            // same length.
            holder.bind(contact.phones.get(position), contact.phoneLabels.get(position), position);
        }

        class SheetViewHolder extends RecyclerView.ViewHolder {
            private final ImageView typeIcon;
            private final TextView typeText;
            private final TextView phoneText;
            private final CheckBox checkBox;


            SheetViewHolder(final View itemView) {
                super(itemView);
                typeIcon = itemView.findViewById(R.id.type_iv);
                typeText = itemView.findViewById(R.id.type_tv);
                phoneText = itemView.findViewById(R.id.phone_tv);
                checkBox = itemView.findViewById(R.id.check_box);
                phoneText.setTypeface(Fonts.regular());
                typeText.setTypeface(Fonts.regular());
                phoneText.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_PRIMARY));
                typeText.setTextColor(ThemeColors.getColor(ThemeColors.TEXT_SECONDARY));
                itemView.setOnClickListener(v -> onItemClick(v));
            }

            private void onItemClick(View v) {
                // getAdapterPosition is negative when the holder is no longer bound to a row, and
                // such a click is ignored.
                int idx = getAdapterPosition();
                if (idx < 0)
                    return;
                boolean value = checked[idx];
                checked[idx] = !value;
                // Only the toggled row rebinds, which refreshes its checkbox from the flag array.
                SheetAdapter.this.notifyItemChanged(idx);
                updateButtonVisibility();
            }

            void bind(String phone, String type, int pos) {
                phoneText.setText(phone);
                typeText.setText(type);
                // The icon is chosen by a case-insensitive match of the label against the
                // localized work, home and main strings; any other label gets the generic call
                // icon. The presenter's submitSelected compares labels the same way.
                if (type.equalsIgnoreCase(getString(R.string.phone_work))) {
                    typeIcon.setImageResource(R.drawable.ic_work_blue_grey_700_24dp);
                } else if (type.equalsIgnoreCase(getString(R.string.phone_home))) {
                    typeIcon.setImageResource(R.drawable.ic_home_blue_grey_600_24dp);
                } else if (type.equalsIgnoreCase(getString(R.string.phone_main))) {
                    typeIcon.setImageResource(R.drawable.ic_phone_android_blue_grey_700_24dp);
                } else {
                    typeIcon.setImageResource(R.drawable.outline_call_black_24);
                }
                int color = ThemeColors.getColor(ThemeColors.ACCENT);
                typeIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                // The checkbox mirrors the flag array instead of keeping its own state, since
                // holders are reused across rows.
                checkBox.setChecked(checked[pos]);
            }
        }
    }
}
