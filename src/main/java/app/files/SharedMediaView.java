/*
 * View contract that adds a title callback to BaseView.
 */
package app.files;

import app.base.BaseView;

interface SharedMediaView extends BaseView {
    void showTitle(String title);
}
