/*
 * Hooks the presenter uses on the fragment: callbacks, refresh and context.
 */
package app.calllog;

import android.content.Context;

import app.base.BaseView;

interface CallLogView extends BaseView {
	CallLogFragment.CallActionListener getCallbacks();
	void notifyDataChanged();
	Context getContext();
}
