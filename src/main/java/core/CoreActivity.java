package core;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Base of the screens shown as a bottom sheet dialog.
 */
public abstract class CoreActivity extends BottomSheetDialogFragment {
}
