package com.belneza.RADialer.ui.slidingmenu.framework;

/**
 * One section of the main menu: the group it belongs to, its id inside that group (its index in
 * ScreenManager.SCREEN_GROUP), its title and icon, and the screen class that shows it.
 */
public class ScreenEntry
{
  private final int mGroupId;
  private final int mScreenId;
  private final int mTitleId;
  private final int mIconId;
  private final Class<?> mScreenClass;

  public ScreenEntry(int groupId, int screenId, int titleId, int iconId, Class<?> screenClass)
  {
    this.mGroupId = groupId;
    this.mScreenId = screenId;
    this.mTitleId = titleId;
    this.mIconId = iconId;
    this.mScreenClass = screenClass;
  }

  public int getGroupId()
  {
    return this.mGroupId;
  }

  public int getScreenId()
  {
    return this.mScreenId;
  }

  public int getTitleId()
  {
    return this.mTitleId;
  }

  public int getIconId()
  {
    return this.mIconId;
  }

  public Class<?> getScreenClass()
  {
    return this.mScreenClass;
  }
}
