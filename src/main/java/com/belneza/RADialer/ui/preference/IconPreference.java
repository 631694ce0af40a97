/*
 * A preference row using the preference_icon layout, whose ImageView with id icon gets the stored
 * resource id as its background each time the row is bound. A value of -1 means no icon and leaves
 * the view untouched on bind.
 */
package com.belneza.RADialer.ui.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.belneza.RADialer.R;

public class IconPreference
  extends Preference
{
  private ImageView iconView;
  private int mIconId;

  public IconPreference(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public IconPreference(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    setLayoutResource(R.layout.preference_icon);
    // Starts at 0, not -1, so the first bind still calls setBackgroundResource(0), which removes
    // any background.
    this.mIconId = 0;
  }

  public void clearIcon()
  {
    // Also blanks the view now if it is bound, since a bind skips -1 and would not clear it.
    this.mIconId = -1;
    if (this.iconView != null)
    {
      this.iconView.setBackgroundResource(android.R.color.transparent);
    }
  }

  public int getIconId()
  {
    return this.mIconId;
  }

  public void onBindView(View view)
  {
    super.onBindView(view);
    this.iconView = ((ImageView)view.findViewById(R.id.icon));
    if ((this.iconView != null) && (this.mIconId != -1))
      this.iconView.setBackgroundResource(this.mIconId);
  }

  public void setIconId(int iconId)
  {
    if (iconId != this.mIconId)
    {
      this.mIconId = iconId;
      // Only a changed id triggers notifyChanged, which makes the list rebind the row so
      // onBindView applies the new icon.
      notifyChanged();
    }
  }
}
