/*
 * Shows one phonebook contact decoded by ContactInfoPresenter: a coloured header with name and
 * avatar, then one row per phone number that dials on tap and copies on long press. The presenter
 * is built in onCreate from the fragment arguments and views are bound in onViewCreated. Only then
 * does bindContact call back into showHeader, which needs those views. The add-to-contacts button
 * goes through the presenter, which builds contact rows and calls showAddToContactsDialog; the
 * chosen option then becomes an insert or insert-or-edit intent for the system contacts app.
 */
package contactinfo;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import app.base2.ToolbarFragment;
import app.util.AppLog;
import app.util.AvatarUtils;
import app.util.ColorUtils;
import app.util.Fonts;
import app.util.ThemeColors;
import app.util.Utils;

import net.tl.ListPayload;

import com.bumptech.glide.Glide;
import com.cyvevo.ondjoss.AppShell;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.DialogBuilder;

import java.util.ArrayList;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class ContactInfoFragment extends ToolbarFragment implements ContactInfoView {
    private CardView cardView;
    private Toolbar toolbar4;
    private ImageView letterIv;
    private TextView nameTv;
    private FrameLayout tbContainer;
    private FrameLayout addToContactBtn;
    private LinearLayout container;

    private ContactInfoPresenter presenter;

    /**
     * Copies through the presenter, then sends a cancel event to the row to clear its pressed
     * state. Returning true consumes the long press, so the tap handler does not also dial.
     */
    private boolean onNumberLongClick(String normalized, View v, View view1) {
        presenter.copyNumber(normalized);
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        return true;
    }

    private void dialNumber(String number, View v) {
        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        // Any failure to start the dial screen, such as no app handling tel: links, is ignored.
        try {
            startActivity(i);
        } catch (Throwable e) {
        }
    }

    private void addToContacts(String name, ArrayList list, DialogInterface view1, int j) {
        Intent intent = new Intent();
        // j is the dialog item index: 0 is the first option and creates a new contact named after
        // the entry, while any other index uses insert-or-edit on an existing contact.
        if (j == 0) {
            intent.setAction(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        } else {
            intent.setAction(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        }
        // The phone rows built by addContactsFromCall go in as the DATA extra, the same in both
        // branches.
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, list);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        try {
            startActivity(intent);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    private void onAddContactClick(View view) {
        presenter.addContactsFromCall();
    }

    @Override
    public boolean isStatusBarLight() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists; onViewCreated relies on it being set when it calls
        // bindContact.
        presenter = new ContactInfoPresenter(this, getArguments());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_contact_info, container, false);
    }

    @Override
    public void showHeader(final int color, final ListPayload contact, final String uri) {
        // An empty label becomes # so the substring for the letter avatar always has a first
        // character; this changes the shared contact object itself.
        if (TextUtils.isEmpty(contact.label)) contact.label = "#";

        tbContainer.setBackgroundColor(color);
        addToContactBtn.setBackgroundColor(color);
        // The same darker shade tints the avatar circle and, on Lollipop and later, the navigation
        // bar.
        final int dark = ColorUtils.scaleBrightness(color, 0.7);
        letterIv.getBackground().mutate().setColorFilter(dark, PorterDuff.Mode.SRC_IN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) applyNavigationBarColor(dark);

        nameTv.setText(contact.label);

        Bitmap b = AvatarUtils.createLetterBitmap(contact.label.substring(0, 1),
                dark, Utils.dpToPxRounded(60));
        letterIv.setImageBitmap(b);

        // With a picture URL, Glide replaces the letter avatar, showing it as a placeholder until
        // the circular image loads, and caches the image on disk.
        if (uri != null)
            Glide.with(this).load(uri)
                    .centerCrop()
                    .placeholder(letterIv.getDrawable())
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .circleCrop()
                    .into(letterIv);


        // Without numbers there is nothing to add, so the add button is hidden and no rows are
        // built.
        if (contact.strings == null || contact.strings.size() == 0)
            addToContactBtn.setVisibility(View.GONE);
        else {
            PhoneNumberUtil factory = PhoneNumberUtil.getInstance();
            for (int i = 0; i < contact.strings.size(); i++) {
                View v = getLayoutInflater().inflate(R.layout.sheet_phonebook_item, container, false);
                ImageView typeIv = (ImageView) v.findViewById(R.id.type_iv);
                TextView phoneTv = (TextView) v.findViewById(R.id.phone_tv);
                TextView typeTv = (TextView) v.findViewById(R.id.type_tv);
                phoneTv.setTypeface(Fonts.regular());
                typeTv.setTypeface(Fonts.regular());
                v.findViewById(R.id.check_box).setVisibility(View.GONE);
                // strings and ints are parallel lists: entry i holds the number and its type code.
                int type = contact.ints.get(i);
                String phoneNumber = contact.strings.get(i);

                String normalized;
                try {
                    // Parses with the device country as the default region and formats in
                    // international form; if parsing fails, the raw string is shown and used for
                    // dialing and copying.
                    normalized = factory.format(factory.parse(phoneNumber, Utils.getCountryCode()),
                            PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                } catch (NumberParseException e) {
                    e.printStackTrace();
                    normalized = contact.strings.get(i);
                }

                // An effectively final copy is needed because normalized is assigned in two
                // branches and so cannot be captured by the lambdas.
                String finalNumber = normalized;
                v.setOnLongClickListener(view -> onNumberLongClick(finalNumber, v, view));
                v.setOnClickListener(v1 -> dialNumber(finalNumber, v1));

                phoneTv.setText(normalized);
                // From here on, type is reused to hold a string resource id. Codes 1, 2, 3 and 12
                // get their own icon and label, and any other code falls back to the others label.
                if (type == 1) {
                    typeIv.setImageResource(R.drawable.ic_home_blue_grey_600_24dp);
                    type = R.string.phone_home;
                } else if (type == 2) {
                    typeIv.setImageResource(R.drawable.outline_call_black_24);
                    type = R.string.mobile_phone;
                } else if (type == 3) {
                    typeIv.setImageResource(R.drawable.ic_work_blue_grey_700_24dp);
                    type = R.string.phone_work;
                } else if (type == 12) {
                    typeIv.setImageResource(R.drawable.ic_phone_android_blue_grey_700_24dp);
                    type = R.string.phone_main;
                } else {
                    typeIv.setImageResource(R.drawable.outline_call_black_24);
                    type = R.string.phone_others;
                }
                typeTv.setText(AppShell.localizedString(type));


                // Icons take the header colour in the dark theme and the theme icon colour
                // otherwise.
                typeIv.setColorFilter(presenter.isDarkTheme() ? color
                        : ThemeColors.getColor(ThemeColors.icon), PorterDuff.Mode.SRC_IN);
                phoneTv.setTextColor(ThemeColors.getColor(ThemeColors.primaryText));
                typeTv.setTextColor(ThemeColors.getColor(ThemeColors.secondaryText));

                container.addView(v);
            }
        }
    }

    @Override
    public void showAddToContactsDialog(String name, ArrayList<ContentValues> array) {
        // The order of these options fixes the index addToContacts receives: 0 creates a new
        // contact, and 1 adds to an existing contact.
        String[] options = new String[]{
                getString(R.string.create_new_contact),
                getString(R.string.add_to_existing_contact)};
        DialogBuilder.create(requireActivity())
                .setItems(options, (dialog, which) -> addToContacts(name, array, dialog, which))
                .show();
    }

    @Override
    protected int getNavIconColor() {
        return Color.WHITE;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cardView = (CardView) view.findViewById(R.id.card_view);
        toolbar4 = (Toolbar) view.findViewById(R.id.toolbar);
        letterIv = (ImageView) view.findViewById(R.id.letter_iv);
        nameTv = (TextView) view.findViewById(R.id.name_tv);
        tbContainer = (FrameLayout) view.findViewById(R.id.tb_container);
        addToContactBtn = (FrameLayout) view.findViewById(R.id.add_to_contact_btn);
        container = (LinearLayout) view.findViewById(R.id.container);

        cardView.setCardBackgroundColor(ThemeColors.getColor(ThemeColors.cardBackground));
        addToContactBtn.setOnClickListener(this::onAddContactClick);
        nameTv.setTypeface(Fonts.bold());
        ((TextView) addToContactBtn.getChildAt(0)).setTypeface(Fonts.medium());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The dark theme uses the dark accent for the status bar; the light theme uses the
            // theme's status bar colour.
            applyStatusBarColor(presenter.isDarkTheme() ? ColorUtils.getResolvedColor(R.color.colorAccentDark) :
                    ThemeColors.getColor(ThemeColors.statusBar));
        }

        // The root background is set only for the light theme, which leaves the layout's own
        // background in dark mode.
        if (!presenter.isDarkTheme()) {
            view.findViewById(R.id.root)
                    .setBackgroundColor(ThemeColors.background.getColor());
        }

        // This call must stay last, because showHeader writes to the views looked up above.
        presenter.bindContact();

    }

    @Override
    public boolean isNavigationBarLight() {
        return false;
    }
}
