/*
 * Adds the one call the about presenter needs beyond BaseView.
 */
package about;

import app.base.BaseView;

interface AboutView extends BaseView {
    void openRateLink();
}
