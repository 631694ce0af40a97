/*
 * When the sliding menu closes, marks the settings content as closed and hides its help overlay,
 * but skips both while the activity is being restored from the background.
 */
package com.belneza.RADialer.ui.menuscreen;

import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.ui.slidingmenu.lib.SlidingMenu;

class SettingMenuCloseListener
  implements SlidingMenu.OnCloseListener
{
  final SettingAndGlobalSearchContent content;

  SettingMenuCloseListener(SettingAndGlobalSearchContent content)
  {
    this.content = content;
  }

  public void onClose()
  {
    if (!((RADialer)this.content.mContext).isAppRestoredFromBackground())
    {
      this.content.isMenuOpen = false;
      this.content.hideHelpOverlay();
    }
  }
}
