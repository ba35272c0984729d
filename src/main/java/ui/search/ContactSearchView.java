/*
 * View type for the contact search screen, adding nothing to BaseView.
 */
package ui.search;

import app.base.BaseView;

interface ContactSearchView extends BaseView {
}
