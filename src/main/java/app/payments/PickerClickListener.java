/*
 * Click listener that forwards each tap, together with the fragment, formatter, inputs, label,
 * callback and sheet captured at construction, to TransferHostFragment.submitBeneficiaryStatic.
 */
package app.payments;

import android.view.View;
import android.widget.EditText;

import java.util.function.BiConsumer;
import java.util.function.Function;

public final class PickerClickListener implements View.OnClickListener {
    public final TransferHostFragment picker;
    public final Function formatter;
    public final String label;
    public final BiConsumer callback;
    public final com.google.android.material.bottomsheet.BottomSheetDialog sheet;
    public final EditText[] inputs;

    public PickerClickListener(TransferHostFragment transferHostFragment, Function function, EditText[] editTextArr, String str, BiConsumer biConsumer, com.google.android.material.bottomsheet.BottomSheetDialog a_2Var) {
        this.picker = transferHostFragment;
        this.formatter = function;
        this.inputs = editTextArr;
        this.label = str;
        this.callback = biConsumer;
        this.sheet = a_2Var;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The clicked view is passed last; every other argument is the value stored in the
        // constructor, so each click repeats the same submission.
        TransferHostFragment.submitBeneficiaryStatic(this.picker, this.formatter, this.inputs, this.label, this.callback, this.sheet, view);
    }
}
