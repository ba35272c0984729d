/*
 * Holds a set of form values: a required short code, two colors, fees, and several merchant and
 * order strings. toBundle copies them into an Android Bundle under fixed keys. fromBundle rebuilds
 * an instance from such a Bundle, or returns null when no usable state is stored there.
 */
package app.payment2;

import android.os.Bundle;

public class SpmFormState {
    /**
     * Writing and reading use the same keys, so renaming one loses any value saved under the old
     * name.
     */
    private static final String SPM_HASH = "dp_form_spm_hash";
    private static final String SPM_BG_COLOR = "dp_form_spm_bg_color";
    private static final String SPM_FG_COLOR = "dp_form_spm_fg_color";
    private static final String SPM_FEES = "dp_form_spm_fees";
    private static final String SPM_DISPLAY_NAME = "dp_form_spm_dn";
    private static final String SPM_MERCHANT_ID = "dp_form_spm_mi";
    private static final String SPM_ORDER_NO = "dp_form_spm_on";
    private static final String SPM_INFO_URL = "dp_form_spm_iu";
    private static final String SPM_MERCHANT_CODE = "dp_form_spm_mc";

    /**
     * Only this value is required. The other fields stay 0, 0.0 or null until they are set.
     */
    public final int spmHash;
    public int bgColor;
    public int fgColor;
    public double fees;
    public String displayName;
    public String merchantId;
    public String orderNumber;
    public String infoUrl;
    public String merchantCode;

    public SpmFormState(int pShortCode) {
        spmHash = pShortCode;
    }

    /**
     * Returns null when the hash key is missing or holds -1, so a state built with -1 does not
     * survive a round trip. Any other missing key comes back as the Bundle default of 0, 0.0 or
     * null.
     */
    public static SpmFormState fromBundle(Bundle b) {
        if (!b.containsKey(SPM_HASH)) return null;
        int pShortCode = b.getInt(SPM_HASH, -1);
        if (pShortCode == -1) return null;

        var state = new SpmFormState(pShortCode);
        state.bgColor = b.getInt(SPM_BG_COLOR);
        state.fgColor = b.getInt(SPM_FG_COLOR);
        state.fees = b.getDouble(SPM_FEES);
        state.displayName = b.getString(SPM_DISPLAY_NAME);
        state.merchantId = b.getString(SPM_MERCHANT_ID);
        state.orderNumber = b.getString(SPM_ORDER_NO);
        state.infoUrl = b.getString(SPM_INFO_URL);
        state.merchantCode = b.getString(SPM_MERCHANT_CODE);

        return state;
    }

    /**
     * Writes into the caller's Bundle and replaces any earlier values under these keys. Null
     * strings are stored as null.
     */
    public void toBundle(Bundle b) {
        b.putInt(SPM_HASH, spmHash);
        b.putInt(SPM_BG_COLOR, bgColor);
        b.putInt(SPM_FG_COLOR, fgColor);
        b.putDouble(SPM_FEES, fees);
        b.putString(SPM_DISPLAY_NAME, displayName);
        b.putString(SPM_MERCHANT_ID, merchantId);
        b.putString(SPM_ORDER_NO, orderNumber);
        b.putString(SPM_INFO_URL, infoUrl);
        b.putString(SPM_MERCHANT_CODE, merchantCode);
    }
}
