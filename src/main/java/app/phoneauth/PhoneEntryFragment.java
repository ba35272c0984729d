/*
 * Collects a phone number and a name through a RecyclerView with four static rows: header text,
 * phone field, name field and verify button. Both text fields are inflated once in
 * buildRecyclerView and kept in fields, so the adapter hands back those same views instead of
 * binding data. The parent fragment, checked in onCreate, supplies contact information for the
 * title and the header. It receives both fields' contents when the button is pressed. It can push
 * errors back through showPhoneError and showNameError, each of which also passes that field to
 * attachEditText.
 */
package app.phoneauth;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.cyvevo.ondjoss.R;
import com.cyvevo.ondjoss.components.ItemViewHolder;

import app.base.BaseFragment3;

import app.rpc.Section;
import app.util.Fonts;
import app.util.KeyboardUtils;
import app.util.ThemeColors;
import app.util.Utils;

/**
 * Phone and name entry screen, built as a fixed four-row list: header, phone field, name field,
 * verify button. The fragment returned by getParentFragment() must implement PhoneEntryHost.
 */
public class PhoneEntryFragment extends BaseFragment3 {

    /**
     * Contract the parent fragment must fulfil. submitPhoneAndName receives the Editable buffers
     * of both fields, as returned by getText.
     */
    public interface PhoneEntryHost {

        void submitPhoneAndName(Editable phoneNumberEd, Editable contactNameEd);

        Section getContactInfo();
    }

    private PhoneEntryHost host;
    private EditText phoneInput, nameInput;
    /**
     * Adapter positions, assigned in getItemCount and always 0 to 3 in header, phone, name, button
     * order.
     */
    private int headerPosition, phonePosition, namePosition, buttonPosition;



    /**
     * Configures the inherited recyclerView, so it runs only from onViewCreated, once the view
     * exists.
     */
    private void buildRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(null);

