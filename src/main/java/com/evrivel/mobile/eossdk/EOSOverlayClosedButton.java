package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

//
// @brief Implement a view that draws a "close" button.
//
public class EOSOverlayClosedButton extends View implements View.OnTouchListener
{
  private float xDisplacement;
  private float yDisplacement;
  private float downRawX;
  private float downRawY;
  private float downDisplacementX;
  private float downDisplacementY;

  /**
   * HalfSize and OutlineSize are used directly as pixels, while the margins below are in dp. The
   * cross spans HalfSize * 2 = 30 px on each axis.
   */
  final float HalfSize = 15f;
  final float OutlineSize = 2f;
  final float ShortMargin = 27f;	// dp.
  final float LargeMargin = 48f;

  private final RectF ViewRect;
  float RectWidth = 0f;
  private static final float CLICK_DRAG_TOLERANCE = 10; // Often, there will be a slight, unintentional, drag when the user taps the FAB, so we need to account for this.
  float SafeSpaceWidth = 0f;
  float SafeSpaceHeight = 0f;

  private final Paint CrossPaint;
  private final Paint CrossOutlinePaint;

  private boolean StartedTouchInside = false;

  private EOSOverlayBrowser OverlayBrowser;
  private final SafeArea Area;

  //
  // @brief Construct the close button hidden.
  //
  public EOSOverlayClosedButton(Context context, ViewGroup parent, EOSOverlayBrowser overlayBrowser)
  {
    super(context);
    ViewRect = new RectF();

    this.OverlayBrowser = overlayBrowser;

    CrossPaint = new Paint();
    CrossPaint.setColor(Color.WHITE);
    CrossPaint.setStrokeWidth(5f);
    CrossOutlinePaint = new Paint();
    CrossOutlinePaint.setColor(Color.BLACK);
    CrossOutlinePaint.setStrokeWidth(10f);

    //
    // Attach filling the whole parent.
    //
    FrameLayout.LayoutParams Params = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    parent.addView(this, Params);

    // Must run after addView, because SafeArea reads getLayoutParams() right away and casts it to
    // MarginLayoutParams.
    Area = new SafeArea(this);

    this.setOnTouchListener(this);

    // Make sure the close button doesn't start visible.
    hideCloseButton();

    // the close button is drawn 100% by software, so no shadows
    setOutlineProvider(null);

    // Request an initial draw.
    invalidate();
  }

  public void destroy()
  {
    setOnTouchListener(null);
    Area.disable();

    if (this.getParent() != null)
    {
      ((ViewGroup)this.getParent()).removeView(this);
    }
  }

  /**
   * Example: 27 dp at density 3.0 gives 81 px.
   */
  public float pixelsFromDp(float margin)
  {
    return margin * this.getContext().getResources().getDisplayMetrics().density;
  }

  // These land/port whatever variables should really be replaced by static
  // dimensional definitions, and then create landscape/portrait versions.
  private void setLandscapeMode()
  {
    SafeSpaceWidth = pixelsFromDp(LargeMargin);
    SafeSpaceHeight = pixelsFromDp(ShortMargin);
  }

  private void setPortraitMode()
  {
    SafeSpaceWidth = pixelsFromDp(ShortMargin);
    SafeSpaceHeight = pixelsFromDp(LargeMargin);
  }

  @Override
  public void onSizeChanged(int Width, int Height, int OldWidth, int OldHeight)
  {
    // Reset any drag displacement and pick the safe space for the new orientation.
    this.xDisplacement = 0f;
    this.yDisplacement = 0f;

    ViewRect.set(0f, 0f, Width, Height);
    RectWidth = ViewRect.width();

    // The first layout (old size 0x0) picks the orientation from the aspect ratio. After that,
    // narrower-and-taller means portrait, and swapped width and height means landscape. Any other
    // resize keeps the previous safe space.
    if (OldWidth == 0 && OldHeight == 0)
    {
      if (Width > Height)
      {
        setLandscapeMode();
      }
      else
      {
        setPortraitMode();
      }
    }
    else
    {
      if (Width < OldWidth && Height > OldHeight)
      {
        setPortraitMode();
      }
      else if (Width == OldHeight && Height == OldWidth)
      {
        setLandscapeMode();
      }
    }
  }

