/*
 * Callbacks a usage presenter needs from its screen: period picking and tab selection.
 */
package app.network;

import java.util.function.Consumer;

import app.base.BaseView;

public interface UsageView extends BaseView {
    void selectPeriod(int networkType, Consumer<Integer> cb);

    void setSelectedTab(int index);
}
