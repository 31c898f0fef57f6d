/*
 * A full-size, partly transparent black view that adds itself to the given parent when it is
 * built. It stays hidden until showBackground and takes itself out of its parent on destroy.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

//
// @brief A view that darkens everything behind the browser.
//
public class EOSOverlayBackground extends View
{
  //
  // @brief Construct the background hidden, filling the whole parent.
  //
  public EOSOverlayBackground(Context context, ViewGroup parent)
  {
    super(context);

    // Alpha 160 of 255 lets about 37 percent of what lies behind show through.
    setBackgroundColor(Color.argb(160, 0, 0, 0));

    parent.addView(this, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    // Start hidden.
    setVisibility(GONE);
  }

  public void showBackground()
  {
    setVisibility(VISIBLE);
  }

  public void destroy()
  {
    // Calling destroy again is harmless, because the first removal leaves the parent null.
    if (this.getParent() != null)
    {
      ((ViewGroup)this.getParent()).removeView(this);
    }
  }
}