  public float GetOriginX()
  {
    // The cross's top-left corner is inset from the right edge. Example: width 1080 px, density 3,
    // portrait gives 1080 - 81 + 30 = 1029. Y gives 144 - 30 = 114.
    return RectWidth - SafeSpaceWidth + HalfSize * 2 + this.xDisplacement;
  }

  public float GetOriginY()
  {
    return SafeSpaceHeight - HalfSize * 2 + this.yDisplacement;
  }

  @Override
  public void draw(Canvas canvas)
  {
    super.draw(canvas);

    float X = this.GetOriginX();
    float Y = this.GetOriginY();

    // Draw the cross twice, once with a large contrasting outline and once with a brighter cross inside.
    canvas.drawLine(X - OutlineSize, Y - OutlineSize, X + OutlineSize + HalfSize * 2, Y + OutlineSize + HalfSize * 2, CrossOutlinePaint);
    canvas.drawLine(X - OutlineSize, Y + OutlineSize + HalfSize * 2, X + OutlineSize + HalfSize * 2, Y - OutlineSize, CrossOutlinePaint);
    canvas.drawLine(X, Y, X + HalfSize * 2, Y + HalfSize * 2, CrossPaint);
    canvas.drawLine(X, Y + HalfSize * 2, X + HalfSize * 2, Y, CrossPaint);

    // Keep the close button drawing, to avoid button flicker while user drags it.
    this.invalidate();
  }

  public void showCloseButton()
  {
    setVisibility(VISIBLE);
  }

  public void hideCloseButton()
  {
    setVisibility(GONE);
  }

  public boolean IsTouchInside(float X, float Y)
  {
    float XPosition = this.GetOriginX();
    float YPosition = this.GetOriginY();

    // Open a box around the center of the button, which is where the user will likely touch.
    RectF Box = new RectF(
      XPosition - HalfSize, YPosition - HalfSize,
      XPosition + HalfSize * 3, YPosition + HalfSize * 3);

    return Box.contains(X, Y);
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent)
  {
    boolean Result = false;

    switch (motionEvent.getAction())
    {
      case MotionEvent.ACTION_DOWN:
        // Calculate delta
        this.downRawX = motionEvent.getRawX();
        this.downRawY = motionEvent.getRawY();
        // Stores raw minus the current displacement, so a new drag continues from where the last
        // one left the button rather than jumping back.
        this.downDisplacementX = this.downRawX - this.xDisplacement;
        this.downDisplacementY = this.downRawY - this.yDisplacement;
        boolean IsInside = this.IsTouchInside(motionEvent.getX(), motionEvent.getY());
        if (IsInside)
        {
          // Touch event is inside the button, consider the down action "handled", i.e. return true.
          this.StartedTouchInside = true;
          Result = true;
        }
        break;
      case MotionEvent.ACTION_UP:
        // Calculate position.
        float UpRawX = motionEvent.getRawX();
        float UpRawY = motionEvent.getRawY();
        float UpDX = UpRawX - this.downRawX;
        float UpDY = UpRawY - this.downRawY;
        this.StartedTouchInside = false;
        // The tolerance is in raw pixels and both axes must stay strictly under 10 for the touch
        // to count as a click.
        if (Math.abs(UpDX) < CLICK_DRAG_TOLERANCE &&
          Math.abs(UpDY) < CLICK_DRAG_TOLERANCE)
        {
          // Detect click.
          Result = performClick();
        }
        else
        {
          // Touch event is anything under the "drag" interpretation, consider
          // the up action "handled", i.e. return true.
          Result = true;
        }
        break;
      case MotionEvent.ACTION_MOVE:
        // Calculate position.
        FrameLayout.MarginLayoutParams LayoutParams =
          (FrameLayout.MarginLayoutParams) view.getLayoutParams();

        // calculate where the button would move to.
        float OriginX = this.GetOriginX() - this.xDisplacement;
        float OriginY = this.GetOriginY() - this.yDisplacement;

        float NewDisplacementX = motionEvent.getRawX() - this.downDisplacementX;
        float NewDisplacementY = motionEvent.getRawY() - this.downDisplacementY;
        float NewFinalX = OriginX + NewDisplacementX;
        float NewFinalY = OriginY + NewDisplacementY;

        // Clip against the bounds.
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();

        // A move is accepted only if the new origin stays strictly inside the margins. Otherwise
        // the old displacement is kept and the button stops; it is not clamped to the edge.
        if (NewFinalX > LayoutParams.leftMargin &&
            NewFinalX < viewWidth - LayoutParams.rightMargin &&
            NewFinalY > LayoutParams.topMargin &&
            NewFinalY < viewHeight - LayoutParams.bottomMargin)
        {
          // Nudge the button smoothly along the cursor.
          this.xDisplacement = NewDisplacementX;
          this.yDisplacement = NewDisplacementY;
        }

        // Touch event is anything under the "drag" interpretation, consider
        // the movement action "handled", i.e. return true.
        Result = true;
        break;
      default:
    }

    // Returns whether the event was handled, if not it may be passed to OnClickListener.
    return Result;
  }

