/*
 * Click listener that stores a fragment, a Function, an EditText, a key, a Consumer and a bottom
 * sheet dialog when it is constructed. On every click it passes all six, plus the clicked view, to
 * the static TransferFragment.onConfirmClick. The listener itself does no work.
 */
package app.payment2;

import android.view.View;
import android.widget.EditText;

import java.util.function.Consumer;
import java.util.function.Function;

public final class ActionClickListener implements View.OnClickListener {
	public final TransferFragment fragment;
	public final Function function;
	public final EditText edit;
	public final String key;
	public final Consumer loc;
	public final com.google.android.material.bottomsheet.BottomSheetDialog input;

	public ActionClickListener(TransferFragment fragment, Function function, EditText edit, String key, Consumer loc, com.google.android.material.bottomsheet.BottomSheetDialog input) {
		this.fragment = fragment;
		this.function = function;
		this.edit = edit;
		this.key = key;
		this.loc = loc;
		this.input = input;
	}

	@Override
	public final void onClick(View v) {
		TransferFragment.onConfirmClick(fragment, function, edit, key, loc, input, v);
	}
}
