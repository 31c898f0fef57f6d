/*
 * Limits which touches a web view accepts, using display settings passed in through
 * SetDisplaySettings. Touch positions are converted to dp and checked against hit boxes. The event
 * reaches the base WebView handling only when it is inside a box and the view is enabled and
 * clickable.
 */
package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

public class EOSOverlayWebView extends WebView {

  private final float Density;

  final EOSOverlayId OverlayId;

  private EOSOverlayWebviewDisplaySettings DisplaySettings;

  public float GetDensity()
  {
    return Density;
  }

  public EOSOverlayWebView(Context context, EOSOverlayId OverlayId)
  {
    super(context);

    this.OverlayId = OverlayId;
    Density = context.getResources().getDisplayMetrics().density;
  }

  public boolean SetDisplaySettings(EOSOverlayWebviewDisplaySettings DisplaySettingsIn)
  {
    DisplaySettings = DisplaySettingsIn;

    return true;
  }

  
  /**
   * With no settings, no touch is accepted, and with bHitBox off, the whole view is accepted. Once
   * AdditionalHitBoxes is set, HitBox is ignored and a touch inside any listed box passes, so an
   * empty list accepts nothing.
   */
  private boolean isWithinDisplaySettingsHitBox(float X, float Y) 
  {
    if (DisplaySettings == null)
    {
      return false;
    }

    if (!DisplaySettings.bHitBox)
    {
      return true;
    }

    if (DisplaySettings.AdditionalHitBoxes == null)
    {
      return isWithinDisplaySettingsHitBox(X,Y,DisplaySettings.HitBox);
    }

    for (Rect HitBox : DisplaySettings.AdditionalHitBoxes)
    {
      if (isWithinDisplaySettingsHitBox(X,Y,HitBox))
      {
        return true;
      }
    }

    return false;
  }

  private static boolean isWithinDisplaySettingsHitBox(float X, float Y, Rect HitBox) 
  {
    // Right and bottom are added to left and top, so they act as a width and height: left 10 with
    // right 50 accepts X from 10 to 60 inclusive.
    return ((X >= HitBox.left) && (X <= HitBox.left + HitBox.right)) && ((Y >= HitBox.top) && (Y <= HitBox.top + HitBox.bottom));
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Only certain areas of the webview should receive input.
    // Firstly do we consider a touch inside those areas?
    float X = (int) (event.getX() / Density + 0.5f);
    // Pixels become dp rounded to the nearest whole number: getY 301 at density 2 gives 150.5 +
    // 0.5 = 151.
    float Y = (int) (event.getY() / Density + 0.5f);
    
    // On a miss, the short-circuit skips super.onTouchEvent and returns false, so the event is
    // left unconsumed.
    boolean bIsWithinHitBox = isWithinDisplaySettingsHitBox(X,Y);

    EOSLog.OverlayInternal.VeryVerbose(OverlayId + " onTouchEvent, isWithinHitBox: " + bIsWithinHitBox + ", isEnabled: " + isEnabled() + ", isClickable: " + isClickable() + ", X: " + X + ", Y: " + Y + ", Density: " + Density);
    
    // invoke base classes and also disabling input to active transitions.
    return bIsWithinHitBox && isEnabled() && isClickable() && super.onTouchEvent(event);
  }

  @Override
  public boolean performClick()
  {
    // Disabling input to active transitions.
    EOSLog.OverlayInternal.VeryVerbose(OverlayId + " performClick, isEnabled: " + isEnabled() + ", isClickable: " + isClickable());
    return (isEnabled() && isClickable() && super.performClick());
  }

  @Override
  public void destroy()
  {
    super.destroy();

    if (this.getParent() != null)
    {
      ((ViewGroup)this.getParent()).removeView(this);
    }
  }

}
