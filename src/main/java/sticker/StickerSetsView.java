/*
 * Lets the presenter show set details, redraw rows and open the forward picker.
 */
package sticker;

import app.base.BaseView;
import app.protocol.GroupData;

public interface StickerSetsView extends BaseView {
    void showSetInfo(GroupData setData);
    void notifyItemChanged(int pos);
    void showForwardPicker();
}
