/*
 * Shows one contact's name, initial and phone numbers, lets the user copy a number with a long
 * press, and can hand the numbers to the system contacts app. onCreate passes the intent's
 * EXTRA_TEXT number to a new ContactInfoPresenter, binds every view field and calls setupViews,
 * which styles the screen and calls onViewReady last. Data comes back through the ContactInfoView
 * methods showPhones, which fills the header and one row per JSON entry, and showContactOptions,
 * whose dialog leads to launchContactIntent. The view fields must be bound before setupViews runs,
 * because it uses them at once.
 */
package com.cyvevo.ondjoss.ui.contactinfo;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;
import com.cyvevo.ondjoss.core.base.BaseActivity;
import com.cyvevo.ondjoss.utils.DimenUtils;
import com.cyvevo.ondjoss.utils.FastLog;
import com.cyvevo.ondjoss.utils.FontUtils;
import com.cyvevo.ondjoss.utils.ResourceUtils;
import com.cyvevo.ondjoss.utils.ThemeColors;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfoActivity extends BaseActivity implements ContactInfoView {
    private FrameLayout tbContainer, addToContactBtn;
    private LinearLayout phoneContainer;
    private ContactInfoPresenter presenter;
    private CardView cardView;
    private Toolbar toolbar;
    private TextView letterTv, nameTv;

    /**
     * Returning true marks the long click as consumed, so no ordinary click follows it.
     */
    private boolean copyNumber(String phone, View view) {
        presenter.onNumberLongPressed(phone);
        return true;
    }

    // index 0 creates a new contact, any other index adds to an existing one
    private void launchContactIntent(String name, ArrayList<ContentValues> data, DialogInterface dialogInterface, int index) {
        Intent intent = new Intent();
        if (index == 0) {
            intent.setAction(Intent.ACTION_INSERT);
            // The name is only passed when creating a contact; the insert-or-edit branch sends
            // only the data rows.
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        } else {
            intent.setAction(Intent.ACTION_INSERT_OR_EDIT);
            // With insert-or-edit and the single-contact item type, the contacts app lets the user
            // choose an existing contact to receive the rows.
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        }
        // The data rows are attached in both branches, so the numbers travel whether the user
        // creates a contact or adds to one.
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        // startActivity throws when no app handles the intent; the exception is only logged, so
        // the screen stays open.
        try {
            startActivity(intent);
        } catch (Exception e) {
            FastLog.d(e);
        }
    }

    private void onAddClick(View view) {
        presenter.onAddClicked();
    }

    protected void setupViews() {
        setSupportActionBar(toolbar);
        cardView.setCardBackgroundColor(ThemeColors.get(ThemeColors.BACKGROUND));
        Objects.requireNonNull(getSupportActionBar()).x(false);
        addToContactBtn.setOnClickListener(this::onAddClick);

        nameTv.setTypeface(FontUtils.getTitleTypeface());
        letterTv.setTypeface(FontUtils.getTextTypeface());
        ((TextView) addToContactBtn.getChildAt(0)).setTypeface(FontUtils.getSubtitleTypeface());

        // setStatusBarColor exists only from API 21, so older versions keep the theme's status bar
        // color.
        if (Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(presenter.isDarkTheme() ? ResourceUtils.getColor(R.color.colorAccentDark) : ThemeColors.get(ThemeColors.STATUS_BAR));

        // In dark theme the root keeps the background from the layout.
        if (!presenter.isDarkTheme())
            findViewById(R.id.root).setBackgroundColor(ThemeColors.ROOT_BACKGROUND.getColor());

        // Called last, after listeners and colors are set, so anything shown afterwards lands on
        // fully styled views.
        presenter.onViewReady();
    }

    @Override
    public void showPhones(int colorIcon, String cName, JSONArray numbers) {
        // A null or empty name falls back to "#", which also keeps substring(0, 1) below from
        // failing on an empty string.
        String captionName = TextUtils.isEmpty(cName) ? "#" : cName;
        tbContainer.setBackgroundColor(colorIcon);
        addToContactBtn.setBackgroundColor(colorIcon);
        // tintColor is derived from colorIcon with factor 0.7 and is shared by the letter badge
        // and the navigation bar.
        int tintColor = ResourceUtils.withAlpha(colorIcon, 0.7);

        // mutate() gives this view its own drawable state, so the filter does not tint other views
        // that share the same background drawable.
        letterTv.getBackground().mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        if (Build.VERSION.SDK_INT >= 21)
            getWindow().setNavigationBarColor(tintColor);

        nameTv.setText(captionName);
        letterTv.setText(captionName.substring(0, 1));

        // With no numbers there is nothing to save, so the add button is hidden; the header above
        // is already filled.
        if (numbers == null || numbers.length() == 0) {
            addToContactBtn.setVisibility(View.GONE);
            return;
        }
        // A JSONException from any entry ends the loop: rows already added stay visible and the
        // add button is hidden.
        try {
            for (int i = 0; i < numbers.length(); i++) {
                // Inflating against the container with attachToRoot false gives the row proper
                // layout params; it is attached by addView at the end.
                View view = getLayoutInflater().inflate(R.layout.sheet_phonebook_item, phoneContainer, false);

                ImageView imageView = view.findViewById(R.id.type_iv);
                TextView phoneTv = view.findViewById(R.id.phone_tv);
                TextView typeTv = view.findViewById(R.id.type_tv);
                phoneTv.setTypeface(FontUtils.getPhoneTypeface());
                typeTv.setTypeface(FontUtils.getPhoneTypeface());

                view.findViewById(R.id.check_box).setVisibility(View.GONE);

                JSONObject phone = numbers.getJSONObject(i);
                // getInt throws if "type" is missing or not numeric, which stops the whole loop
                // through the catch below.
                int type = phone.getInt("type");

                PhoneNumberUtil util = PhoneNumberUtil.getInstance();
                String e164 = phone.getString("e164");
                String number;
                try {
                    // Parsing with the default region and formatting as INTERNATIONAL turns
                    // "+14155550123" into "+1 415-555-0123".
                    number = util.format(util.parse(e164, DimenUtils.getDefaultRegion()),
                            PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                } catch (NumberParseException e) {
                    e.printStackTrace();
                    // If parsing fails, the raw e164 string is shown unchanged.
                    number = phone.getString("e164");
                }

                // number is assigned in both try and catch, so it is not effectively final; this
                // copy lets the lambda capture it.
                String mNumber = number;
                view.setOnLongClickListener(view1 -> copyNumber(mNumber, view1));
                phoneTv.setText(number);
                String string;
                // The codes match ContactsContract phone types: 1 home, 2 mobile, 3 work, 12 main;
                // any other value gets the "others" label with the mobile icon.
                if (type == 1) {
                    imageView.setImageResource(R.drawable.ic_phone_home_18);
                    string = AppShell.stringOf(R.string.phone_home);
                } else if (type == 2) {
                    imageView.setImageResource(R.drawable.ic_phone_android_18);
                    string = AppShell.stringOf(R.string.mobile_phone);
                } else if (type == 3) {
                    imageView.setImageResource(R.drawable.ic_phone_work_18);
                    string = AppShell.stringOf(R.string.phone_work);
                } else if (type == 12) {
                    imageView.setImageResource(R.drawable.ic_phone_callback_18);
                    string = AppShell.stringOf(R.string.phone_main);
                } else {
                    imageView.setImageResource(R.drawable.ic_phone_android_18);
                    string = AppShell.stringOf(R.string.phone_others);
                }
                typeTv.setText(string);
                // In dark theme icons take the contact color; in light theme they take the theme's
                // icon tint.
                imageView.setColorFilter(presenter.isDarkTheme() ? colorIcon : ThemeColors.get(ThemeColors.ICON_TINT), PorterDuff.Mode.SRC_IN);
                phoneTv.setTextColor(ThemeColors.get(ThemeColors.PHONE_TEXT));
                typeTv.setTextColor(ThemeColors.get(ThemeColors.TYPE_TEXT));

                phoneContainer.addView(view);
            }
        } catch (JSONException e) {
            FastLog.d(e);
            addToContactBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void showContactOptions(String name, ArrayList<ContentValues> data) {
        // The order of the items fixes the index given to launchContactIntent: 0 to create a new
        // contact, 1 to add to an existing one.
        String[] items = {getString(R.string.create_new_contact), getString(R.string.add_to_existing_contact)};

        AlertDialog.Builder builder = DialogBuilder.create(this);

        builder.setItems(items, (dialogInterface, i) -> launchContactIntent(name, data, dialogInterface, i));
        builder.D();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundColor(ThemeColors.get(ThemeColors.BACKGROUND));
        setContentView(R.layout.activity_contact_info);
        // getStringExtra returns null when the extra is absent, and the presenter then receives
        // null.
        String number = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        presenter = new ContactInfoPresenter(this, number);
        cardView = findViewById(R.id.card_view);
        toolbar = findViewById(R.id.toolbar);
        letterTv = findViewById(R.id.letter_tv);
        nameTv = findViewById(R.id.name_tv);
        tbContainer = findViewById(R.id.tb_container);
        addToContactBtn = findViewById(R.id.add_to_contact_btn);
        phoneContainer = findViewById(R.id.container);
        // setupViews relies on every field bound above.
        setupViews();
    }
}