        // views
        final TextInputLayout[] viewArr = new TextInputLayout[2];
        // Index 0 builds the phone field and index 1 the name field. The array is final so that
        // the decoration and the adapter can capture it.
        for (int i = 0; i < 2; i++) {

            TextInputLayout textInputLayout = (TextInputLayout) LayoutInflater.from(recyclerView .getContext()).inflate(R.layout.view_input_with_field, recyclerView, false);
            EditText editText = (EditText) textInputLayout.findViewById(R.id.text_field);

            textInputLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textInputLayout.setTypeface(Fonts.getRegular());

            editText.setTypeface(Fonts.getRegular());

            editText.setSingleLine();
            editText.setMaxLines(1);

            textInputLayout.setHint(getString(i == 0 ? R.string.phone_number : R.string.label));
            editText.setInputType(i == 0 ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

            // Appends a 24-character LengthFilter to the existing filters rather than replacing
            // them, and sets the counter maximum to the same 24.
            if (i == 1) {
                InputFilter[] inputFilterArr = editText.getFilters();
                int len = inputFilterArr.length;

                InputFilter[] newFilters = new InputFilter[len + 1];
                System.arraycopy(inputFilterArr, 0, newFilters, 0, len);
                newFilters[len] = new InputFilter.LengthFilter(24);
                editText.setFilters(newFilters);

                textInputLayout.setHelperText(getString(R.string.you_can_for_example_enter_your_name));
                textInputLayout.setCounterEnabled(true);
                textInputLayout.setCounterMaxLength(24);
            }

            // Fixed ids and stored references let the error and focus methods reach these exact
            // fields.
            if (i == 0) {
                editText.setId(R.id.tmp_id_1);
                phoneInput = editText;
            } else {
                editText.setId(R.id.tmp_id_2);
                nameInput = editText;
            }

            viewArr[i] = textInputLayout;
        }

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
                // Button is tested before TextView because a button is also a TextView. Button
                // rows get only 16 dp side insets.
                if (view instanceof Button) {
                    rect.left = rect.right = Utils.dpToPxRounded(16f);
                } else if (view instanceof TextView) {
                    int num = Utils.dpToPxRounded(16f);
                    rect.left = rect.right = rect.top = num;
                    rect.bottom = Utils.dpToPxRounded(10f);
                } else if (view instanceof com.google.android.material.textfield.TextInputLayout) {
                    rect.left = rect.right = Utils.dpToPxRounded(16f);
                    // The phone field gets 16 dp below it and the name field 8 dp.
                    rect.bottom = view == viewArr[0] ? Utils.dpToPxRounded(16f) : Utils.dpToPxRounded(8f);
                }
            }
        });

        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                // Positions are reassigned on every count query, but always to the same values.
                headerPosition = 0; phonePosition = 1; namePosition = 2; buttonPosition = 3;
                return 4; // header, phone, name, button
            }

            @Override
            public int getItemViewType(int position) {
                // View types are numbered apart from positions: position 2 (name) is type 4 and
                // position 3 (button) is type 3.
                if (position == headerPosition) return 1;
                else if (position == phonePosition) return 2;
                else if (position == buttonPosition) return 3;
                else if (position == namePosition) return 4;
                else throw new AssertionError("Unknown vt at position " + position);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int vt) {
                View v;
                switch (vt)  {
                case 1:
                    TextView textView = new TextView(parent.getContext());
                    v = textView;
                    // The header inserts contactInfo.footer into a formatted string before styling
                    // it.
                    Section contactInfo = host.getContactInfo();

                    textView.setText(KeyboardUtils.toStyledText(getString(R.string.apm_s2_header_text, contactInfo.footer), 2));
                    textView.setTextColor(ThemeColors.getColor(ThemeColors.TEXT));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    textView.setLineSpacing(Utils.dpToPxRounded(2), 1.0f);
                    textView.setTypeface(Fonts.getBody());
                    textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Inter-word justification needs API 26. The call is guarded by the version
                    // check and by the catch.
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            textView.setJustificationMode(1 /* LineBreaker.JUSTIFICATION_MODE_INTER_WORD = 1 */);
                            textView.setGravity(Gravity.START);
                        }
                    } catch (Throwable ignore) {}
                    break;
                case 2:
                    // Returns the field built earlier instead of a new view, so phoneInput keeps
                    // pointing at the view on screen.
                    v = viewArr[0];
                    break;
                case 3:
                    v = new MaterialButton(requireContext());
                    MaterialButton button = (MaterialButton) v;
                    button.setMinHeight(Utils.dpToPxRounded(56));
                    button.setTypeface(Fonts.getButton());
                    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    button.setText(R.string.verify_account);
                    button.setCornerRadius(Utils.dpToPxRounded(12));
                    button.setAllCaps(false);
                    button.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPxRounded(64)));

                    v.setOnClickListener(view -> {
                        // Passes the fields' live Editables, not copied strings.
                        host.submitPhoneAndName(phoneInput.getText(), nameInput.getText());
                    });

                    break;
                case 4:
                    v = viewArr[1];
                    break;
                default: throw new AssertionError();
                }

                return new ItemViewHolder(v);
            }
        });
    }

    /**
     * Posted from onResume, and uses the same attachEditText call as the error methods.
     */
    private void focusPhoneInput() {
        attachEditText(phoneInput);
    }

    private void initRecyclerView() {
        buildRecyclerView();
    }

    /**
     * Sets the error on the name field, then passes the field to attachEditText. nameInput exists
     * only after onViewCreated.
     */
    public void showNameError(String err) {
        nameInput.setError(err);
        attachEditText(nameInput);
    }

    public void showPhoneError(String err) {
        phoneInput.setError(err);
        attachEditText(phoneInput);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent fragment must implement PhoneEntryHost. Otherwise, including when there is no
        // parent, this throws IllegalArgumentException.
        Fragment temp = getParentFragment();
        if (!(temp instanceof PhoneEntryHost)) {
            throw new IllegalArgumentException();
        }
        host = (PhoneEntryHost) temp;
        Section contactInfo = host.getContactInfo();
        // The same footer value that titles the screen is also inserted into the header row.
        setTitle(contactInfo.footer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // phoneInput stays null until onViewCreated has built the list.
        if (phoneInput == null) return;
        // Leaves focus alone while the name field has it.
        if (nameInput != null && nameInput.hasFocus()) return;
        // Posted to the field's message queue, so it runs after the current resume work finishes.
        phoneInput.post(this::focusPhoneInput);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRecyclerView();
    }
}
