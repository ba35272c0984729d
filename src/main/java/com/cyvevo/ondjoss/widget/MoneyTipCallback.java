/*
 * Passes a tap on the money tip's target on to attachment button 3, running that button's normal
 * click handler.
 */
package com.cyvevo.ondjoss.widget;

import com.cyvevo.ondjoss.components.ttv.TapTargetView;

class MoneyTipCallback extends TapTargetView.Listener {
  final  InputPanel panel;

  MoneyTipCallback(InputPanel panel) {
    this.panel = panel;
  }

  @Override
  public void onTargetClick(TapTargetView view) {
    super.onTargetClick(view);
    panel.attachmentBar.buttons[3].performClick();
  }
}