  @Override
  public boolean performClick()
  {
    // Hide
    OverlayBrowser.EndWebview(false);
    return super.performClick();
  }

  /**
   * Keeps the view's margins in step with display rotation. The margins bound how far the button
   * can be dragged.
   */
  class SafeArea extends OrientationEventListener
  {
    final EOSOverlayClosedButton mButton;

    public SafeArea(final EOSOverlayClosedButton button)
    {
      super(button.getContext());
      mButton = button;
      // Applies the margins once at construction so they are set before the first orientation
      // event arrives.
      onOrientationChanged(0);
      enable();
    }

    @Override
    public void onOrientationChanged(int orientation)
    {
      // The orientation argument is ignored; margins follow the display rotation instead.
      int rotation = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

      ViewGroup.MarginLayoutParams Params = (ViewGroup.MarginLayoutParams) mButton.getLayoutParams();

      switch(rotation)
      {
        case Surface.ROTATION_0:
        case Surface.ROTATION_180:
          // The fixed 30 margins are raw pixels, not dp.
          Params.leftMargin = 30;
          Params.rightMargin = 30;
          Params.topMargin = GetStatusBarHeight();
          Params.bottomMargin = GetNavigationBarHeight(Configuration.ORIENTATION_PORTRAIT);
          break;

        case Surface.ROTATION_90:
          Params.leftMargin = 30;
          // At ROTATION_90 the navigation bar margin goes on the right, and at ROTATION_270 on the
          // left.
          Params.rightMargin = GetNavigationBarHeight(Configuration.ORIENTATION_LANDSCAPE);
          Params.topMargin = GetStatusBarHeight();
          Params.bottomMargin = 30;
          break;

        case Surface.ROTATION_270:
          Params.leftMargin = GetNavigationBarHeight(Configuration.ORIENTATION_LANDSCAPE);
          Params.rightMargin = 30;
          Params.topMargin = GetStatusBarHeight();
          Params.bottomMargin = 30;
          break;
      }

      mButton.setLayoutParams(Params);
    }

    @SuppressLint("InternalInsetResource")
    private int GetNavigationBarHeight(int Orientation)
    {
      String Resource = "navigation_bar_height";

      if (Orientation != Configuration.ORIENTATION_PORTRAIT)
        Resource += "_landscape";

      return GetResource(Resource) / 2;	// /2 to make virtual sticker buttons flush to edge. (touch event handling is around half the size)
    }

    @SuppressLint("InternalInsetResource")
    private int GetStatusBarHeight()
    {
      return GetResource("status_bar_height") / 2;	// /2 to make virtual sticker buttons flush to edge. (touch event handling is around half the size)
    }

    private int GetResource(String key)
    {
      Resources ContextResources = mButton.getResources();
      int Id = ContextResources.getIdentifier(key, "dimen", "android");
      // getIdentifier returns 0 when the key does not exist, which yields a margin of 0.
      return Id > 0 ? ContextResources.getDimensionPixelSize(Id) : 0;
    }
  }
}
